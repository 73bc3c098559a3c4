/*
 * onChangeLocale rebuilds the mortgage calculator screen. It sets the mortactivity layout and
 * title, creates a new MortCalEx and swaps it into flContent through setFragment; onCreate and
 * onResume add nothing.
 */
package hk.obvotix.pinnacle;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class MortCalExActivity extends ABActivity {
	Fragment fragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onChangeLocale() {
        super.onChangeLocale();
        setContentView(R.layout.mortactivity);
        setTitle("按揭計算");

		fragment = new MortCalEx();
		setFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

	/**
	 * Replaces whatever occupies flContent with fragment, and does nothing while fragment is null.
	 */
	public void setFragment() {
		if (fragment != null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			fragmentTransaction.replace(R.id.flContent, fragment);
			fragmentTransaction.commit();
		}
	}
}
