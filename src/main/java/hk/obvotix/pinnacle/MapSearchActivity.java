/*
 * Hosts the MapSearchV2 fragment in the flContent container. The layout and the fragment are set
 * in onChangeLocale instead of onCreate, so each locale change inflates the layout again and swaps
 * in a new fragment instance.
 */
package hk.obvotix.pinnacle;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class MapSearchActivity extends ABActivity {

    Fragment fragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Calls the parent first and then rebuilds the screen, so strings reflect the locale chosen
     * there.
     */
    public void onChangeLocale() {
        super.onChangeLocale();
        setContentView(R.layout.mortactivity);
        fragment = new MapSearchV2();
        setFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    public void setFragment(){
        // This does nothing while fragment is still null, that is, before onChangeLocale has run.
        if(fragment != null){
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.flContent, fragment);
            fragmentTransaction.commit();
        }
    }
}
