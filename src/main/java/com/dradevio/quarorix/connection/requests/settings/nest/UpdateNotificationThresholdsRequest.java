/*
 * Sends a full threshold list for one Quarorix in a single call on a device client, using the same
 * uuid for the client and the target. The outcome goes to the listener, and host-resolution
 * failures are also rethrown afterwards.
 */
package com.dradevio.quarorix.connection.requests.settings.nest;

import android.util.Log;

import com.dradevio.quarorix.connection.ClientFactory;
import com.dradevio.quarorix.connection.Request;
import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.domain.NotificationThreshold;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import java.util.List;

/**
 * Overwrites the notification thresholds of one Quarorix with the given list.
 */
public class UpdateNotificationThresholdsRequest extends Request {

    private static final String TAG = UpdateNotificationThresholdsRequest.class.getSimpleName();

    private final String quarorixUuid;
    /**
     * Held by reference, so edits made to the list before execute runs are what gets sent.
     */
    private final List<NotificationThreshold> thresholdList;

    public UpdateNotificationThresholdsRequest(String quarorixUuid, List<NotificationThreshold> thresholdList, RequestListener listener) {
        super(listener);
        this.quarorixUuid = quarorixUuid;
        this.thresholdList = thresholdList;
    }

    @Override
    public void execute() throws Exception {
        // Built outside the try, so a failure while building the client propagates without any
        // listener callback.
        Device client = ClientFactory.buildLoggedDeviceClient(getCredentials(), quarorixUuid);

        try {
            // The uuid passed here matches the one the client was built with. Both come from
            // quarorixUuid.
            client.setDeviceNotificationThresholds(quarorixUuid, thresholdList);
            // Called only after the set call returned. No data is passed back, unlike the get
            // request, which returns the list.
            if (mListener != null) mListener.onSuccess();
        } catch (UnauthorizedException e) {
            Log.e(TAG, "Unauthorized");
            throw e;
        } catch (Exception e) {
            if (mListener != null) mListener.onFailure(e);
            if (e.getMessage() != null && e.getMessage().contains("Unable to resolve host")) throw e;
            else Log.e(TAG, "Failure : " + e.getMessage());
        }
    }
}
