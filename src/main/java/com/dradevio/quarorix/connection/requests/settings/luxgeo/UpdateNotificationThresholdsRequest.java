/*
 * Builds a device client from the stored credentials and the device uuid, then sends the threshold
 * list for that device. Once the call returns, it calls onSuccess with no value. An
 * UnauthorizedException propagates with no listener call. Other errors reach onFailure, and one
 * whose message contains "Unable to resolve host" is rethrown as well.
 */
package com.dradevio.quarorix.connection.requests.settings.luxgeo;

import android.util.Log;

import com.dradevio.quarorix.connection.ClientFactory;
import com.dradevio.quarorix.connection.Request;
import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.domain.NotificationThreshold;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import java.util.List;

/**
 * Writes the whole threshold list for one Quarorix device in a single call.
 */
public class UpdateNotificationThresholdsRequest extends Request {
    private static final String TAG = UpdateNotificationThresholdsRequest.class.getSimpleName();
    private final String quarorixUuid;
    private final List<NotificationThreshold> thresholdList;

    public UpdateNotificationThresholdsRequest(String quarorixUuid, List<NotificationThreshold> thresholdList, RequestListener listener) {
        super(listener);
        this.quarorixUuid = quarorixUuid;
        // The list is kept by reference, so any changes the caller makes before execute runs are
        // what get sent.
        this.thresholdList = thresholdList;
    }

    @Override
    public void execute() throws Exception {
        // Built outside the try, so an error while building the client reaches the caller without
        // onFailure.
        Device deviceClient = ClientFactory.buildLoggedDeviceClient(getCredentials(), quarorixUuid);
        try {
            deviceClient.setDeviceNotificationThresholds(quarorixUuid, thresholdList);
            if (mListener != null) {
                mListener.onSuccess();
            }
        } catch (UnauthorizedException uae) {
            Log.e(TAG, "Unauthorized");
            throw uae;
        } catch (Exception e) {
            if (mListener != null) {
                mListener.onFailure(e);
            }
            if (e.getMessage() != null && e.getMessage().contains("Unable to resolve host")) {
                throw e;
            }
            Log.e(TAG, "Failure : " + e.getMessage());
        }
    }
}
