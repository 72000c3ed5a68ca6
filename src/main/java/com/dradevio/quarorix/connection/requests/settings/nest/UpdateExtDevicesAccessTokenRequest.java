/*
 * Replaces the OAuth credential stored for the user's external devices of one vendor. It does this
 * by sending an ExternalAuthentication built from the username, vendor, the fixed type "oauth" and
 * the access token. The listener receives onSuccess or onFailure, and only UnauthorizedException
 * skips it.
 */
package com.dradevio.quarorix.connection.requests.settings.nest;

import android.util.Log;

import com.dradevio.quarorix.connection.ClientFactory;
import com.dradevio.quarorix.connection.Request;
import com.dradevio.quarorix.settings.externaldevices.model.AccessToken;
import com.quarorix.liblabclient.ExtDevice;
import com.quarorix.liblabclient.domain.extdev.ExternalAuthentication;
import com.quarorix.liblabclient.exception.UnauthorizedException;

public class UpdateExtDevicesAccessTokenRequest extends Request {

    private static final String TAG = UpdateExtDevicesAccessTokenRequest.class.getSimpleName();

    /**
     * Supplied by the caller, unlike AddNestThermostatRequest, which always sends "Nest".
     */
    private final String vendor;
    private final AccessToken accessToken;
    /**
     * Used only to build the client. It does not appear in the ExternalAuthentication that is
     * sent.
     */
    private final String uuid;

    public UpdateExtDevicesAccessTokenRequest(String uuid, AccessToken accessToken, String vendor, RequestListener listener) {
        super(listener);
        this.uuid = uuid;
        this.accessToken = accessToken;
        this.vendor = vendor;
    }

    @Override
    public void execute() throws Exception {
        ExtDevice client = ClientFactory.buildLoggedExtDeviceClient(getCredentials(), uuid);
        try {
            // The auth type "oauth" matches the value AddNestThermostatRequest sets when
            // registering a device. The final argument is passed as null.
            client.updateAuthentication(new ExternalAuthentication(getCredentials().getUserName(),
                    vendor, "oauth", accessToken.getAccessToken(), null));
            // Reached only if updateAuthentication returned without throwing.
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
