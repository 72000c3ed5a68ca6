/*
 * Registers this device's current Firebase token with the server through a logged-in client, with
 * the device id set to Utils.SHA1 of the IMEI, then reports the result to the listener.
 */
package com.dradevio.quarorix.fcm

import com.dradevio.quarorix.connection.ClientFactory
import com.dradevio.quarorix.connection.Request
import com.dradevio.quarorix.helpers.Utils
import com.quarorix.liblabclient.domain.DeviceToken
import com.google.firebase.iid.FirebaseInstanceId

class AddFirebaseDeviceRequest(val imei: String, listener: Request.RequestListener?) : Request(listener) {
    override fun execute() {
        try {
            val client = ClientFactory.buildLoggedUserClient(credentials)

            val device = DeviceToken()
            val token = FirebaseInstanceId.getInstance().token
            // A missing token is turned into an exception so that it ends in onFailure below.
            if (token == null){
                throw NullPointerException("Token is null")
            }
            device.setAndroid(token)
            device.setDeviceId(Utils.SHA1(imei))

            client.AddPushDevice(device)
        } catch (e: Exception) {
            // Host-resolution errors are rethrown to the caller instead, so the listener gets
            // neither onFailure nor onSuccess in that case.
            if (e.message != null && e.message!!.contains("Unable to resolve host")) {
                throw e
            }
            mListener?.onFailure(e)
            return
        }

        mListener?.onSuccess()
    }
}
