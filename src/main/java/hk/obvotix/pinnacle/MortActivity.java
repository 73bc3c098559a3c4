/*
 * Hosts a MortCalEx fragment in the flContent container. The layout and fragment are built in
 * onChangeLocale, not onCreate, so every call re-inflates the layout and places a new MortCalEx.
 */
package hk.obvotix.pinnacle;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

public class MortActivity extends ABActivity {
    Fragment fragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onChangeLocale() {
        super.onChangeLocale();
        setContentView(R.layout.mortactivity);

        fragment = new MortCalEx();

        setFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setFragment() {
        if (fragment != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // replace removes any fragment already in flContent before adding the new one.
            fragmentTransaction.replace(R.id.flContent, fragment);
            fragmentTransaction.commit();
        }
    }
}
