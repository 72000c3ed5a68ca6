/*
 * Application entry point that sets up shared helpers, the API client's user agent and
 * environment, analytics lifecycle tracking and the Intercom SDK when the process starts. It also
 * defines the intent extra keys that activities use to pass data, and static getters that expose
 * third-party client identifiers and keys to the rest of the app. Activities read incoming data
 * through getDataBundle, which never returns null, so callers can read extras without null checks.
 */
package com.dradevio.quarorix;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;

import com.dradevio.quarorix.connection.ClientFactory;
import com.dradevio.quarorix.helpers.I18N;
import com.dradevio.quarorix.helpers.Preferences;
import com.dradevio.quarorix.helpers.Utils;
import com.dradevio.quarorix.model.Locations;
import com.quarorix.liblabclient.ApiClient;
import com.quarorix.liblabclient.core.ServiceResolver;
import com.localytics.android.LocalyticsActivityLifecycleCallbacks;

import io.intercom.android.sdk.Intercom;

public class QuarorixApplication extends MultiDexApplication {

    /**
     * Intent extra keys; EXTRA_DATA_BUNDLE is the one getDataBundle reads, and the others are read
     * from that bundle or from intents elsewhere.
     */
    public static final String EXTRA_DATA_BUNDLE = "DATA_BUNDLE";
    public static final String EXTRA_LINK_PDF = "LINK";
    public static final String EXTRA_IS_DANGEROUS = "IS_DANGEROUS";
    public static final String EXTRA_USER_AUTH = "USER_AUTH";
    public static final String EXTRA_USER_DATA = "USER_DATA";
    public static final String EXTRA_USER_ATTRIBUTES = "USER_ATTRIBUTES";
    public static final String EXTRA_THRESHOLDS = "THRESHOLDS";
    public static final String EXTRA_DEVICE_INFO_DATA = "DEVICE_INFO_DATA";
    public static final String EXTRA_DEVICE_INFO_DATA_LIST = "DEVICE_INFO_DATA_LIST";
    public static final String EXTRA_STOMP_INFO = "STOMP_INFO";
    public static final String EXTRA_LAST_DATA_POINT_STRIP = "LAST_DATA_POINT_STRIP";
    public static final String EXTRA_OLD_ACCOUNT = "OLD_ACCOUNT";

    public static final String QUARORIX_CONFIG_SSID = "quarorix-config";

    /**
     * Third-party credentials are kept private and reached only through the static getters below,
     * except the Intercom pair, which initIntercom uses directly.
     */
    private static final String BREEZO_METER_API_KEY = "YOUR_BREEZOMETER_API_KEY";

    private static final String GTM_CONTAINER_ID = "YOUR_GTM_CONTAINER_ID";

    private static final String INTERCOM_APP_ID = "YOUR_INTERCOM_APP_ID";
    private static final String INTERCOM_API_KEY = "YOUR_INTERCOM_API_KEY";
    private static final String LUXGEO_CLIENT_ID = "YOUR_LUXGEO_CLIENT_ID";
    private static final String LUXGEO_CLIENT_SECRET = "YOUR_LUXGEO_CLIENT_SECRET";

    private static final String NEST_CLIENT_ID = "YOUR_NEST_CLIENT_ID";
    private static final String NEST_CLIENT_SECRET = "YOUR_NEST_CLIENT_SECRET";

    @Override
    public void onCreate() {
        // Android calls onCreate once per process, before any activity, so everything set up here
        // is ready when the first screen runs.
        super.onCreate();

        // The helpers are set up in this order before the user agent and environment, and
        // analytics callbacks are registered before any activity starts, so the first screen is
        // tracked too.
        I18N.init(getBaseContext());
        Locations.init(getBaseContext());
        Utils.displayInfoAboutDevice(getBaseContext());
        ClientFactory.initApiKeys(getApplicationContext());
        initUserAgent();
        initApiEnvironment();
        registerActivityLifecycleCallbacks(new LocalyticsActivityLifecycleCallbacks(this));

        initIntercom();

    }

    private void initIntercom() {
        Intercom.initialize(this,
                INTERCOM_API_KEY,
                INTERCOM_APP_ID);
    }

    /**
     * Builds the API client's user agent as "android - <versionName> - <OS release> - <model>";
     * for example, version "2.1" on Android "7.0" with model "X1" gives "android - 2.1 - 7.0 -
     * X1".
     */
    private void initUserAgent() {
        StringBuilder sb = new StringBuilder();

        sb.append("android").append(" - ");
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            sb.append(info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            sb.append("N/A");
        }

        sb.append(" - ").append(Build.VERSION.RELEASE);
        sb.append(" - ").append(Build.MODEL);

        ApiClient.SetUserAgent(sb.toString());
    }

    /**
     * Applies an API environment saved under the "ENVIRONMENT" preference. With no saved value, or
     * one that is not a ServiceResolver.Environment constant name, ClientFactory is not called at
     * all.
     */
    private void initApiEnvironment() {
        SharedPreferences preferences = Preferences.getInstance(this);

        String environmentName = preferences.getString("ENVIRONMENT", null);
        if (environmentName != null) {
            ServiceResolver.Environment environment = null;

            // valueOf matches the exact constant name and throws for anything else; the empty
            // catch turns that into a null environment.
            try {
                environment = ServiceResolver.Environment.valueOf(environmentName);
            } catch (IllegalArgumentException e) {
            }

            if (environment != null) {
                ClientFactory.setEnvironment(environment);
            }
        }
    }

    /**
     * Returns the DATA_BUNDLE extra from the activity's intent, or a new empty Bundle if it is
     * missing. Anything put into that new bundle is not attached to the intent.
     */
    public static Bundle getDataBundle(Activity activity) {
        Bundle dataBundle = activity.getIntent().getBundleExtra(QuarorixApplication.EXTRA_DATA_BUNDLE);
        if (dataBundle == null) {
            dataBundle = new Bundle();
        }

        return dataBundle;
    }

    /**
     * The getters below return the fixed private constants and do no lookup.
     */
    public static String getBreezoMeterApiKey() {
        return BREEZO_METER_API_KEY;
    }

    public static String getLuxGEOClientId() {
        return LUXGEO_CLIENT_ID;
    }

    public static String getLuxGEOClientSecret() {
        return LUXGEO_CLIENT_SECRET;
    }

    public static String getNestClientId() {
        return NEST_CLIENT_ID;
    }

    public static String getNestClientSecret() {
        return NEST_CLIENT_SECRET;
    }
}
