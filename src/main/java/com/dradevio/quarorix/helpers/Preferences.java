/*
 * Wraps a single shared-preferences file named PREFS_NAME as string key-value storage and defines
 * the string constants callers use, most of them keys. Each accessor opens the file on first use
 * with whatever context is passed, caches the handle in a static field and reuses it afterwards,
 * so the first context passed is the one used. Writes go through commit, which stores
 * synchronously before returning. Reads give an empty string for a missing key.
 */
package com.dradevio.quarorix.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class Preferences {

    public static final String PREFS_NAME = "MyPrefsFile";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "PASSWORD";
    public static final String WIFI_SSID = "pref_ssid";
    public static final String WIFI_PASSWORD = "pref_pswd";
    public static final String NOTIFICATION_TOKEN = "token";
    public static final String UUID_QUARORIX = "UUID_QUARORIX";
    public static final String MAC_QUARORIX = "MAC_QUARORIX";
    public static final String MAIL_SUPPORT = "support@vendor.example";
    public static final String PUSHY_TOKEN = "PUSHY_TOKEN";
    public static final String JSON_SESSION = "JSON_SESSION";
    public static final String LANGUAGE = "lang";
    public static final String ENVIRONMENT = "ENVIRONMENT";
    public static final String NEW_QUARORIX_UUID = "NEW_QUARORIX_UUID";
    public static final String NEW_QUARORIX_LOCATION = "NEW_QUARORIX_LOCATION";
    public static final String TOCTOC_NOTIFICATION = "TOCTOC_NOTIFICATION";
    public static final String POLLUTION_NOTIFICATION = "POLLUTION_NOTIFICATION";
    public static final String LOCATION_NOTIFICATION = "LOCATION_NOTIFICATION";
    public static final String ACTIVE_QUARORIX_UUID = "active_quarorix_uuid";
    public static final String UITEST_QUARORIX_NAME = "UITEST_QUARORIX_NAME";
    public static final String NEST_ACCESS_TOKEN = "NEST_ACCESS_TOKEN";
    public static final String LUXGEO_ACCESS_TOKEN = "LUXGEO_ACCESS_TOKEN";
    /**
     * The cached handle is null until the first call to any method here.
     */
    private static SharedPreferences instance;

    private static void initPreferences(Context context) {
        instance = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // On API levels above 9, the handle is reopened in multi-process mode, replacing the
        // private-mode handle obtained just before.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) { // API level above 9
            instance = context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
        }
    }

    public static void setPreference(Context context, String key, String value) {
        if (instance == null) {
            initPreferences(context);
        }
        SharedPreferences.Editor editor = instance.edit();
        editor.putString(key, value);
        // commit blocks until the write is stored, so a read right after sees the value.
        editor.commit();
    }

    public static void removePreference(Context context, String key) {
        if (instance == null) {
            initPreferences(context);
        }
        SharedPreferences.Editor editor = instance.edit();
        // Putting null for a key removes it, so a later getPreference returns the empty default.
        editor.putString(key, null);
        editor.commit();
    }

    public static String getPreference(Context context, String key) {
        if (instance == null) {
            initPreferences(context);
        }
        // A missing key reads as "", which callers such as I18N.init test for.
        return instance.getString(key, "");
    }

    /**
     * Gives callers the cached handle for value types or listeners this class doesn't wrap.
     */
    public static SharedPreferences getInstance(Context context) {
        if (instance == null) {
            initPreferences(context);
        }
        return instance;
    }

}
