/*
 * Walks the connected-thermostat settings for two vendors, each starting from the splash screen
 * through Settings to ConnectedDevicesActivity, where row 0 and row 1 open the two vendors. The
 * sign-in posts the vendor's form with HttpURLConnection instead of the WebView and hands the
 * redirect to the WebView's client. The result is then passed back to the sign-in screen by hand.
 * After each screen is left, the lab is read back through its client: links gives each
 * thermostat's active flag and triggers, and threshold gives a stored sensor limit. Logout must
 * empty the token preference, and the vendor's API must answer the old token with 401. Two further
 * tests cover callback URL parsing and request failures with the lab stopped.
 */
package com.dradevio.quarorix.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.SeekBar;

import com.dradevio.quarorix.LabAccount;
import com.dradevio.quarorix.QuarorixStart;
import com.dradevio.quarorix.R;
import com.dradevio.quarorix.connection.Request;
import com.dradevio.quarorix.connection.requests.settings.luxgeo.AddLuxGEOThermostatRequest;
import com.dradevio.quarorix.connection.requests.settings.luxgeo.GetExtLuxGeoDevicesRequest;
import com.dradevio.quarorix.connection.requests.settings.nest.AddNestThermostatRequest;
import com.dradevio.quarorix.connection.requests.settings.nest.GetExtNestDevicesRequest;
import com.dradevio.quarorix.helpers.LuxGEOHelper;
import com.dradevio.quarorix.helpers.NestHelper;
import com.dradevio.quarorix.helpers.Preferences;
import com.dradevio.quarorix.main.MainActivity;
import com.dradevio.quarorix.model.UserAuthentication;
import com.dradevio.quarorix.settings.externaldevices.ExtSettingsActivity;
import com.dradevio.quarorix.settings.externaldevices.LoginActivity;
import com.dradevio.quarorix.settings.externaldevices.OAuthActivity;
import com.dradevio.quarorix.settings.externaldevices.model.AccessToken;
import com.dradevio.quarorix.settings.externaldevices.model.Thermostat;
import com.dradevio.quarorix.settings.externaldevices.model.ThermostatList;
import com.dradevio.quarorix.startup.SplashScreen;
import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.ExtDevice;
import com.quarorix.liblabclient.core.ServiceResolver.Environment;
import com.quarorix.liblabclient.domain.LocationData;
import com.quarorix.liblabclient.domain.NotificationThreshold;
import com.quarorix.liblabclient.domain.extdev.ExternalDeviceInfo;
import com.google.gson.Gson;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import standin.LabStandIn;
import standin.ThermostatVendors;

/** E1: connected thermostats, from Settings through the vendor's sign-in (target/screens/nest-*.png, luxgeo-*.png). */
public class ConnectedThermostatsTest extends QuarorixStart {

    /**
     * One device and account shared by every helper; the cached token key for row 1 appends EMAIL,
     * while row 0's key does not.
     */
    private static final String UUID = "240d676d40002482", EMAIL = "ann@example.org", PASSWORD = "secret12";

    @Test
    public void nest() throws Exception {
        // Vendor accounts and thermostats exist before the app opens; the attic thermostat is
        // added with its last flag false.
        ThermostatVendors.NEST.account("ann@nest", "nestpw");
        ThermostatVendors.nestThermostat("ann@nest", "Lake house", "t-hall", "Hallway", true);
        ThermostatVendors.nestThermostat("ann@nest", "Lake house", "t-attic", "Attic", false);
        ConnectedDevicesActivity devices = connectedDevices();
        ExtSettingsActivity ext = signIn(devices, 1, "ann@nest", "nestpw");
        String shown = show(ext, "nest-thermostats");
        assertTrue(shown.contains("Hallway\nLake house"));
        assertFalse(shown.contains("Attic")); // no fan
        assertEquals("{Nest/t-attic=true pm, voc, co2, , Nest/t-hall=true pm, voc, co2, }", links());
        ((SeekBar) ext.findViewById(R.id.pm_trigger_seek_bar)).setProgress(35);
        ext.findViewById(R.id.buttonTitleBack).performClick();
        settle();
        assertEquals("nest_thermostat pm 35.0", threshold("pm"));

        // again: the cached token skips the sign-in; a link and a trigger switched off
        ext = open(devices, 1);
        ((ViewGroup) ext.findViewById(R.id.thermostats_list)).getChildAt(0)
                .findViewById(R.id.thermostat_trigger_toggle_button).performClick();
        // The first list row is the only one shown, Hallway, so its toggle turns off t-hall's
        // link; the voc toggle drops voc from both links' triggers.
        ext.findViewById(R.id.voc_trigger_toggle_button).performClick();
        show(ext, "nest-changed");
        ext.onBackPressed();
        settle();
        assertEquals("{Nest/t-attic=true pm, co2, , Nest/t-hall=false pm, co2, }", links());
        // The second visit leaves the pm threshold as it was.
        assertEquals("nest_thermostat pm 35.0", threshold("pm"));

        // logout: Nest revokes the token
        String token = Preferences.getPreference(ext, "NEST_ACCESS_TOKEN" + EMAIL);
        open(devices, 1).findViewById(R.id.logout_button).performClick();
        settle();
        assertEquals("", Preferences.getPreference(ext, "NEST_ACCESS_TOKEN" + EMAIL));
        URL thermostats = new URL("https://localhost:8443/developer-api.nest.com/devices?auth=" + token);
        // 401 shows the vendor revoked the token, not just that the app forgot it.
        assertEquals(401, ((HttpURLConnection) thermostats.openConnection()).getResponseCode());
    }

    @Test
    public void luxGeo() throws Exception {
        ThermostatVendors.LUXGEO.account("ann@lux", "luxpw");
        ThermostatVendors.luxThermostat("ann@lux", "Cellar", "g-1", "Boiler room");
        ThermostatVendors.luxThermostat("ann@lux", "", "g-2", "Spare");
        ConnectedDevicesActivity devices = connectedDevices();
        ExtSettingsActivity ext = signIn(devices, 0, "ann@lux", "luxpw");
        String shown = show(ext, "luxgeo-thermostats");
        assertTrue(shown.contains("Boiler room\nCellar"));
        assertFalse(shown.contains("Spare")); // no location
        assertEquals("{LP/g-1=true pm, voc, co2, , LP/g-2=true pm, voc, co2, }", links());
        ext.onBackPressed();
        settle();
        // The seek bar is never moved, so the co2 value stored on leaving is the screen's starting
        // one, 1300.0.
        assertEquals("luxgeo co2 1300.0", threshold("co2"));

        // again with the cached token, then logout: the token is revoked and forgotten
        ext = open(devices, 0);
        String token = Preferences.getPreference(ext, "LUXGEO_ACCESS_TOKEN");
        // The prefix is how the test recognises a token the sign-in actually stored.
        assertTrue(token.startsWith("tok-")); // stored at the sign-in
        ext.findViewById(R.id.logout_button).performClick();
        settle();
        assertEquals("", Preferences.getPreference(ext, "LUXGEO_ACCESS_TOKEN"));
        HttpURLConnection c = (HttpURLConnection) new URL("https://localhost:8443/my.luxproducts.com/connect/api/v1/devices").openConnection();
        c.setRequestProperty("Authorization", "Bearer " + token);
        assertEquals(401, c.getResponseCode());
        ((RecyclerView) devices.findViewById(R.id.recycler_view_dangerous)).getChildAt(0).performClick();
        // Without a cached token the sign-in screen does not go straight on, so follow returns
        // LoginActivity itself.
        LoginActivity login = follow(devices);
        show(login, "luxgeo-logged-out");
        assertTrue(login.findViewById(R.id.link_ext_account_button).isShown());
        assertFalse(login.isFinishing()); // no token: it stays for the sign-in
    }

    @Test
    public void callbackRule() {
        // The first vendor's callback counts only with the quarorix scheme; another scheme with
        // the same code is rejected.
        assertEquals("c0de", LuxGEOHelper.extractCode("quarorix://authorize?code=c0de"));
        assertFalse(LuxGEOHelper.isOAUTHSuccessURL("foobot://authorize?code=c0de"));
        assertEquals("c0de", NestHelper.extractCode("http://localhost:8080/auth/nest/callback?state=STATE&code=c0de"));
        // The second vendor's callback must carry state=STATE, and its own authorize page is not
        // taken as success.
        assertFalse(NestHelper.isOAUTHSuccessURL("http://localhost:8080/auth/nest/callback?state=OTHER&code=c0de"));
        assertFalse(NestHelper.isOAUTHSuccessURL("https://localhost:8443/home.nest.com/login/oauth2?client_id=x&state=STATE"));
    }

    /** With the lab out of reach, listing and adding thermostats report the failure once, and nothing after it. */
    @Test
    public void labOutOfReach() throws Exception {
        // With the lab stopped, every request below must fail.
        LabStandIn.stop();
        List<String> calls = new ArrayList<>();
        AccessToken token = new AccessToken("tok-1", 3600);
        // Each request gets its own recording listener, so calls shows which ones reported and in
        // what order.
        Request[] requests = {new GetExtNestDevicesRequest(UUID, record(calls, "nest list")),
                new GetExtLuxGeoDevicesRequest(UUID, record(calls, "lux list")),
                new AddNestThermostatRequest(UUID, new Thermostat(true, "Hallway", "t-hall", "s-1"), token, record(calls, "nest add")),
                new AddLuxGEOThermostatRequest(UUID, new Gson().fromJson("{\"uuid\":\"g-1\"}", ThermostatList.class), token,
                        record(calls, "lux add"))};
        for (Request request : requests) {
            // Credentials are set before execute; each request uses the account's email and
            // password.
            request.setCredentials(new UserAuthentication(EMAIL, PASSWORD, null));
            request.execute();
        }
        // Exactly one failure per request in order, and no success, proves none reported twice or
        // went on after failing.
        assertEquals(List.of("nest list failed", "lux list failed", "nest add failed", "lux add failed"), calls);
    }

    /**
     * The listener appends the request's label plus done or failed, whatever result it is given.
     */
    private static Request.RequestListener record(List<String> calls, String request) {
        return new Request.RequestListener() {
            @Override
            public void onSuccess(Object... result) {
                calls.add(request + " done");
            }

            @Override
            public void onFailure(Object... result) {
                calls.add(request + " failed");
            }
        };
    }

    /** From the start, with an account whose device is in the kitchen: Settings, then the device's connected devices. */
    private static ConnectedDevicesActivity connectedDevices() {
        // The stored login lets the splash screen go straight to MainActivity; the device is given
        // a room before launch.
        LabAccount.create(EMAIL, PASSWORD, true).storeLogin().device(UUID, "a1b2c3d4e5f6", "Kitchen air");
        Device device = Device.Build(UUID, EMAIL, PASSWORD);
        device.SetEnvironment(Environment.PROD);
        device.SetLocation(new LocationData("kitchen"));
        MainActivity main = follow(launch(SplashScreen.class, null));
        main.findViewById(R.id.settings_button).performClick();
        SettingsActivity settings = follow(main);
        ((ExpandableListView) settings.findViewById(R.id.settings_expandable_list_view)).expandGroup(0);
        // settle lets the expanded group lay out its rows before the connected-devices entry is
        // clicked.
        settle();
        settings.findViewById(R.id.settings_quarorix_connected_devices).performClick();
        ConnectedDevicesActivity devices = follow(settings);
        show(devices, "connected-devices");
        return devices;
    }

    /** The vendor's row; with a cached token the sign-in screen goes straight on. */
    private static <T extends Activity> T open(ConnectedDevicesActivity devices, int row) {
        ((RecyclerView) devices.findViewById(R.id.recycler_view_dangerous)).getChildAt(row).performClick();
        // follow is called twice because the row opens LoginActivity, and with a cached token
        // LoginActivity starts the settings screen.
        return follow(follow(devices));
    }

    /**
     * The sign-in: the link button opens the vendor's page; the browser's part (the form posted
     * to the stand-in, its redirect handed to the WebView's client); the result back to the
     * sign-in screen as the host hands it on, which stores the token and opens the settings.
     */
    private static ExtSettingsActivity signIn(ConnectedDevicesActivity devices, int row, String login, String password) throws Exception {
        ((RecyclerView) devices.findViewById(R.id.recycler_view_dangerous)).getChildAt(row).performClick();
        LoginActivity sign = follow(devices);
        // Row 0 is the luxgeo vendor and row 1 the nest one, which is how the screenshot name is
        // picked.
        show(sign, row == 0 ? "luxgeo-login" : "nest-login");
        sign.findViewById(R.id.link_ext_account_button).performClick();
        OAuthActivity oauth = follow(sign);
        WebView web = oauth.findViewById(R.id.ext_web_view);
        ShadowWebView browser = shadowOf(web);
        // The WebView's last loaded URL is the vendor's sign-in page; the form is posted to it
        // directly.
        HttpURLConnection c = (HttpURLConnection) new URL(browser.getLastLoadedUrl()).openConnection();
        // With redirects off, the 302 and its Location header stay visible, so the callback can be
        // handed to the client as a browser would.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("login=" + login + "&password=" + password).getBytes());
        }
        assertEquals(302, c.getResponseCode());
        // true means the app's client took the callback itself, and the OAuth screen then
        // finishes.
        assertTrue(browser.getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location")));
        settle();
        assertTrue(oauth.isFinishing());
        // Robolectric does not deliver activity results by itself, so the OAuth screen's result is
        // passed to the sign-in screen by hand.
        shadowOf(sign).receiveResult(oauth.getIntent(), shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
        return follow(sign);
    }

    /** The account's thermostat links on the lab stand-in: vendor/id=active triggers. */
    private static String links() {
        ExtDevice client = ExtDevice.Build(UUID, EMAIL, PASSWORD);
        client.SetEnvironment(Environment.PROD);
        // A TreeMap sorts by vendor/id, so the string compared in the tests does not depend on the
        // lab's order.
        Map<String, String> links = new TreeMap<>();
        for (ExternalDeviceInfo info : client.getExternalDevices(EMAIL)) {
            // Every link must belong to this device.
            assertEquals(UUID, info.internalUuid);
            links.put(info.extDev.vendor + "/" + info.extDev.uuid, info.activeLink + " " + info.sensorsTrigger);
        }
        return links.toString();
    }

    /** The device's stored notification threshold for one sensor: product sensor high. */
    private static String threshold(String sensor) {
        Device client = Device.Build(UUID, EMAIL, PASSWORD);
        client.SetEnvironment(Environment.PROD);
        for (NotificationThreshold t : client.getDeviceNotificationThresholds(UUID)) {
            if (t.sensor.equals(sensor)) {
                return t.product + " " + t.sensor + " " + t.high;
            }
        }
        // null when the device has no threshold for that sensor, so the caller's assertEquals
        // fails showing null.
        return null;
    }
}
