package com.dradevio.quarorix.connection.requests.settings.luxgeo;

import android.util.Log;

import com.dradevio.quarorix.connection.ClientFactory;
import com.dradevio.quarorix.connection.Request;
import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.domain.NotificationThreshold;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import java.util.List;

/**
 * Reads the notification thresholds stored for one Quarorix device.
 */
public class GetLuxGeoNotificationThresholdsRequest extends Request {
    private static final String TAG = GetLuxGeoNotificationThresholdsRequest.class.getSimpleName();
    private final String quarorixUuid;

    public GetLuxGeoNotificationThresholdsRequest(String quarorixUuid, RequestListener listener) {
        super(listener);
        this.quarorixUuid = quarorixUuid;
    }

    @Override
    public void execute() throws Exception {
        // Built from the full credentials, unlike the JWT-based overload used by the attribute and
        // info requests.
        Device deviceClient = ClientFactory.buildLoggedDeviceClient(getCredentials(), quarorixUuid);
        try {
            // The same uuid selects the client and the device whose thresholds are read.
            List<NotificationThreshold> thresholdList = deviceClient.getDeviceNotificationThresholds(quarorixUuid);
            if (mListener != null) {
                mListener.onSuccess(thresholdList);
            }
        } catch (UnauthorizedException uae) {
            Log.e(TAG, "Unauthorized");
            throw uae;
        } catch (Exception e) {
            if (mListener != null) {
                mListener.onFailure(e);
            }
            // Only host-resolution failures propagate. Other errors stop after onFailure and a log
            // entry.
            if (e.getMessage() != null && e.getMessage().contains("Unable to resolve host")) {
                throw e;
            }
            Log.e(TAG, "Failure : " + e.getMessage());
        }
    }
}
