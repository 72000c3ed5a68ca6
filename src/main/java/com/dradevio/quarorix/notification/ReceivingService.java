/*
 * Turns a push message Bundle into a system notification that opens MainActivity.
 * createNotification reads the message text and optional JSON payload, classifies the payload by
 * its keys, and attaches it as a string extra named for its kind. postNotification then builds the
 * PendingIntent, sets up the notification channel on Android O and later, and posts with an id
 * from a shared counter. The intent carries CONSUME_NOTIFICATION_ACTION and at most one of the
 * three payload extras.
 */
package com.dradevio.quarorix.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dradevio.quarorix.R;
import com.dradevio.quarorix.main.MainActivity;

public class ReceivingService {
    public static final String TOC_NOTIFICATION_EXTRA = "com.dradevio.quarorix.gcm.TOC_NOTIFICATION_EXTRA";
    public static final String POLLUTION_NOTIFICATION_EXTRA = "com.dradevio.quarorix.gcm.POLLUTION_NOTIFICATION_EXTRA";
    public static final String LOCATION_NOTIFICATION_EXTRA = "com.dradevio.quarorix.gcm.LOCATION_NOTIFICATION_EXTRA";
    public static final String NOTIFICATION_MESSAGE_EXTRA = "message";
    public static final String CONSUME_NOTIFICATION_ACTION = "com.dradevio.quarorix.gcm.CONSUME_NOTIFICATION";
    private static final String TAG = "ReceivingService";

    /**
     * Shared by all posts in the process, so successive notifications get distinct ids and do not
     * replace each other until the counter wraps.
     */
    private static Integer nextNotificationId = 0;

    public static void createNotification(Bundle data, Context context) {
        Log.i(TAG, "createNotification: " + data);
        for (String key : data.keySet()) {
            Log.i(TAG, "createNotification - " + key + " => " + data.get(key));
        }

        try {
            String title = data.getString(NOTIFICATION_MESSAGE_EXTRA);
            Log.i(TAG, "createNotification -> parse message " + title);

            // A null or empty message produces no notification at all, even when a payload is
            // present.
            if (title == null || title.isEmpty()) return;

            Intent intent = new Intent(context, MainActivity.class);
            String jsonPayload = data.getString("payload");

            if (jsonPayload != null) {
                try {
                    // Order matters: TocToc needs only uuid, which the other two also require, so
                    // it is tested last. A payload with location, poleventflag, username and uuid
                    // is filed as a location notification.
                    if (LocationNotification.isJsonInstance(jsonPayload)) {
                        intent.putExtra(LOCATION_NOTIFICATION_EXTRA, jsonPayload);
                    } else if (PollutionNotification.isJsonInstance(jsonPayload)) {
                        intent.putExtra(POLLUTION_NOTIFICATION_EXTRA, jsonPayload);
                    } else if (TocTocNotification.isJsonInstance(jsonPayload)) {
                        intent.putExtra(TOC_NOTIFICATION_EXTRA, jsonPayload);
                    } else {
                        // An unrecognised payload is only logged, and the notification is still
                        // posted without a payload extra.
                        Log.d("QuarorixFirebase", "Unrecognized payload in JSON " + jsonPayload);
                    }
                } catch (NullPointerException e) {
                    StackTraceElement[] stackTraceElementMessage = e.getStackTrace();
                    String message = "";
                    for (StackTraceElement stackTraceElement : stackTraceElementMessage) {
                        message += stackTraceElement.toString() + "\n";
                    }
                    Log.w("QuarorixFirebase", "Missing information in notification payload: " + e.getMessage() + "\n" + message);
                }
            } else {
                Log.d(TAG, "jsonPayload is null");
            }
            intent.setAction(CONSUME_NOTIFICATION_ACTION);

            postNotification(intent, context, title);
        } catch (NullPointerException e) {
            Log.w(TAG, "NullPointerException during createNotification : " + e);
            e.printStackTrace();
        }
    }

    /**
     * @param intent - the intent to post once tapped
     * @param title  the text of the notification
     */
    public static void postNotification(Intent intent, Context context, String title) {
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // PendingIntent matching ignores extras but compares data. Putting the intent's own URI,
        // extras included, into data keeps each notification's PendingIntent distinct despite
        // request code 0 and no flags. Without it, a tap could deliver an earlier notification's
        // payload.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        final PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                0
        );
        Notification notification;
        String CHANNEL_ID = "default";
        // Once a channel exists on a device, later changes here to its importance, lights or
        // vibration do not affect it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, importance);
            mChannel.setDescription("Quarorix notifications");
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager.createNotificationChannel(mChannel);
        }

        // Lollipop and later get the transparent icon with an accent color, while older versions
        // use the regular launcher icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_launcher_trans)
                    .setColor(0xFFFF6600)
                    .setContentTitle("Quarorix")
                    .setContentIntent(pendingIntent)
                    .setContentText(title)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(title))
                    .setAutoCancel(true)
                    .build();
        } else {
            notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle("Quarorix")
                    .setContentIntent(pendingIntent)
                    .setContentText(title)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(title))
                    .setAutoCancel(true)
                    .build();
        }

        Log.d(TAG, "notify message " + nextNotificationId);
        try {
            // Any exception from notify is logged and swallowed, and the counter still advances
            // below.
            notificationManager.notify(nextNotificationId, notification);
        } catch (Exception e) {
            Log.d(TAG, "Null pointer during notify");
        }

        // Checking for MAX_VALUE before incrementing keeps the id from overflowing to a negative
        // value.
        if (nextNotificationId == Integer.MAX_VALUE) {
            nextNotificationId = 0;
        } else {
            nextNotificationId++;
        }
    }

}
