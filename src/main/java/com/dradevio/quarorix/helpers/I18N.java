/*
 * Keeps the app's current locale in step with a stored language preference. init fills the table
 * of supported language codes and, if a language was saved, applies it through setLang. setLang
 * stores the tag, sets the process default locale, updates the resource configuration and then
 * calls Locations.init. getLang reduces a locale string to its language part and falls back to
 * "en" when that language isn't in the table, so init must run before lookups can return anything
 * but "en".
 */
package com.dradevio.quarorix.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

import com.dradevio.quarorix.model.Locations;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

public class I18N {

    /**
     * Set only by setLang; while null, getLang uses DEFAULT_LOCALE.
     */
    private static Locale current;

    public static final HashMap<String, String> supportedLangs = new HashMap<>();
    public static final Locale DEFAULT_LOCALE = Locale.US;

    public static String getLang() {
        if (current == null)
            current = DEFAULT_LOCALE;

        return getLang(current.toString());
    }

    public static String getLang(String loc) {
        // "fr_CA" gives "fr", and a string with no underscore is used whole.
        String lang = loc.split("_")[0];
        if (supportedLangs.get(lang) == null)
            lang = "en";
        return lang;
    }

    public static void setLang(Context context, String lang) {
        if (lang.equals("")) {
            return;
        }
        try {
            // A hyphen optionally followed by "r" splits "zh-rCN" or "fr-CA" into language and
            // region, such as ["zh", "CN"], while a plain "fr" stays one element.
            String[] splitLang = lang.split("\\-(r)?");
            Locale locale;
            System.out.println(Arrays.toString(splitLang));
            // The raw tag is saved before the locale is built, so it stays stored even if a later
            // step throws and is caught below.
            saveLocale(context, lang);
            if (splitLang.length > 1)
                locale = new Locale(splitLang[0], splitLang[1]);
            else
                locale = new Locale(splitLang[0]);

            current = locale;
            Locale.setDefault(current);
            Resources resources = context.getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            Configuration conf = resources.getConfiguration();
            conf.locale = locale;
            resources.updateConfiguration(conf, dm);
            // This runs last, once the resources carry the new locale.
            Locations.init(context);
        } catch (Exception e) {
            Log.e("bigint exception", e.getMessage() + e.getClass());
        }
    }

    private static void saveLocale(Context context, String lang) {
        Preferences.setPreference(context, Preferences.LANGUAGE, lang);
    }

    public static void init(Context context) {
        supportedLangs.put("zh", "中文");
        supportedLangs.put("fr", "Français");
        supportedLangs.put("en", "English");

        String lang = Preferences.getPreference(context, Preferences.LANGUAGE);
        // getPreference returns an empty string when nothing is stored, so on a first run no
        // language is applied and current stays null.
        if (!lang.equals("")) {
            setLang(context, lang);
        }
    }
}
