/*
 * Logs the refreshed Firebase token, read again from FirebaseInstanceId, each time the token
 * changes.
 */
package com.dradevio.quarorix.fcm

import android.util.Log

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService

class QuarorixFirebaseInstanceIdService : FirebaseInstanceIdService() {

    override fun onTokenRefresh() {
        super.onTokenRefresh()
        Log.d("Firebase", "token: " + FirebaseInstanceId.getInstance().token)
    }
}
