/*
 * ListActivity base that stores the locale from Language and reapplies it after each configuration
 * change, and on resume whenever the stored locale is missing or no longer matches.
 */
package hk.obvotix.pinnacle;

import android.app.ListActivity;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.Locale;

public class ABListActivity extends ListActivity {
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
		// A null field means this instance has not applied a locale yet.
		if(locale==null || !locale.equals(Language.getLocale(this)))	
			onChangeLocale();
		super.onResume();
	}

	public void onChangeLocale() {
		locale = Language.getLocale(this);
		Language.setLocale(this, Language.getLocale(this));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
