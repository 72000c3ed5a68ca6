/*
 * Logs in with a stored account, opens settings from main and taps logout, then checks the return
 * to the login form. The password and session preferences must be gone, and the lab must list no
 * push device for the account. The push token is read from FirebaseInstanceId and matched against
 * the device registered at log-in, so the final emptiness check shows that logout removed that
 * registration.
 */
package com.dradevio.quarorix.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dradevio.quarorix.LabAccount;
import com.dradevio.quarorix.QuarorixStart;
import com.dradevio.quarorix.R;
import com.dradevio.quarorix.helpers.Preferences;
import com.dradevio.quarorix.main.MainActivity;
import com.dradevio.quarorix.settings.SettingsActivity;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;

import standin.LabStandIn;

/** A9: logout from the settings. */
public class LogoutTest extends QuarorixStart {

    @Test
    public void logoutClearsTheAccountAndRemovesThePushToken() {
        LabAccount account = LabAccount.create("joe@example.com", "secret1", true).storeLogin();
        account.device("a9a9a9a9", "A9:A9:A9:A9:A9:A9", "Office");
        MainActivity main = follow(launch(SplashScreen.class, null));
        String token = FirebaseInstanceId.getInstance().getToken();
        // get(0) requires at least one registered device; with an empty list this line throws
        // before any comparison is made.
        assertEquals(token, LabStandIn.pushDevices(account.email).get(0).android); // registered at log-in
        main.findViewById(R.id.settings_button).performClick();
        SettingsActivity settings = follow(main);
        show(settings, "a9-settings");
        settings.findViewById(R.id.logout_button).performClick();
        SplashScreen splash = follow(settings);
        show(splash, "a9-login-form");
        // After logout, the splash shows its user form instead of logging in by itself.
        assertTrue(splash.findViewById(R.id.relativeLayoutUser).isShown());
        assertNull(Preferences.getInstance(splash).getString("PASSWORD", null));
        assertNull(Preferences.getInstance(splash).getString("JSON_SESSION", null));
        assertTrue(LabStandIn.pushDevices(account.email).isEmpty());
    }
}
