/*
 * Base AppCompat activity that keeps the locale from Language applied: it remembers the last
 * locale it set and reapplies it after every configuration change.
 */
package hk.obvotix.pinnacle;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.Locale;

public class ABActivity extends AppCompatActivity {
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
		// Applies the locale on the first resume, when none is stored yet, or whenever Language
		// now reports a different one.
		if(locale==null || !locale.equals(Language.getLocale(this)))	
			onChangeLocale();
		super.onResume();
	}

	public void onChangeLocale() {
		locale = Language.getLocale(this);
		Language.setLocale(this, Language.getLocale(this));
	}

}
