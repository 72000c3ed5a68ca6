/*
 * Reads the thresholds with one call on a device client and forwards the resulting list to the
 * listener unchanged. Non-auth failures go to onFailure, and only host-resolution errors are
 * rethrown afterwards.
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
 * Reads the notification thresholds of one Quarorix. The same uuid is used to build the client and
 * as the query argument.
 */
public class GetNestNotificationThresholdsRequest extends Request {

    private static final String TAG = GetNestNotificationThresholdsRequest.class.getSimpleName();

    private final String quarorixUuid;

    public GetNestNotificationThresholdsRequest(String quarorixUuid, RequestListener listener) {
        super(listener);
        this.quarorixUuid = quarorixUuid;
    }

    @Override
    public void execute() throws Exception {
        // Built outside the try, so a failure while building the client propagates without
        // notifying the listener.
        Device client = ClientFactory.buildLoggedDeviceClient(getCredentials(), quarorixUuid);

        try {
            // quarorixUuid appears both here and in the client builder, so the client and the
            // query always target the same Quarorix.
            List<NotificationThreshold> thresholds = client.getDeviceNotificationThresholds(quarorixUuid);
            // If onSuccess itself throws, the catch below also calls onFailure for the same
            // request.
            if (mListener != null) mListener.onSuccess(thresholds);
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
