/*
 * Reads a device's geolocation by uuid and delivers it to the listener. Unlike most sibling
 * requests, the failure message is logged before the listener is notified. Every non-authorization
 * failure is therefore logged, including the host-resolution failures that are rethrown
 * afterwards. UnauthorizedException skips the listener and is rethrown.
 */
package com.dradevio.quarorix.connection.requests.main;

import android.util.Log;

import com.dradevio.quarorix.connection.ClientFactory;
import com.dradevio.quarorix.connection.Request;
import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.domain.GeoLocation;
import com.quarorix.liblabclient.exception.UnauthorizedException;

public class GetGeoLocationRequest extends Request {
    private static final String TAG = GetGeoLocationRequest.class.getSimpleName();
    private final String uuid;

    public GetGeoLocationRequest(String uuid, RequestListener listener) {
        super(listener);
        this.uuid = uuid;
    }

    @Override
    public void execute() throws Exception {
        // Built before the try, so a failure here propagates unlogged and without calling the
        // listener.
        Device client = ClientFactory.buildLoggedDeviceClient(uuid, getCredentials().getJwt());
        try {
            GeoLocation geoLocation = client.GetGeoLocation();
            if (mListener != null) {
                mListener.onSuccess(geoLocation);
            }
        } catch (UnauthorizedException e) {
            Log.e(TAG, "Unauthorized");
            throw e;
        } catch (Exception e) {
            Log.e(TAG, "Failed : " + e.getMessage());
            if (mListener != null) {
                mListener.onFailure(e);
            }
            if (e.getMessage() != null && e.getMessage().contains("Unable to resolve host")){
                throw e;
            }
        }
    }
}
