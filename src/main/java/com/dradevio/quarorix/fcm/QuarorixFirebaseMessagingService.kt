/*
 * Handles Firebase Cloud Messaging callbacks. Each non-null incoming message has its data map
 * copied into a Bundle, which is handed to ReceivingService.createNotification with the
 * application context. The sent, deleted and error callbacks only log. The companion holds a
 * shared Random that supplies notification ids.
 */
package com.dradevio.quarorix.fcm

import android.os.Bundle
import android.util.Log

import com.dradevio.quarorix.notification.ReceivingService
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.util.Random

class QuarorixFirebaseMessagingService : FirebaseMessagingService() {
    companion object {
        /**
         * Every read of nextNotificationId draws from this one generator, so ids can be negative
         * and can repeat.
         */
        var random = Random()
        // reading always yields a fresh random id; the stored value is never read back
        var nextNotificationId: Int = 0
            get() = random.nextInt()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        super.onMessageReceived(remoteMessage)
        Log.d("QuarorixFirebase", "message received " + remoteMessage)

        // The notification payload is only logged, and only the data map reaches ReceivingService.
        if (remoteMessage?.notification != null) {
            Log.d("QuarorixFirebase", "notif have payload " + remoteMessage.notification!!)
        }
        if (remoteMessage != null) {
            val extras = Bundle()
            // Every data entry becomes a string extra. An empty map still produces an empty
            // Bundle, which is passed on.
            for ((key, value) in remoteMessage.data) {
                Log.d("QuarorixFirebase", "create extras $key => $value")
                extras.putString(key, value)
            }
            Log.d("QuarorixFirebase", "createNotification()")
            ReceivingService.createNotification(extras, applicationContext)
        }
    }

    override fun onMessageSent(msgId: String?) {
        super.onMessageSent(msgId)
        Log.d("QuarorixFirebase", "on message sent")
    }

    override fun onDeletedMessages() {
        super.onDeletedMessages()
        Log.d("QuarorixFirebase", "on deleted message")
    }

    override fun onSendError(msgId: String?, exception: Exception?) {
        super.onSendError(msgId, exception)
        Log.d("QuarorixFirebase", "on send error")
    }
}
