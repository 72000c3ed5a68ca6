/*
 * Clears the session held by the RequestService context and then unregisters this device's
 * Firebase token from the server through a logged-in client. It reports to the listener unless the
 * error is rethrown.
 */
package com.dradevio.quarorix.fcm

import android.content.Context
import android.util.Log

import com.dradevio.quarorix.connection.ClientFactory
import com.dradevio.quarorix.connection.Request
import com.dradevio.quarorix.connection.RequestService
import com.quarorix.liblabclient.domain.DeviceToken
import com.quarorix.liblabclient.exception.UnauthorizedException
import com.google.firebase.iid.FirebaseInstanceId

class RemovePushDeviceRequest(private val context: Context, listener: Request.RequestListener?) : Request(listener) {

    override fun execute() {
        try {
            // The client is built from the credentials before the session is cleared. The context
            // must be a RequestService, or the cast fails and the generic catch below handles it.
            val client = ClientFactory.buildLoggedUserClient(credentials.userName, credentials.jwt)
            (context as RequestService).clearSession()

            val token = FirebaseInstanceId.getInstance().token
            Log.i(TAG, "ABOUT TO REMOVE FCM DEVICE $token")
            // A null or empty token skips the server call but still ends in onSuccess.
            if (token != null && token.isNotEmpty()) {
                val deviceToken = object : DeviceToken() {
                    init {
                        setAndroid(token)
                    }
                }

                client.RemovePushDevice(deviceToken)
            }
        } catch (e: UnauthorizedException) {
            Log.e(TAG, "Unauthorized")
            throw e
        } catch (e: Exception) {
            Log.i(TAG, "Exception " + e.message)
            // Host-resolution failures are rethrown to the caller, and other failures that have a
            // message go to onFailure.
            if (e.message != null) {
                if (e.message.toString().contains("Unable to resolve host")) {
                    throw e
                }
                mListener?.onFailure(e)
                return
            }
        }

        mListener?.onSuccess()
    }

    companion object {
        private val TAG = "RemovePushDeviceRequest"
    }
}
