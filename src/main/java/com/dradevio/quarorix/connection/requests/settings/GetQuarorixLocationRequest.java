/*
 * Reads a device's location data by uuid with a device client built from the stored token and
 * passes it to the listener. UnauthorizedException is logged and rethrown. Other failures reach
 * onFailure, are rethrown if their message contains "Unable to resolve host", and are otherwise
 * logged.
 */
package com.dradevio.quarorix.connection.requests.settings;

import android.util.Log;

import com.dradevio.quarorix.connection.ClientFactory;
import com.dradevio.quarorix.connection.Request;
import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.domain.LocationData;
import com.quarorix.liblabclient.exception.UnauthorizedException;

public class GetQuarorixLocationRequest extends Request {
    private static final String TAG = GetQuarorixLocationRequest.class.getSimpleName();
    private final String uuid;

    public GetQuarorixLocationRequest(String uuid, RequestListener listener) {
        super(listener);
        this.uuid = uuid;
    }

    @Override
    public void execute() throws Exception {
        // Built outside the try, so an exception while building the client bypasses both the
        // listener and the log.
        Device client = ClientFactory.buildLoggedDeviceClient(uuid, getCredentials().getJwt());
        try {
            LocationData locationData = client.GetLocation();
            if (mListener != null)
                mListener.onSuccess(locationData);
        } catch (UnauthorizedException e) {
            Log.e(TAG, "Unauthorized");
            throw e;
        } catch (Exception e) {
            if (mListener != null)
                mListener.onFailure(e);
            if (e.getMessage() != null && e.getMessage().contains("Unable to resolve host"))
                throw e;
            Log.e(TAG, "Failure : " + e.getMessage());
        }
    }
}
