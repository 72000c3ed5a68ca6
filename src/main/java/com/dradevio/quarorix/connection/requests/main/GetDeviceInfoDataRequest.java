/*
 * Fetches a device's info record for one uuid with a logged-in device client and hands it to the
 * listener. Authorization failures are logged and rethrown without notifying the listener. Any
 * other failure is reported to the listener first, then rethrown only when its message contains
 * "Unable to resolve host", and otherwise just logged.
 */
package com.dradevio.quarorix.connection.requests.main;

import android.util.Log;

import com.dradevio.quarorix.connection.ClientFactory;
import com.dradevio.quarorix.connection.Request;
import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.exception.UnauthorizedException;

public class GetDeviceInfoDataRequest extends Request {
    private static final String TAG = GetDeviceInfoDataRequest.class.getSimpleName();
    private final String uuid;

    public GetDeviceInfoDataRequest(String uuid, RequestListener listener) {
        super(listener);
        this.uuid = uuid;
    }

    @Override
    public void execute() throws Exception {
        // The client is built outside the try, so an exception here reaches the caller directly
        // and the listener is not told.
        Device client = ClientFactory.buildLoggedDeviceClient(getCredentials(), uuid);
        try {
            DeviceInfoData deviceInfoData = client.GetInfo();
            if (mListener != null)
                mListener.onSuccess(deviceInfoData);
        } catch (UnauthorizedException e) {
            Log.e(TAG, "Unauthorized");
            throw e;
        } catch (Exception e) {
            if (mListener != null)
                mListener.onFailure(e);
            if (e.getMessage() != null && e.getMessage().contains("Unable to resolve host"))
                throw e;
            Log.e(TAG, "Failed : " + e.getMessage());
        }
    }
}
