/*
 * Robolectric tests for device set-up. SetupDeviceStandIn plays the device and phoneOn() sets the
 * phone's Wi-Fi; next() taps a button and waits for the screen the app starts, and steps() repeats
 * that through the five wizard steps. Finished screens hand their results back through unwind(),
 * which walks a chain of screens from the newest down. The flow tests (automatic, Wi-Fi change,
 * manual, support) check the lab through library clients, and smaller tests cover the Wi-Fi
 * screen's messages, TCPClient's reply parsing, waiting for a network, the count-down dialog,
 * animation threads and the credentials kept after a device is added.
 */
package com.dradevio.quarorix.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dradevio.quarorix.LabAccount;
import com.dradevio.quarorix.QuarorixStart;
import com.dradevio.quarorix.R;
import com.dradevio.quarorix.helpers.Preferences;
import com.dradevio.quarorix.main.MainActivity;
import com.dradevio.quarorix.settings.QuarorixSettingsActivity;
import com.dradevio.quarorix.setup.manual.SetupActivityManualFour;
import com.dradevio.quarorix.setup.manual.SetupActivityManualLogin;
import com.dradevio.quarorix.setup.manual.SetupActivityManualTwo;
import com.dradevio.quarorix.startup.LoginOkActivity;
import com.dradevio.quarorix.startup.SplashScreen;
import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.core.ServiceResolver.Environment;
import com.quarorix.liblabclient.domain.BrightnessData;
import com.quarorix.liblabclient.domain.BrightnessSchedulerData;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.LocationData;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.DeviceStandIn;
import standin.SetupDeviceStandIn;

/** Device set-up: automatic (F1), manual (F2), configuration support and help (F3). */
public class SetupTest extends QuarorixStart {

    /**
     * Credentials of the test account; lab() logs in with them as the devices' owner.
     */
    private static final String USER = "ann@example.com", PASSWORD = "pw123456";
    private Application app;
    /**
     * The device created by mainScreen(), kept so that wifiUpdate can give it new Wi-Fi settings.
     */
    private DeviceStandIn kitchen;

    @Before
    public void phone() {
        // Taken afresh before each test, since Robolectric builds a new application for each one.
        app = RuntimeEnvironment.getApplication();
    }

    /** The host's part: the phone's Wi-Fi, the location permission granted. */
    private void phoneOn(String ssid) {
        // Granted before the SSID is set, as Android needs a location permission before it reveals
        // the network name.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // Sticky, so receivers registered after this call still get the Wi-Fi state change.
        app.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
    }

    /** A user with one device ("Kitchen") who logged in before: the app opens the main screen. */
    private Activity mainScreen() {
        LabAccount account = LabAccount.create(USER, PASSWORD, true).storeLogin();
        // A device with id, MAC and name, stored in kitchen for wifiUpdate.
        kitchen = account.device("uuid-kitchen", "AA:00", "Kitchen");
        return follow(launch(SplashScreen.class, null));
    }

    /** The main screen's add-device button, then steps One to Five: the chain. */
    private List<Activity> addDevice() {
        return steps(next(mainScreen(), R.id.add_quarorix_button));
    }

    /** Next through steps One (permission, Wi-Fi, server) to Five: the chain ends at the Wi-Fi screen. */
    private static List<Activity> steps(Activity... start) {
        // Copies the start screens into a growable list; each of the five Next taps appends the
        // screen it opens.
        List<Activity> chain = new ArrayList<>(List.of(start));
        for (int i = 0; i < 5; i++) {
            chain.add(next(last(chain), R.id.buttonNext));
        }
        // After five taps the chain must end at the Wi-Fi credential screen.
        assertEquals(SetupActivityLogin.class, last(chain).getClass());
        return chain;
    }

    /** Taps the button (0: none) and waits (up to 40 s) for the screen that the app opens then. */
    private static <T extends Activity> T next(Activity from, int button) {
        // getNextStartedActivity() removes the intent it returns, so looping until null empties
        // the queue.
        while (button != 0 && shadowOf(from).getNextStartedActivity() != null) {
            // screens started before: not this button's
        }
        if (button != 0) {
            from.findViewById(button).performClick();
        }
        // peekNextStartedActivity() leaves the intent queued for follow(); at most 20 settles of 2
        // s each make the 40 s limit.
        for (int i = 0; i < 20 && shadowOf(from).peekNextStartedActivity() == null; i++) {
            settle();
        }
        // With button 0 nothing is tapped, so this only waits for a screen that the current one
        // opens by itself, as LoginOkActivity does.
        return follow(from);
    }

    private static Activity last(List<Activity> chain) {
        return chain.get(chain.size() - 1);
    }

    /** The host's part of finish(): each closing screen's result goes to the one that started it. */
    private static void unwind(List<Activity> chain) {
        // Newest first, stopping at index 1: the first screen receives the second's result and is
        // not itself checked here.
        for (int i = chain.size() - 1; i > 0; i--) {
            Activity child = chain.get(i);
            assertTrue(child.getClass().getSimpleName() + " closes", child.isFinishing());
            // Result data is handed over as it is, without a Parcel copy.
            shadowOf(chain.get(i - 1)).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                    shadowOf(child).getResultIntent());
        }
    }

    private static void type(Activity a, int field, String text) {
        ((EditText) a.findViewById(field)).setText(text);
    }

    private static String text(Activity a, int view) {
        return ((TextView) a.findViewById(view)).getText().toString();
    }

    private static Device lab(String uuid) {
        // A library client for the given device, logged in as the account's owner.
        Device client = Device.Build(uuid, USER, PASSWORD);
        client.SetEnvironment(Environment.PROD);
        return client;
    }

    @Test
    public void automatic() throws Exception {
        // The device knows Home and waits for set-up, and the phone is on the same network, so the
        // automatic path can reach it.
        SetupDeviceStandIn device = new SetupDeviceStandIn("uuid-new", "AA:01").network("Home", "secret").waitForSetup();
        phoneOn("Home");
        List<Activity> chain = addDevice();
        Activity login = last(chain);
        // The credential screen offers the phone's network, so only the passphrase needs typing.
        assertEquals("Home", text(login, R.id.editTextSetupSSID));
        type(login, R.id.editTextSetupPassphrase, "secret");
        show(login, "f1-wifi");
        Activity six = next(login, R.id.buttonNext);
        assertEquals(SetupActivitySix.class, six.getClass());
        // The device must have joined Home by the time step Six opens.
        assertEquals("Home", device.joined());
        unwind(chain);
        // Once the results have travelled back, the main screen that started set-up has finished
        // as well.
        assertTrue(chain.get(0).isFinishing());

        Activity connected = next(six, R.id.buttonNext);
        type(connected, R.id.editTextQuarorixName, "Bedroom");
        ((Spinner) connected.findViewById(R.id.spinnerQuarorixPlace)).setSelection(3);
        // Settles so that the spinner's selection of index 3 is delivered before saving.
        settle();
        show(connected, "f1-name");
        Activity ok = next(connected, R.id.buttonSave);
        assertEquals(LoginOkActivity.class, ok.getClass());
        unwind(List.of(six, connected));
        assertTrue(six.isFinishing());

        DeviceInfoData info = lab("uuid-new").GetInfo(); // the owner's call: the device is linked
        assertEquals("Bedroom", info.getName());
        // The time zone comes from the phone's default.
        assertEquals(TimeZone.getDefault().getID(), info.getTimezone());
        // LoginOkActivity opens the next screen on its own, and that screen's skip button leads to
        // the main screen.
        Activity main = next(next(ok, 0), R.id.tutorial_skip_button);
        assertEquals(MainActivity.class, main.getClass());
        ViewPager pager = main.findViewById(R.id.main_view_pager);
        // Two pages, one for each device: Kitchen and the new one.
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1, false);
        settle();
        assertTrue(show(main, "f1-main").contains("650")); // the new device's reading (CO2)
        // The place chosen at set-up goes to the lab with the first visit to settings.
        main.findViewById(R.id.settings_button).performClick();
        // Settles so that opening settings has done its work before the lab is read.
        settle();
        assertEquals("Bedroom", lab("uuid-new").GetLocation().getLocation());
    }

    @Test
    public void wifiUpdate() throws Exception {
        mainScreen();
        // Wraps the existing kitchen device for set-up, expecting network Home2 with its new
        // password.
        SetupDeviceStandIn device = new SetupDeviceStandIn(kitchen).network("Home2", "newpass").waitForSetup();
        phoneOn("Home2");
        Device lab = lab(kitchen.uuid);
        LocationData place = new LocationData();
        place.setLocation("kitchen");
        // Gives the device a room on the lab, so the settings screen has location data to pass
        // along.
        lab.SetLocation(place);
        BrightnessSchedulerData night = new BrightnessSchedulerData(); // what settings loaded for it
        night.setActive(false);
        night.setStart("22:00");
        night.setEnd("07:00");
        night.setTimezone("Europe/Paris");
        // Launched directly with the extras the settings list would pass: info, location, an empty
        // brightness and the schedule.
        Activity settings = launch(QuarorixSettingsActivity.class, new Intent(app, QuarorixSettingsActivity.class)
                .putExtra("DEVICE_INFO_DATA", lab.GetInfo()).putExtra("DEVICE_LOCATION_DATA", lab.GetLocation())
                .putExtra("BRIGHTNESS_DATA", new BrightnessData())
                .putExtra("BRIGHTNESS_SCHEDULER_DATA", night));
        // The chain starts with the settings screen and the step One that its Wi-Fi item opens;
        // steps() then walks on to the credential screen.
        List<Activity> chain = steps(settings, next(settings, R.id.settings_quarorix_change_wifi_item));
        Activity login = last(chain);
        type(login, R.id.editTextSetupPassphrase, "newpass");
        login.findViewById(R.id.buttonNext).performClick();
        // In Wi-Fi mode the credential screen closes instead of opening step Six, so the wait is
        // for finishing, up to 10 settles.
        for (int i = 0; i < 10 && !login.isFinishing(); i++) {
            settle();
        }
        assertEquals("Home2", device.joined());
        unwind(chain);
        // The toast shows that the Wi-Fi update reached the settings screen after unwinding.
        assertEquals(settings.getString(R.string.wifi_updated), ShadowToast.getTextOfLatestToast());
        show(settings, "f1-wifi-mode");
    }

    @Test
    public void wifiScreenMessages() {
        // The phone is on the device's configuration network, which the credential screen
        // pre-fills.
        phoneOn("quarorix-config");
        Activity login = launch(SetupActivityLogin.class, new Intent(app, SetupActivityLogin.class)
                .putExtra("DEVICE_INFO_DATA", new DeviceInfoData()).putExtra("SETUP_MODE", "SETUP_MODE_SETUP"));
        assertEquals("quarorix-config", text(login, R.id.editTextSetupSSID));
        login.findViewById(R.id.buttonNext).performClick();
        // The b and /b tags are stripped from the resource because the dialog's text has none;
        // this warning is about being on the configuration network.
        assertEquals(login.getString(R.string.quarorix_wifi_warning_message).replaceAll("<.?b>", ""), message());
        // A blank SSID is refused with a toast, not a dialog.
        type(login, R.id.editTextSetupSSID, " ");
        login.findViewById(R.id.buttonNext).performClick();
        assertEquals(login.getString(R.string.username_or_password_empty), ShadowToast.getTextOfLatestToast());
        type(login, R.id.editTextSetupSSID, "Home");
        login.findViewById(R.id.buttonNext).performClick();
        // With a real network name and no passphrase, the empty-password warning follows.
        assertEquals(login.getString(R.string.empty_password_warning_message).replaceAll("<.?b>", ""), message());
    }

    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Both warnings appear in the same message view of the dialog.
        return ((TextView) dialog.findViewById(R.id.emptyPasswordMessage)).getText().toString();
    }

    @Test
    public void manual() throws Exception {
        SetupDeviceStandIn device = new SetupDeviceStandIn("uuid-new", "AA:01").network("Home", "secret").waitForSetup();
        phoneOn("Home-5G"); // a network that the device does not reach: SmartLink times out
        List<Activity> chain = addDevice();
        type(last(chain), R.id.editTextSetupPassphrase, "secret");
        List<Activity> manual = new ArrayList<>(List.of(last(chain)));
        // The third button, Back, answers "No" on manual step Two, which leads on to step Three;
        // all the others are Next.
        int[] buttons = {R.id.buttonNext, R.id.buttonNext, R.id.buttonBack, R.id.buttonNext, R.id.buttonNext,
                R.id.buttonNext, R.id.buttonNext};
        for (int button : buttons) { // ManualOne, Two, ("No") Three, Four, Five, ManualSix, ManualLogin
            manual.add(next(last(manual), button));
        }
        Activity manualLogin = last(manual);
        assertEquals(SetupActivityManualLogin.class, manualLogin.getClass());
        // The manual credential screen also pre-fills the phone's network, which is then corrected
        // to the device's.
        assertEquals("Home-5G", text(manualLogin, R.id.editTextSetupSSID));
        type(manualLogin, R.id.editTextSetupSSID, "Home");
        show(manualLogin, "f2-wifi");
        Activity six = next(manualLogin, R.id.buttonNext);
        assertEquals(SetupActivitySix.class, six.getClass());
        // Step Six opens in the connected add-device mode.
        assertEquals("SETUP_MODE_ADD_QUARORIX_CONNECTED", six.getIntent().getStringExtra("SETUP_MODE"));
        assertEquals("Home", device.joined());
        // Inner chain first: manual[0] is the chain's last screen, which must receive its result
        // before unwind(chain) checks that it is finishing.
        unwind(manual);
        unwind(chain);
        assertTrue(chain.get(0).isFinishing());

        Activity connected = next(six, R.id.buttonNext);
        type(connected, R.id.editTextQuarorixName, "Office");
        ((Spinner) connected.findViewById(R.id.spinnerQuarorixPlace)).setSelection(8); // "Other": typed
        settle();
        // Choosing index 8 opens a dialog in which the place is typed.
        AlertDialog place = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) place.findViewById(R.id.editTextDialog)).setText("Garage");
        place.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        show(connected, "f2-name");
        assertEquals(LoginOkActivity.class, next(connected, R.id.buttonSave).getClass());
        assertEquals("Office", lab("uuid-new").GetInfo().getName());
        // The typed place is kept in the phone's preferences.
        assertEquals("Garage", Preferences.getPreference(app, Preferences.NEW_QUARORIX_LOCATION));
    }

    @Test
    public void support() throws Exception {
        // This device answers on its access point rather than waiting on the home network.
        SetupDeviceStandIn device = new SetupDeviceStandIn("uuid-new", "AA:01").network("Home", "secret").accessPoint();
        phoneOn("quarorix-config");
        // Each step's help button shows its help.
        Map<Class<? extends Activity>, Integer> helps = Map.of(SetupActivityOne.class, R.string.text_help_one,
                SetupActivityTwo.class, R.string.text_help_two, SetupActivityThree.class, R.string.text_help_three,
                SetupActivityFour.class, R.string.text_help_three, SetupActivityLogin.class, R.string.text_help_wifi,
                SetupActivityManualLogin.class, R.string.text_help_wifi);
        // Steps Three and Four share one help text, as do both credential screens.
        helps.forEach((screen, help) -> {
            Activity a = launch(screen, new Intent(app, screen).putExtra("SETUP_MODE", "SETUP_MODE_SETUP"));
            ArrayList<View> found = new ArrayList<>();
            // Help buttons are found by their text, so the lookup does not depend on each screen's
            // layout ids.
            a.getWindow().getDecorView().findViewsWithText(found, a.getString(R.string.help), View.FIND_VIEWS_WITH_TEXT);
            found.get(0).performClick();
            settle();
            // The help dialog fragment is added under the tag "txn_tag".
            DialogFragment dialog = (DialogFragment) a.getFragmentManager().findFragmentByTag("txn_tag");
            assertTrue(dialog.getDialog().isShowing());
            assertEquals(a.getString(help), ((TextView) dialog.getDialog().findViewById(R.id.textViewText)).getText().toString());
        });
        // The device cannot join the network with the password given: it answers nothing.
        app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit()
                .putString("pref_ssid", "Home").putString("pref_pswd", "wrong").commit();
        Activity manualLogin = launch(SetupActivityManualLogin.class, new Intent(app, SetupActivityManualLogin.class)
                .putExtra("DEVICE_INFO_DATA", new DeviceInfoData()).putExtra("SETUP_MODE", "SETUP_MODE_SETUP"));
        Activity support = next(manualLogin, R.id.buttonNext);
        assertEquals(ConfigSupportActivity.class, support.getClass());
        // The device joined no network, and the app moved on to the support screen.
        assertEquals(null, device.joined());
        show(support, "f3-support");
    }

    @Test
    public void tcpReplies() throws Exception {
        // Maps each sent password to the "mac|uuid" that the client reported for it.
        Map<String, String> got = new ConcurrentHashMap<>();
        // Three replies start with the pair "AA:01;uuid-1", two with trailing text; "busy" holds
        // no pair.
        List<String> replies = List.of("AA:01;uuid-1Rebooting...", "AA:01;uuid-1WiFi ok", "AA:01;uuid-1", "busy");
        // Listens on loopback only; closing the socket at the end of the try block makes accept()
        // throw, which ends the thread.
        try (ServerSocket device = new ServerSocket(1337, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> { // a device that answers, as its reply, the password that it is sent
                while (true) {
                    try (Socket s = device.accept()) {
                        String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                        // Split limit 3 keeps any further ';' inside the third field.
                        s.getOutputStream().write(line.split(";", 3)[2].getBytes(StandardCharsets.UTF_8));
                    } catch (Exception e) {
                        return;
                    }
                }
            }).start();
            for (String reply : replies) {
                // Each reply is passed as the password, so the server returns it unchanged.
                new TCPClient("Home", reply).connect(app, (mac, uuid) -> got.put(reply, mac + "|" + uuid));
            }
            // Waits up to 10 settles for all four callbacks.
            for (int i = 0; i < 10 && got.size() < replies.size(); i++) {
                settle();
            }
        }
        // Text after the uuid is dropped, and "busy" gives an empty MAC and uuid on either side of
        // "|".
        assertEquals(Map.of(replies.get(0), "AA:01|uuid-1", replies.get(1), "AA:01|uuid-1",
                replies.get(2), "AA:01|uuid-1", "busy", "|"), got);
    }

    @Test
    public void stepOneWaitsForThePhone() {
        Activity one = launch(SetupActivityOne.class, new Intent(app, SetupActivityOne.class));
        // Request code of the permission that step One asked for when it started.
        int request = shadowOf(one).getLastRequestedPermission().requestCode;
        one.onRequestPermissionsResult(request, new String[0], new int[0]); // the system dialog was interrupted
        // Empty results leave step One open instead of closing it.
        assertFalse(one.isFinishing());
        // Wi-Fi on, no network joined yet: the check waits (5 s) for the phone to join.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // A WifiInfo with no SSID: Wi-Fi on, no network joined.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        app.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        List<String> got = new ArrayList<>();
        QuarorixConnection.waitForSsid(app, new QuarorixConnection.WifiConnectionListener() {
            @Override
            public void onConnectionOk(String ssid) {
                got.add(ssid);
            }

            @Override
            public void onConnectionFail() {
                got.add("fail");
            }
        });
        // After 1 s of main-looper time, no callback has fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of(), got);
        WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setSSID("quarorix-config");
        shadowOf(wifi).setConnectionInfo(joined);
        // Joining within the wait gives one success with the new SSID and no failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(List.of("quarorix-config"), got);
    }

    @Test
    public void countDownWithoutDurationCountsItsDefault() {
        // Built on a step Two screen and shown without a duration set.
        CountDownDialog countDown = new CountDownDialog(launch(SetupActivityTwo.class, new Intent(app, SetupActivityTwo.class)));
        List<String> done = new ArrayList<>();
        countDown.setOnDoneListener(() -> done.add("done"));
        countDown.show();
        settle(); // 2 s
        // One settle (2 s) is not enough for the default count to end.
        assertEquals(List.of(), done);
        countDown.dismiss();
    }

    /** The LED animation threads of steps Four, Six and manual Two, Four end with their screen. */
    @Test
    public void animationsEndWithTheirScreens() {
        // Animation threads already running are taken out of the count.
        Set<Thread> before = animations();
        List<ActivityController<?>> screens = new ArrayList<>();
        for (Class<? extends Activity> screen : List.<Class<? extends Activity>>of(SetupActivityFour.class,
                SetupActivitySix.class, SetupActivityManualTwo.class, SetupActivityManualFour.class)) {
            // Each screen is built up to visible, which starts its LED animation.
            screens.add(Robolectric.buildActivity(screen, new Intent(app, screen)).setup());
        }
        settle();
        Set<Thread> started = animations();
        started.removeAll(before);
        // One new animation thread for each of the four screens.
        assertEquals(4, started.size());
        // Destroying the screens must stop the threads; getAllStackTraces() lists only live
        // threads, so retainAll keeps just the survivors.
        screens.forEach(screen -> screen.pause().stop().destroy());
        settle();
        started.retainAll(animations());
        assertEquals(Set.of(), started);
    }

    private static Set<Thread> animations() {
        Set<Thread> found = new HashSet<>();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            for (StackTraceElement frame : stack) {
                // A thread counts if any frame of its stack belongs to a class named
                // BlinkAnimation with any suffix, or AnimationTaskSix, in any package.
                if (frame.getClassName().matches(".*\\.(BlinkAnimation\\w*|AnimationTaskSix)")) {
                    found.add(thread);
                }
            }
        });
        return found;
    }

    /** Adding a device logs in again with the session's account, which the phone then keeps. */
    @Test
    public void addedDeviceLogsInWithTheSessionsAccount() {
        mainScreen();
        // Phone preferences get a different password before the device is added.
        Preferences.setPreference(app, Preferences.PASSWORD, "older1"); // not the session's password
        new DeviceStandIn("uuid-new", "AA:01");
        DeviceInfoData info = new DeviceInfoData();
        info.setUuid("uuid-new");
        info.setMac("AA:01");
        // Starts at the naming screen in connected add-device mode, with the new device's id and
        // MAC.
        Activity connected = launch(SetupConnectedActivity.class, new Intent(app, SetupConnectedActivity.class)
                .putExtra("SETUP_MODE", "SETUP_MODE_ADD_QUARORIX_CONNECTED").putExtra("DEVICE_INFO_DATA", info));
        type(connected, R.id.editTextQuarorixName, "Bedroom");
        ((Spinner) connected.findViewById(R.id.spinnerQuarorixPlace)).setSelection(3);
        settle();
        assertEquals(LoginOkActivity.class, next(connected, R.id.buttonSave).getClass());
        // After saving, the phone again holds the session's password.
        assertEquals(PASSWORD, Preferences.getPreference(app, Preferences.PASSWORD));
    }

    /** No device answers on its access point: the manual Wi-Fi screen opens the support screen at once. */
    @Test
    public void unreachableDeviceOpensSupport() {
        // No set-up device is created, so nothing answers on the access point.
        phoneOn("quarorix-config");
        Activity manualLogin = launch(SetupActivityManualLogin.class, new Intent(app, SetupActivityManualLogin.class)
                .putExtra("DEVICE_INFO_DATA", new DeviceInfoData()).putExtra("SETUP_MODE", "SETUP_MODE_SETUP"));
        type(manualLogin, R.id.editTextSetupSSID, "Home");
        // Next goes straight to the support screen.
        assertEquals(ConfigSupportActivity.class, next(manualLogin, R.id.buttonNext).getClass());
    }
}
