package com.dradevio.quarorix.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dradevio.quarorix.LabAccount;
import com.dradevio.quarorix.R;
import com.dradevio.quarorix.charts.ChartActivity;
import com.dradevio.quarorix.helpers.Preferences;
import com.dradevio.quarorix.settings.SettingsActivity;
import com.dradevio.quarorix.setup.SetupActivityOne;
import com.dradevio.quarorix.startup.SplashScreen;
import com.quarorix.liblabclient.User;
import com.quarorix.liblabclient.core.ServiceResolver.Environment;
import com.quarorix.liblabclient.domain.Attribute;
import com.quarorix.liblabclient.domain.DeviceInfoData;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import standin.DeviceStandIn;

/** Jobs B1-B4 and B6-B8: pages, gauges, disconnected panel, details, refresh, upgrade, buttons. */
public class MainScreenTest extends MainScreenStart {

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** index | PM VOC CO2 | humidity temperature, as the current page shows them */
    static String values(MainActivity main) {
        View g = gauges(main);
        return index(g) + " | " + text(g, R.id.textViewParticuleMatter) + " " + text(g, R.id.textViewVolatileCompounds)
                + " " + text(g, R.id.textViewCarbonDioxide) + " | " + text(g.findViewById(R.id.small_gauge_humidity), R.id.smallGaugeText)
                + " " + text(g.findViewById(R.id.small_gauge_temperature), R.id.smallGaugeText);
    }

    @Test
    public void b1OnePagePerDeviceNameWhileSwipingActiveRemembered() {
        MainActivity main = start();
        ViewPager pager = main.findViewById(R.id.main_view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        String first = uuid(main);
        View root = main.getWindow().getDecorView();
        touch(root, MotionEvent.ACTION_DOWN, 600, 900);
        for (int x = 560; x >= 100; x -= 60) {
            touch(root, MotionEvent.ACTION_MOVE, x, 900);
        }
        show(main, "b1_swipe");
        TextView overlay = page(main).getView().findViewById(R.id.quarorix_name_overlay);
        assertTrue(overlay.isShown());
        assertEquals(page(main).getDeviceInfoData().getName(), overlay.getText().toString());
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
    public void b2GaugesShowLastReadingThenLiveValuesDangerousFromFifty() {
        account();
        User client = User.Build(ann.email, ann.email, ann.password);
        client.SetEnvironment(Environment.PROD);
        List<Attribute> attributes = client.GetUserAttributes();
        attributes.add(new Attribute(ann.id, "temperature", "Fahrenheit", "Celsius"));
        client.SetUserAttributes(attributes);
        MainActivity main = follow(launch(SplashScreen.class, null));
        boolean isKitchen = uuid(main).equals(KITCHEN);
        show(main, "b2_last");
        assertEquals(isKitchen ? "30 | 12.0 250 800 | 45 % | 70.7 °F" : "70 | 40.0 600 1200 | 55 % 67.1 °F", values(main));
        assertEquals(!isKitchen, dangerous(main));

        long now = System.currentTimeMillis() / 1000;
        shown(this, main).upload(DeviceStandIn.reading(now, 30f, 23f, 48f, 950f, 420f, 50f));
        settle();
        settle();
        show(main, "b2_live_dangerous");
        assertEquals("50 | 30.0 420 950 | 48 % 73.4 °F", values(main));
        assertTrue(dangerous(main));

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
        kitchen.setOnline(false);
        bedroom.setOnline(false);
        MainActivity main = follow(launch(SplashScreen.class, null));
        View panel = gauges(main).findViewById(R.id.disconnection_error_panel);
        show(main, "b3_disconnected");
        assertTrue(panel.isShown());
        assertEquals(" | ... ... ... | ... ...", values(main));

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
        gauge.getLocationInWindow(at);
        View root = main.getWindow().getDecorView();
        show(main, "b4_before");
        // the centre: global index, with Live, Status and Tips
        touch(root, MotionEvent.ACTION_DOWN, at[0] + gauge.getWidth() / 2f, at[1] + gauge.getHeight() / 2f);
        settle();
        String texts = show(main, "b4_global");
        assertTrue(panel.isShown());
        assertTrue(texts, texts.contains("Live") && texts.contains("Status") && texts.contains("Tips"));
        touch(root, MotionEvent.ACTION_DOWN, at[0] + gauge.getWidth() / 2f, at[1] + gauge.getHeight() / 2f);
        settle();
        assertFalse(panel.isShown());
        // the left arc: particulate matter, its value in the centre; Back closes it
        touch(root, MotionEvent.ACTION_DOWN, at[0] + gauge.getWidth() * 0.08f, at[1] + gauge.getHeight() / 2f);
        settle();
        texts = show(main, "b4_pm");
        assertTrue(panel.isShown());
        assertTrue(texts, texts.contains("Status") && texts.contains("Tips") && !texts.contains("Live"));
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
        shadowOf(Looper.getMainLooper()).idle();
        shown(this, main).upload(DeviceStandIn.reading(System.currentTimeMillis() / 1000, 7f, 20f, 50f, 700f, 150f, 15f));
        int refreshes = DeviceStandIn.refreshes();
        View root = main.getWindow().getDecorView();
        touch(root, MotionEvent.ACTION_DOWN, 360, 300);
        for (int y = 340; y <= 900; y += 40) {
            touch(root, MotionEvent.ACTION_MOVE, 360, y);
        }
        touch(root, MotionEvent.ACTION_UP, 360, 900);
        // 0.5 s in frames: the header scrolls by posting to itself, which idle() would never end
        ShadowLooper ui = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 25; i++) {
            Thread.sleep(40);
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            for (int task = 0; task < 20 && !ui.isIdle(); task++) {
                ui.runOneTask();
            }
        }
        show(main, "b6_refreshed");
        assertEquals(refreshes + 1, DeviceStandIn.refreshes());
        assertTrue(values(main), values(main).startsWith("15 | 7.0 150 700 | 50 %"));
    }

    @Test
    public void b7UpgradeBannerWhileTheDeviceUpgrades() {
        account();
        kitchen.setUpgrading(true);
        bedroom.setUpgrading(true);
        MainActivity main = follow(launch(SplashScreen.class, null));
        View banner = gauges(main).findViewById(R.id.linearLayoutUpdate);
        show(main, "b7_upgrading");
        assertTrue(banner.isShown());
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
    public void b8ButtonsOpenChartsSettingsAndSupport() {
        MainActivity main = start();
        main.findViewById(R.id.charts_button).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ChartActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(uuid(main), ((DeviceInfoData) next.getSerializableExtra("DEVICE_INFO_DATA")).getUuid());
        main.findViewById(R.id.settings_button).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.chat_button).performClick();
        next = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, next.getAction());
        assertEquals("uuid : " + uuid(main), next.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void b8AccountWithoutDeviceAddDeviceOpensSetup() {
        LabAccount.create("bob@example.com", "secret34", true).storeLogin();
        MainActivity main = follow(launch(SplashScreen.class, null));
        show(main, "b8_no_device");
        main.findViewById(R.id.add_quarorix_button).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SetupActivityOne.class.getName(), next.getComponent().getClassName());
        assertEquals("SETUP_MODE_ADD_QUARORIX_CONNECTED", next.getStringExtra("SETUP_MODE"));
    }
}
