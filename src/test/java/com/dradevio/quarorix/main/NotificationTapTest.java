/*
 * Drives a logged-in main screen through three notification taps, each relaunching MainActivity
 * with the intent that tap builds, and checks where each tap lands. After each tap it also checks
 * that the matching notification preference is left empty. A knock tap must select the other
 * device's page. A location tap must show LocationDialog, and the room picked there must be read
 * back from the lab through a separate client. A pollution tap must show the kitchen page and then
 * a chart that starts the tag editor on the event's span.
 */
package com.dradevio.quarorix.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dradevio.quarorix.charts.ChartActivity;
import com.dradevio.quarorix.charts.tags.EditTagsActivity;
import com.dradevio.quarorix.helpers.Preferences;
import com.dradevio.quarorix.settings.LocationDialog;
import com.dradevio.quarorix.startup.SplashScreen;
import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.core.ServiceResolver.Environment;
import com.quarorix.liblabclient.domain.LocationData;

import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job B9: tapping a push notification (location, pollution, knock) while logged in. */
public class NotificationTapTest extends MainScreenStart {

    /** The intent that a tapped notification starts (ReceivingService.createNotification). */
    static Intent tap(String extra, String payload) {
        // The extra key is built from the kind, so "TOC" gives
        // com.dradevio.quarorix.gcm.TOC_NOTIFICATION_EXTRA, and the payload is the JSON string the
        // notification carried.
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("com.dradevio.quarorix.gcm." + extra + "_NOTIFICATION_EXTRA", payload)
                .setAction("com.dradevio.quarorix.gcm.CONSUME_NOTIFICATION");
    }

    @Test
    public void b9LocationPollutionAndKnockNotifications() {
        account();
        // A second client with the same account, used later to read back the room stored on the
        // lab rather than what the app holds.
        Device kitchenClient = Device.Build(KITCHEN, ann.email, ann.password);
        kitchenClient.SetEnvironment(Environment.PROD);
        kitchenClient.SetLocation(new LocationData("kitchen"));
        MainActivity main = follow(launch(SplashScreen.class, null));
        // other is whichever of the two devices is not shown after start-up, so the knock check
        // can only pass if the page really changed.
        String other = uuid(main).equals(KITCHEN) ? BEDROOM : KITCHEN;

        // knock: that device's page
        main = launch(MainActivity.class, tap("TOC", "{\"username\":\"ann@example.com\",\"uuid\":\"" + other + "\"}"));
        show(main, "b9_knock");
        assertEquals(other, uuid(main));
        assertEquals("", Preferences.getPreference(main, Preferences.TOCTOC_NOTIFICATION));

        // location: the dialog; the room chosen is stored on the lab
        main = launch(MainActivity.class, tap("LOCATION", "{\"username\":\"ann@example.com\",\"uuid\":\"" + KITCHEN
                + "\",\"location\":\"unknown\"}"));
        // The latest dialog is cast to LocationDialog, so a different dialog fails here before any
        // click.
        LocationDialog dialog = (LocationDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        show(main, "b9_location");
        // Room choices are found by view tag; settle lets the update reach the lab before
        // kitchenClient reads it back.
        dialog.findViewById(android.R.id.content).findViewWithTag("bedroom").performClick();
        settle();
        assertEquals("bedroom", kitchenClient.GetLocation().getLocation());
        assertEquals("", Preferences.getPreference(main, Preferences.LOCATION_NOTIFICATION));

        // pollution: the chart, which opens the tag editor on the event's span
        long start = System.currentTimeMillis() / 1000 - 5400;
        // poleventflag is a JSON string nested inside the JSON payload, which is why its quotes
        // are escaped twice.
        main = launch(MainActivity.class, tap("POLLUTION", "{\"username\":\"ann@example.com\",\"uuid\":\"" + KITCHEN
                + "\",\"poleventflag\":\"{\\\"startTime\\\":" + start + ",\\\"endTime\\\":" + (start + 3600) + "}\"}"));
        assertEquals(KITCHEN, uuid(main));
        ChartActivity chart = follow(main);
        show(chart, "b9_pollution_chart");
        Intent editor = shadowOf(chart).getNextStartedActivity();
        assertEquals(EditTagsActivity.class.getName(), editor.getComponent().getClassName());
        // The start arrives in seconds and must come out as a Date in milliseconds, start * 1000;
        // the duration stays in seconds, 3600.
        assertEquals(new Date(start * 1000), editor.getSerializableExtra("TAG_START"));
        assertEquals(3600, editor.getIntExtra("TAG_DURATION", 0));
        assertEquals("", Preferences.getPreference(main, Preferences.POLLUTION_NOTIFICATION));
    }
}
