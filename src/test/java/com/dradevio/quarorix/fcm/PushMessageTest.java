/*
 * Checks that a data message handed to the app's messaging service is posted as a notification
 * whose tap carries the payload to the main screen. deliver builds the data map and passes it to
 * onMessageReceived on a newly created service. posted reads every notification held by the
 * shadowed NotificationManager, and tap reads the intent saved inside a notification's
 * PendingIntent. Notifications pile up across deliver calls within a test, and the second test
 * expects to find them in the order they were delivered.
 */
package com.dradevio.quarorix.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dradevio.quarorix.LabAccount;
import com.dradevio.quarorix.QuarorixStart;
import com.dradevio.quarorix.main.MainActivity;
import com.dradevio.quarorix.notification.ReceivingService;
import com.dradevio.quarorix.startup.SplashScreen;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** G1: a push message becomes a notification with its text; tapping it opens the main screen. */
public class PushMessageTest extends QuarorixStart {

    /**
     * A knock payload holds only username and uuid, and its tap intent puts it in the TOC extra;
     * the uuid matches the device that the first test registers.
     */
    static final String KNOCK = "{\"username\":\"knock@example.com\",\"uuid\":\"Q1\"}";

    /** Firebase's part: the app's messaging service gets the data message. */
    static void deliver(String message, String payload) {
        Map<String, String> data = new HashMap<>();
        // A null message leaves the key out of the map, unlike an empty string; the second test
        // delivers both and expects neither to post anything.
        if (message != null) {
            data.put("message", message);
        }
        data.put("payload", payload);
        // Each delivery goes to a newly built and created service instance rather than to one
        // reused across calls.
        Robolectric.buildService(QuarorixFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data));
    }

    static List<Notification> posted() {
        Context app = RuntimeEnvironment.getApplication();
        // Reads the Robolectric shadow of the application's NotificationManager, so it returns
        // every notification posted so far in the test, not only the last one.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    static Intent tap(Notification notification) {
        // Does not fire the PendingIntent: it returns the Intent that the shadow saved when the
        // PendingIntent was made, so no activity is started.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void messageBecomesNotificationThatOpensMain() throws Exception {
        // The stored log-in and the device registered under uuid Q1 let follow run the splash
        // through to its next screen, so the app is logged in before the message arrives.
        LabAccount account = LabAccount.create("knock@example.com", "secret1", true).storeLogin();
        account.device("Q1", "aa:bb:cc:dd:ee:01", "Kitchen");
        follow(launch(SplashScreen.class, null));

        deliver("Someone knocked on Kitchen", KNOCK);
        Notification notification = posted().get(0);
        assertEquals("Quarorix", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Someone knocked on Kitchen", notification.extras.getString(Notification.EXTRA_TEXT));

        // Unlike tap, send fires the PendingIntent, so the started activity appears on the
        // application shadow's queue and can be read next.
        notification.contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(ReceivingService.CONSUME_NOTIFICATION_ACTION, opened.getAction());
        assertEquals(KNOCK, opened.getStringExtra(ReceivingService.TOC_NOTIFICATION_EXTRA));
        // MainActivity is launched with the very intent the notification opened, and the result is
        // passed to show under this label.
        show(launch(MainActivity.class, opened), "push_notification_opened");
    }

    @Test
    public void payloadKindPicksTheExtraAndNoTextPostsNothing() {
        // The empty and null texts are sent before any real one, so a count of zero proves that
        // neither posted a notification.
        deliver("", KNOCK);
        deliver(null, KNOCK);
        assertEquals(0, posted().size());

        // The location payload carries a location key, empty here, and the pollution payload
        // carries a poleventflag key holding escaped JSON; each must go to its own extra and not
        // the TOC extra.
        String location = "{\"location\":\"\",\"username\":\"u@example.com\",\"uuid\":\"Q1\"}";
        String pollution = "{\"poleventflag\":\"{\\\"startTime\\\":1500000000}\",\"username\":\"u@example.com\",\"uuid\":\"Q1\"}";
        deliver("Where is it?", location);
        deliver("Pollution event", pollution);
        deliver("Knock", KNOCK);
        List<Notification> notifications = posted();
        // Three here confirms the earlier empty and null deliveries added nothing; indexes 0, 1
        // and 2 follow the delivery order of location, pollution and knock.
        assertEquals(3, notifications.size());
        Intent locationTap = tap(notifications.get(0));
        assertEquals(location, locationTap.getStringExtra(ReceivingService.LOCATION_NOTIFICATION_EXTRA));
        assertFalse(locationTap.hasExtra(ReceivingService.TOC_NOTIFICATION_EXTRA));
        Intent pollutionTap = tap(notifications.get(1));
        assertEquals(pollution, pollutionTap.getStringExtra(ReceivingService.POLLUTION_NOTIFICATION_EXTRA));
        assertFalse(pollutionTap.hasExtra(ReceivingService.TOC_NOTIFICATION_EXTRA));
        assertEquals(KNOCK, tap(notifications.get(2)).getStringExtra(ReceivingService.TOC_NOTIFICATION_EXTRA));
    }
}
