/*
 * Keeps the app's chosen locale in the default shared preferences. getLocale reads the stored
 * language and country, or else derives a locale from the device's. setLocale stores a locale and
 * pushes it into the resources' configuration. getLang maps it to a feed code, and
 * MyLocalizedString reads strings through a temporary configuration when the resources run in
 * another locale.
 */
package hk.obvotix.pinnacle;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Locale;

public class Language {
    /**
     * A missing or empty language under this key means no locale has been stored yet.
     */
    private static final String PREF_LANGUAGE = "app_locale_language";
    private static final String PREF_COUNTRY = "app_locale_country";

    /**
     * The locale the app runs in: the one last given to setLocale, else the one matching the
     * device's language (English, Simplified Chinese, or Traditional Chinese for anything else).
     */
    public static Locale getLocale(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String language = settings.getString(PREF_LANGUAGE, null);
        if (language != null && language.length() > 0) {
            return new Locale(language, settings.getString(PREF_COUNTRY, ""));
        }
        return getDeviceLocale();
    }

    /** Remembers the locale and applies it to the resources' configuration. */
    public static void setLocale(Context context, Locale locale) {
        if (locale == null) {
            // A null locale stores the device-derived one, and getLocale keeps returning that
            // stored value even if the device language changes later.
            locale = getDeviceLocale();
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(PREF_LANGUAGE, locale.getLanguage());
        editor.putString(PREF_COUNTRY, locale.getCountry());
        editor.commit();

        applyLocale(context.getResources(), locale);
        Context appContext = context.getApplicationContext();
        // The application context may hold a separate Resources object; it is updated too so
        // strings read through it follow the same locale.
        if (appContext != null && appContext.getResources() != context.getResources()) {
            applyLocale(appContext.getResources(), locale);
        }
    }

    /** The language code the feeds take as lang=: "en", "sc" (Simplified) or "tc" (Traditional). */
    public static String getLang(Context context) {
        Locale locale = getLocale(context);
        // Only exact matches count. Locale.ENGLISH is "en" with no country, so a stored en_US
        // falls through to "tc", and Locale.CHINA is zh_CN.
        if (locale.equals(Locale.ENGLISH)) {
            return "en";
        } else if (locale.equals(Locale.CHINA)) {
            return "sc";
        }
        return "tc";
    }

    /** The string resource in the app's locale, whatever the context's configuration says. */
    @SuppressWarnings("deprecation")
    public static String MyLocalizedString(Context context, int resId) {
        Locale locale = getLocale(context);
        Resources res = context.getResources();
        Configuration current = res.getConfiguration();
        // When the locales differ, a copied configuration builds a temporary context, which leaves
        // the caller's own resources unchanged.
        if (locale.equals(current.locale)) {
            return res.getString(resId);
        }
        Configuration config = new Configuration(current);
        config.setLocale(locale);
        return context.createConfigurationContext(config).getResources().getString(resId);
    }

    @SuppressWarnings("deprecation")
    private static void applyLocale(Resources res, Locale locale) {
        Configuration config = new Configuration(res.getConfiguration());
        if (locale.equals(config.locale)) {
            return;
        }
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    @SuppressWarnings("deprecation")
    private static Locale getDeviceLocale() {
        Locale device = null;
        Configuration system = Resources.getSystem().getConfiguration();
        // From API 24 on, the first entry of the locale list is the preferred one; older releases
        // expose a single locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!system.getLocales().isEmpty()) {
                device = system.getLocales().get(0);
            }
        } else {
            device = system.locale;
        }
        if (device == null) {
            device = Locale.getDefault();
        }

        String language = device.getLanguage();
        if ("en".equals(language)) {
            return Locale.ENGLISH;
        }
        // Chinese is decided by script first, then by country. zh-Hans, zh_CN and zh_SG give
        // Simplified, zh-Hant gives Traditional, and zh_HK falls through to Traditional, as does
        // any other language such as French.
        if ("zh".equals(language)) {
            String script = device.getScript();
            if ("Hans".equals(script)) {
                return Locale.CHINA;
            }
            if ("Hant".equals(script)) {
                return Locale.TRADITIONAL_CHINESE;
            }
            String country = device.getCountry();
            if ("CN".equals(country) || "SG".equals(country)) {
                return Locale.CHINA;
            }
        }
        return Locale.TRADITIONAL_CHINESE;
    }
}
