/*
 * Drives the main screen through Robolectric from a logged-in start and asserts on what it shows:
 * one pager page per device, the gauge texts and dangerous style, the disconnected and upgrade
 * panels, the sensor detail panel, refresh, and the chart, settings, support and add-device
 * buttons. values() flattens the current page's gauges into a single string, so each check
 * compares one line. After a change to a device on the lab, the tests call settle(), sometimes
 * several times, before asserting. Touches are sent to the window's decor view at window
 * coordinates, as a finger would send them.
 */
package com.dradevio.quarorix.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dradevio.quarorix.LabAccount;
import com.dradevio.quarorix.R;
import com.dradevio.quarorix.charts.ChartActivity;
import com.dradevio.quarorix.connection.RequestService;
import com.dradevio.quarorix.helpers.Preferences;
import com.dradevio.quarorix.main.gauge.CircleDisplay;
import com.dradevio.quarorix.main.gauge.MainGauge;
import com.dradevio.quarorix.main.gauge.MainGaugeImageView;
import com.dradevio.quarorix.main.gauge.RoundedGauge;
import com.dradevio.quarorix.main.gauge.SmallGauge;
import com.dradevio.quarorix.settings.SettingsActivity;
import com.dradevio.quarorix.setup.SetupActivityOne;
import com.dradevio.quarorix.startup.SplashScreen;
import com.quarorix.liblabclient.User;
import com.quarorix.liblabclient.core.ServiceResolver.Environment;
import com.quarorix.liblabclient.domain.Attribute;
import com.quarorix.liblabclient.domain.DeviceInfoData;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import standin.DeviceStandIn;

/** Jobs B1-B4 and B6-B8: pages, gauges, disconnected panel, details, refresh, upgrade, buttons. */
public class MainScreenTest extends MainScreenStart {

    static String text(View parent, int id) {
        // The two small gauges share the id smallGaugeText, so values passes each gauge's own view
        // as the parent to tell them apart.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** index | PM VOC CO2 | humidity temperature, as the current page shows them */
    static String values(MainActivity main) {
        // Example: with Fahrenheit set, the bedroom's reading (PM 40, 19.5 °C, 55 %, CO2 1200, VOC
        // 600, index 70) reads "70 | 40.0 600 1200 | 55 % 67.1 °F"; VOC comes before CO2 here,
        // unlike in the reading's arguments.
        View g = gauges(main);
        return index(g) + " | " + text(g, R.id.textViewParticuleMatter) + " " + text(g, R.id.textViewVolatileCompounds)
                + " " + text(g, R.id.textViewCarbonDioxide) + " | " + text(g.findViewById(R.id.small_gauge_humidity), R.id.smallGaugeText)
                + " " + text(g.findViewById(R.id.small_gauge_temperature), R.id.smallGaugeText);
    }

    @Test
    public void b1OnePagePerDeviceNameWhileSwipingActiveRemembered() {
        MainActivity main = start();
        ViewPager pager = main.findViewById(R.id.main_view_pager);
        // Two pages because account() registered two devices.
        assertEquals(2, pager.getAdapter().getCount());
        String first = uuid(main);
        View root = main.getWindow().getDecorView();
        // A leftward drag from x 600 to 100 in steps of 60; the overlay is checked before
        // ACTION_UP, while the drag is still in progress.
        touch(root, MotionEvent.ACTION_DOWN, 600, 900);
        for (int x = 560; x >= 100; x -= 60) {
            touch(root, MotionEvent.ACTION_MOVE, x, 900);
        }
        show(main, "b1_swipe");
        TextView overlay = page(main).getView().findViewById(R.id.quarorix_name_overlay);
        assertTrue(overlay.isShown());
        assertEquals(page(main).getDeviceInfoData().getName(), overlay.getText().toString());
        // Releasing at x 100 after the leftward drag lets the pager settle on the other page,
        // which settle() completes.
        touch(root, MotionEvent.ACTION_UP, 100, 900);
        settle();
        String other = uuid(main);
        assertNotEquals(first, other);

        // the other device chosen as active (as Settings stores it): a restart opens its page
        Preferences.setPreference(main, Preferences.ACTIVE_QUARORIX_UUID, other);
        main.finish();
        main = follow(launch(SplashScreen.class, null));
        show(main, "b1_restart");
        assertEquals(other, uuid(main));
    }

    @Test
    public void b1PagesAndGaugesAfterTheScreenIsRecreated() {
        account();
        ActivityController<MainActivity> screen = mainScreen();
        String shown = uuid(screen.get());
        // a rotation: the pages are the fragments that Android restored
        screen.recreate();
        // Runs the work that re-creation queued before the restored pages are inspected.
        settle();
        MainActivity main = screen.get();
        show(main, "b1_recreated");
        // isAdded shows the adapter hands back fragments attached to the new activity, not
        // detached copies.
        assertTrue(page(main).isAdded());
        assertEquals(shown, uuid(main));
        // The pattern accepts either device's index, 30 or 70, followed by gauge values with a
        // digit and a percent sign, so it holds for whichever page is active; on failure the
        // message is the actual string.
        assertTrue(values(main), values(main).matches("[37]0 \\| .*\\d.* %.*"));
    }

    @Test
    public void b1NoDeviceListWhileADeviceIsActive() {
        MainActivity main = start();
        ((RequestService) ReflectionHelpers.getField(main, "requestService")).getUserData().remove("DEVICE_INFO_DATA_LIST");
        // With DEVICE_INFO_DATA_LIST removed from the service's user data but an active uuid still
        // stored, a fresh MainActivity launched with no intent must still show the add button.
        Preferences.setPreference(main, Preferences.ACTIVE_QUARORIX_UUID, KITCHEN);
        main = launch(MainActivity.class, null);
        show(main, "b1_no_device_list");
        assertTrue(main.findViewById(R.id.add_quarorix_button).isShown());
    }

    @Test
    public void b2GaugePartsTakeTheDangerousStyle() {
        MainActivity main = start();
        // Gauges built directly, outside any layout and with no readings, so the check is only
        // that setDangerous reaches each inner CircleDisplay and MainGaugeImageView.
        RoundedGauge rounded = new RoundedGauge(main);
        MainGauge gauge = new MainGauge(main);
        SmallGauge small = new SmallGauge(main);
        rounded.setDangerous(true);
        gauge.setDangerous(true);
        small.setDangerous(true);
        assertTrue(((CircleDisplay) rounded.findViewById(R.id.circleDisplay)).isDangerous());
        assertTrue(((MainGaugeImageView) rounded.findViewById(R.id.gauge_center)).isDangerous());
        assertTrue(((MainGaugeImageView) gauge.findViewById(R.id.gauge_left)).isDangerous());
        assertTrue(((MainGaugeImageView) gauge.findViewById(R.id.gauge_bottom)).isDangerous());
        assertTrue(((CircleDisplay) small.findViewById(R.id.smallGaugeCircle)).isDangerous());
    }

    @Test
    public void b2GaugesShowLastReadingThenLiveValuesDangerousFromFifty() {
        account();
        // A lab-library client logged in as the account adds a temperature attribute naming
        // Fahrenheit before the splash runs, so the gauges show converted temperatures: 21.5 °C
        // shows as 70.7 °F and 23 °C as 73.4 °F.
        User client = User.Build(ann.email, ann.email, ann.password);
        client.SetEnvironment(Environment.PROD);
        List<Attribute> attributes = client.GetUserAttributes();
        attributes.add(new Attribute(ann.id, "temperature", "Fahrenheit", "Celsius"));
        client.SetUserAttributes(attributes);
        MainActivity main = follow(launch(SplashScreen.class, null));
        // The test does not fix which page opens first, so the expected string and danger state
        // are chosen by the uuid shown.
        boolean isKitchen = uuid(main).equals(KITCHEN);
        show(main, "b2_last");
        assertEquals(isKitchen ? "30 | 12.0 250 800 | 45 % | 70.7 °F" : "70 | 40.0 600 1200 | 55 % 67.1 °F", values(main));
        // The kitchen's index of 30 must not look dangerous, and the bedroom's 70 must.
        assertEquals(!isKitchen, dangerous(main));

        long now = System.currentTimeMillis() / 1000;
        // Stamped now, this reading is newer than the one from 60 seconds ago; it is expected on
        // screen after two settle calls.
        shown(this, main).upload(DeviceStandIn.reading(now, 30f, 23f, 48f, 950f, 420f, 50f));
        settle();
        settle();
        show(main, "b2_live_dangerous");
        assertEquals("50 | 30.0 420 950 | 48 % 73.4 °F", values(main));
        // An index of exactly 50 is dangerous while 49 below is not, so the threshold includes 50.
        assertTrue(dangerous(main));

        // now + 1 keeps this reading newer than the one uploaded just before, which was stamped
        // now.
        shown(this, main).upload(DeviceStandIn.reading(now + 1, 4f, 22f, 41f, 520f, 90f, 49f));
        settle();
        settle();
        show(main, "b2_live_safe");
        assertEquals("49 | 4.0 90 520 | 41 % 71.6 °F", values(main));
        assertFalse(dangerous(main));
    }

    @Test
    public void b3DisconnectedPanelWhileTheDeviceIsOff() {
        account();
        // Both devices go offline because the test does not choose which page opens first.
        kitchen.setOnline(false);
        bedroom.setOnline(false);
        MainActivity main = follow(launch(SplashScreen.class, null));
        View panel = gauges(main).findViewById(R.id.disconnection_error_panel);
        show(main, "b3_disconnected");
        assertTrue(panel.isShown());
        // While offline the centre index is empty and each of the five sensor texts shows "...".
        assertEquals(" | ... ... ... | ... ...", values(main));

        // Only the shown device comes back; after three settle calls the panel must be hidden and
        // real values back.
        shown(this, main).setOnline(true);
        settle();
        settle();
        settle();
        show(main, "b3_back");
        assertFalse(panel.isShown());
        assertTrue(values(main), values(main).matches("[37]0 \\| .*\\d.* %.*"));
    }

    @Test
    public void b4GaugeZoneOpensSensorDetails() {
        MainActivity main = start();
        View g = gauges(main);
        View gauge = g.findViewById(R.id.main_gauge), panel = g.findViewById(R.id.indoor_details_panel);
        int[] at = new int[2];
        // Window coordinates of the gauge's top-left corner, used to aim taps at parts of the
        // gauge through the decor view.
        gauge.getLocationInWindow(at);
        View root = main.getWindow().getDecorView();
        show(main, "b4_before");
        // the centre: global index, with Live, Status and Tips
        touch(root, MotionEvent.ACTION_DOWN, at[0] + gauge.getWidth() / 2f, at[1] + gauge.getHeight() / 2f);
        settle();
        // The String that show returns is searched for the panel's section labels.
        String texts = show(main, "b4_global");
        assertTrue(panel.isShown());
        assertTrue(texts, texts.contains("Live") && texts.contains("Status") && texts.contains("Tips"));
        // A second tap in the centre closes the panel; only ACTION_DOWN is sent each time, so the
        // gauge must react on the down event.
        touch(root, MotionEvent.ACTION_DOWN, at[0] + gauge.getWidth() / 2f, at[1] + gauge.getHeight() / 2f);
        settle();
        assertFalse(panel.isShown());
        // the left arc: particulate matter, its value in the centre; Back closes it
        touch(root, MotionEvent.ACTION_DOWN, at[0] + gauge.getWidth() * 0.08f, at[1] + gauge.getHeight() / 2f);
        settle();
        texts = show(main, "b4_pm");
        assertTrue(panel.isShown());
        assertTrue(texts, texts.contains("Status") && texts.contains("Tips") && !texts.contains("Live"));
        // The centre now shows the page device's PM value in place of the index: 12.0 for the
        // kitchen's reading, 40.0 for the bedroom's.
        assertEquals(uuid(main).equals(KITCHEN) ? "12.0" : "40.0", index(g));
        main.onBackPressed();
        settle();
        assertFalse(panel.isShown());
    }

    @Test
    public void b6PullToRefreshShowsTheDevicesFreshReading() throws Exception {
        MainActivity main = start();
        // no clock for the app: its live-data requests stop, and the device's pushes end with them
        Thread.sleep(11_000);
        // After the real-time wait, idling the main looper runs whatever has come due, so the
        // upload below is left for the refresh to show.
        shadowOf(Looper.getMainLooper()).idle();
        shown(this, main).upload(DeviceStandIn.reading(System.currentTimeMillis() / 1000, 7f, 20f, 50f, 700f, 150f, 15f));
        // The count is taken before the gesture so the assertion checks for exactly one new
        // refresh request.
        int refreshes = DeviceStandIn.refreshes();
        View root = main.getWindow().getDecorView();
        // A downward drag at x 360 from y 300 to 900 in steps of 40 pulls the page's refresh
        // header.
        touch(root, MotionEvent.ACTION_DOWN, 360, 300);
        for (int y = 340; y <= 900; y += 40) {
            touch(root, MotionEvent.ACTION_MOVE, 360, y);
        }
        touch(root, MotionEvent.ACTION_UP, 360, 900);
        // 0.5 s in frames: the header scrolls by posting to itself, which idle() would never end
        ShadowLooper ui = shadowOf(Looper.getMainLooper());
        // Twenty-five rounds of 20 ms on the shadow clock make the 0.5 s; each round runs at most
        // 20 queued tasks so a self-reposting task cannot loop forever, and the real 40 ms sleep
        // gives other threads time to run.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(40);
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            for (int task = 0; task < 20 && !ui.isIdle(); task++) {
                ui.runOneTask();
            }
        }
        show(main, "b6_refreshed");
        assertEquals(refreshes + 1, DeviceStandIn.refreshes());
        // The uploaded reading (PM 7, VOC 150, CO2 700, humidity 50, index 15) must be what the
        // page shows; startsWith leaves the temperature text unchecked.
        assertTrue(values(main), values(main).startsWith("15 | 7.0 150 700 | 50 %"));
    }

    @Test
    public void b6ThePagesOwnRefreshAsksTheDevice() {
        MainActivity main = start();
        int refreshes = DeviceStandIn.refreshes();
        // Calls the page's refresh directly, without a gesture, and expects exactly one more
        // refresh on the device after settle.
        page(main).pullToRefresh();
        settle();
        assertEquals(refreshes + 1, DeviceStandIn.refreshes());
    }

    @Test
    public void b7UpgradeBannerWhileTheDeviceUpgrades() {
        account();
        // Both devices upgrade so the banner appears on whichever page opens first.
        kitchen.setUpgrading(true);
        bedroom.setUpgrading(true);
        MainActivity main = follow(launch(SplashScreen.class, null));
        View banner = gauges(main).findViewById(R.id.linearLayoutUpdate);
        show(main, "b7_upgrading");
        assertTrue(banner.isShown());
        // endsWith leaves the centre index unchecked while all five sensor texts must be "...".
        assertTrue(values(main), values(main).endsWith(" | ... ... ... | ... ..."));

        kitchen.setUpgrading(false);
        bedroom.setUpgrading(false);
        settle();
        settle();
        settle();
        show(main, "b7_upgraded");
        assertFalse(banner.isShown());
        assertTrue(values(main), values(main).matches("[37]0 \\| .*\\d.* %.*"));
    }

    @Test
    public void b7UpgradeChecksStopWhenTheScreenIsLeft() {
        account();
        kitchen.setUpgrading(true);
        bedroom.setUpgrading(true);
        ActivityController<MainActivity> screen = mainScreen();
        View banner = gauges(screen.get()).findViewById(R.id.linearLayoutUpdate);
        assertTrue(banner.isShown());
        // After the pause the banner's visibility must stay VISIBLE even though the upgrades end,
        // which holds only if no upgrade check runs while the screen is paused.
        screen.pause();
        settle();
        kitchen.setUpgrading(false);
        bedroom.setUpgrading(false);
        settle();
        settle();
        settle();
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    /** The charts screens started since the last call. */
    static int charts(MainActivity main) {
        // Drains every started intent from the activity's shadow queue, counting only explicit
        // ones for ChartActivity; implicit intents and other screens are dropped as well.
        int charts = 0;
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(ChartActivity.class.getName())) {
                charts++;
            }
        }
        return charts;
    }

    static void swipe(View root, float x0, float y0, float x1, float y1) {
        touch(root, MotionEvent.ACTION_DOWN, x0, y0);
        // Ten MOVE events at even steps from start to end, then UP, then settle so any screen
        // started by the gesture is queued.
        for (int i = 1; i <= 10; i++) {
            touch(root, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        }
        touch(root, MotionEvent.ACTION_UP, x1, y1);
        settle();
    }

    @Test
    public void b8SwipeUpOpensTheChartOnce() {
        MainActivity main = start();
        // Empties the started-activity queue so the counts below start from zero.
        charts(main);
        View root = main.getWindow().getDecorView(), button = main.findViewById(R.id.charts_button);
        int[] at = new int[2];
        button.getLocationInWindow(at);
        float x = at[0] + button.getWidth() / 2f, y = at[1] + button.getHeight() / 2f;
        // An upward swipe of 400 px from y 1100 opens one chart; a swipe starting on the button
        // must also open exactly one, not one for the swipe plus one for a click.
        swipe(root, 360, 1100, 360, 700);
        assertEquals(1, charts(main));
        swipe(root, x, y, x, y - 400);
        assertEquals(1, charts(main));
        // a swipe that starts on the button and leaves it sideways
        swipe(root, x, y, x - 400, y);
        // Leaving the button sideways opens nothing, while a plain tap, DOWN then UP in place,
        // opens one chart.
        assertEquals(0, charts(main));
        touch(root, MotionEvent.ACTION_DOWN, x, y);
        touch(root, MotionEvent.ACTION_UP, x, y);
        settle();
        assertEquals(1, charts(main));
    }

    @Test
    public void b8SettingsResultKeptInTheSavedState() {
        account();
        ActivityController<MainActivity> screen = mainScreen();
        MainActivity main = screen.get();
        main.findViewById(R.id.settings_button).performClick();
        // The settings intent is kept so receiveResult can answer it with result code 1.
        Intent settings = shadowOf(main).getNextStartedActivity();
        // the result as SettingsActivity sends it, after the kitchen was renamed
        Bundle user = ((RequestService) ReflectionHelpers.getField(main, "requestService")).getUserData();
        ArrayList<DeviceInfoData> devices = new ArrayList<>();
        for (DeviceInfoData device : (List<DeviceInfoData>) user.getSerializable("DEVICE_INFO_DATA_LIST")) {
            // New DeviceInfoData objects with only uuid, mac and name set, and the kitchen
            // renamed, so the saved state can be told apart from the original list.
            DeviceInfoData edited = new DeviceInfoData();
            edited.setUuid(device.getUuid());
            edited.setMac(device.getMac());
            edited.setName(device.getUuid().equals(KITCHEN) ? "Pantry" : device.getName());
            devices.add(edited);
        }
        shadowOf(main).receiveResult(settings, 1, new Intent()
                .putExtra("USER_ATTRIBUTES", user.getSerializable("USER_ATTRIBUTES"))
                .putExtra("USER_DATA", user.getSerializable("USER_DATA"))
                .putExtra("DEVICE_INFO_DATA_LIST", devices));
        Bundle state = new Bundle();
        // The result's device list must end up in the saved state under DATA_BUNDLE; either
        // position may hold the renamed kitchen, so both are checked.
        screen.saveInstanceState(state);
        List<DeviceInfoData> saved = (List<DeviceInfoData>) state.getBundle("DATA_BUNDLE").getSerializable("DEVICE_INFO_DATA_LIST");
        assertTrue(saved.get(0).getName() + ", " + saved.get(1).getName(),
                saved.get(0).getName().equals("Pantry") || saved.get(1).getName().equals("Pantry"));
    }

    @Test
    public void b8ButtonsOpenChartsSettingsAndSupport() {
        MainActivity main = start();
        main.findViewById(R.id.charts_button).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ChartActivity.class.getName(), next.getComponent().getClassName());
        // The chart intent must carry the DeviceInfoData of the device on screen.
        assertEquals(uuid(main), ((DeviceInfoData) next.getSerializableExtra("DEVICE_INFO_DATA")).getUuid());
        main.findViewById(R.id.settings_button).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.chat_button).performClick();
        next = shadowOf(main).getNextStartedActivity();
        // The chat button sends an ACTION_SEND whose subject is "uuid : " followed by the shown
        // device's uuid.
        assertEquals(Intent.ACTION_SEND, next.getAction());
        assertEquals("uuid : " + uuid(main), next.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void b8AccountWithoutDeviceAddDeviceOpensSetup() {
        // An account with no devices: the main screen shows the add button, which must open the
        // first setup screen in connected add mode.
        LabAccount.create("bob@example.com", "secret34", true).storeLogin();
        MainActivity main = follow(launch(SplashScreen.class, null));
        show(main, "b8_no_device");
        main.findViewById(R.id.add_quarorix_button).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SetupActivityOne.class.getName(), next.getComponent().getClassName());
        assertEquals("SETUP_MODE_ADD_QUARORIX_CONNECTED", next.getStringExtra("SETUP_MODE"));
    }
}
