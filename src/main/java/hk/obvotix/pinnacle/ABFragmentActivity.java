/*
 * FragmentActivity base with the same locale handling as the AppCompat base: the locale is
 * reapplied after configuration changes, and on resume when it differs from the stored one. It
 * also supplies a click handler that goes back to the main menu.
 */
package hk.obvotix.pinnacle;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.util.Locale;

public class ABFragmentActivity extends FragmentActivity {
	private Locale locale;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		locale = Language.getLocale(this);
		Language.setLocale(this, Language.getLocale(this));
	}

	@Override
	public void onResume() {
		if(locale==null || !locale.equals(Language.getLocale(this)))	
			onChangeLocale();
		super.onResume();
	}

	public void onChangeLocale() {
		locale = Language.getLocale(this);
		Language.setLocale(this, Language.getLocale(this));
	}
	
	/**
	 * Starts MainActivity without finishing this activity.
	 */
	public void btnBackMainMenuOnClick(View v) {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
	}
	
	public void btnMoreOnClick(View v) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
