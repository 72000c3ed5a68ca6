/*
 * Shared setup for the main-screen tests. account() creates a lab account with two devices, each
 * holding one reading from 60 seconds ago, and stores the log-in so the splash signs in by itself.
 * start() runs account() and follows the splash to MainActivity. mainScreen() instead builds
 * MainActivity from the splash's started intent under an ActivityController, so a test can pause
 * or re-create it, and it needs account() to run first. The static helpers read the pager's
 * current page, its uuid, its gauges and the dangerous flag of the main layout, and dispatch raw
 * touch events.
 */
package com.dradevio.quarorix.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.dradevio.quarorix.LabAccount;
import com.dradevio.quarorix.QuarorixStart;
import com.dradevio.quarorix.R;
import com.dradevio.quarorix.startup.SplashScreen;
import com.dradevio.quarorix.view.RelativeLayoutDangerous;
import com.robinhood.ticker.TickerView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.DeviceStandIn;

/**
 * The main screen as a user reaches it: Ann's account with two devices that uploaded a reading
 * (kitchen index 30, bedroom 70), logged in by the splash from a past log-in.
 */
abstract class MainScreenStart extends QuarorixStart {

    static final String KITCHEN = "3f1c0a7e-kitchen", BEDROOM = "9b42d6c1-bedroom";
    LabAccount ann;
    /**
     * Set by account(); shown() maps the current page's uuid back to one of these, so a test can
     * upload to whichever device is on screen.
     */
    DeviceStandIn kitchen, bedroom;

    void account() {
        ann = LabAccount.create("ann@example.com", "secret12", true);
        // Reading times are in seconds since the epoch; now - 60 gives each device a last reading
        // from one minute ago.
        long now = System.currentTimeMillis() / 1000;
        kitchen = ann.device(KITCHEN, "AABBCCDDEE01", "Kitchen");
        // Argument order, as traced through MainScreenTest.values: time, PM 12, temperature 21.5
        // °C, humidity 45 %, CO2 800, VOC 250, then the global index 30 shown at the gauge centre.
        kitchen.upload(DeviceStandIn.reading(now - 60, 12f, 21.5f, 45f, 800f, 250f, 30f));
        bedroom = ann.device(BEDROOM, "AABBCCDDEE02", "Bedroom");
        bedroom.upload(DeviceStandIn.reading(now - 60, 40f, 19.5f, 55f, 1200f, 600f, 70f));
        ann.storeLogin();
    }

    MainActivity start() {
        account();
        return follow(launch(SplashScreen.class, null));
    }

    /** The main screen that the splash opens (after account()), kept to pause, resume or re-create it. */
    static ActivityController<MainActivity> mainScreen() {
        Activity splash = launch(SplashScreen.class, null);
        Intent next;
        // Skips started intents that have no component, such as implicit ones, until it reaches
        // the explicit intent for the next screen or the queue runs out.
        do {
            next = shadowOf(splash).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        // setup() runs create, start, post-create, resume and visible in turn, and settle then
        // lets the screen's first loads finish before the controller is returned.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, next).setup();
        settle();
        return screen;
    }

    static QuarorixFragment page(MainActivity main) {
        // Asks the adapter for its current fragment, so the result follows the pager after a
        // swipe; the cast requires the pager's adapter to be a FoobotsPagerAdapter.
        return ((FoobotsPagerAdapter) ((ViewPager) main.findViewById(R.id.main_view_pager)).getAdapter()).getCurrentFragment();
    }

    static String uuid(MainActivity main) {
        return page(main).getDeviceInfoData().getUuid();
    }

    static DeviceStandIn shown(MainScreenStart t, MainActivity main) {
        // Any uuid other than KITCHEN maps to the bedroom device.
        return uuid(main).equals(KITCHEN) ? t.kitchen : t.bedroom;
    }

    static View gauges(MainActivity main) {
        return page(main).getGaugesFragment().getView();
    }

    /** The centre of the rounded gauge (global index, or the selected sensor's value). */
    static String index(View gauges) {
        return ((TickerView) gauges.findViewById(R.id.tickerView)).getText();
    }

    static boolean dangerous(MainActivity main) {
        return ((RelativeLayoutDangerous) main.findViewById(R.id.main_relative_layout)).isDangerous();
    }

    static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Each event uses the current uptime as both its down time and its event time, with
        // metaState 0; x and y are relative to the view that receives the dispatch.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }
}
