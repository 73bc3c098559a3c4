/*
 * Hosts the PropSearcher fragment in the flContent container. Each onChangeLocale call resets the
 * content view and swaps in a brand-new PropSearcher, so values entered in the previous instance
 * are not carried over.
 */
package hk.obvotix.pinnacle;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

public class PropSearcherActivity extends ABActivity {

    Fragment fragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onChangeLocale() {
        super.onChangeLocale();
        setContentView(R.layout.mortactivity);
        fragment = new PropSearcher();
        setFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Does nothing while fragment is null; replace removes whatever fragment currently sits in
     * flContent before adding this one.
     */
    public void setFragment() {
        if (fragment != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.flContent, fragment);
            fragmentTransaction.commit();
        }
    }
}
