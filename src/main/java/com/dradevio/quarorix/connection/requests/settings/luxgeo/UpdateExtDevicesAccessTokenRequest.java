/*
 * Sends a new access token to the external-device service as the authentication of the logged-in
 * user, through a client built for the given uuid. The ExternalAuthentication carries the user
 * name, vendor code LP, auth type oauth and the token, and null as its last argument. Success
 * calls onSuccess with no value. Errors follow the same unauthorized, onFailure and rethrow
 * handling as the other requests.
 */
package com.dradevio.quarorix.connection.requests.settings.luxgeo;

import android.util.Log;

import com.dradevio.quarorix.connection.ClientFactory;
import com.dradevio.quarorix.connection.Request;
import com.dradevio.quarorix.settings.externaldevices.model.AccessToken;
import com.quarorix.liblabclient.ExtDevice;
import com.quarorix.liblabclient.domain.extdev.ExternalAuthentication;
import com.quarorix.liblabclient.exception.UnauthorizedException;

public class UpdateExtDevicesAccessTokenRequest extends Request {
    private static final String TAG = UpdateExtDevicesAccessTokenRequest.class.getSimpleName();
    private final String uuid;
    private final AccessToken accessToken;

    public UpdateExtDevicesAccessTokenRequest(String uuid, AccessToken accessToken, RequestListener listener) {
        super(listener);
        this.uuid = uuid;
        this.accessToken = accessToken;
    }

    @Override
    public void execute() throws Exception {
        // Built before the try, so an error while building the client propagates with no listener
        // call.
        ExtDevice extDeviceClient = ClientFactory.buildLoggedExtDeviceClient(getCredentials(), uuid);
        try {
            // Vendor LP and auth type oauth match the values AddLuxGEOThermostatRequest uses when
            // it registers a thermostat.
            extDeviceClient.updateAuthentication(new ExternalAuthentication(getCredentials().getUserName(),
                    "LP",
                    "oauth",
                    accessToken.getAccessToken(),
                    null));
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
