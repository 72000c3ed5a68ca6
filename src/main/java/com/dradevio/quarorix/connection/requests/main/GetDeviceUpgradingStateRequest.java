/*
 * Asks a device, by uuid, whether it is upgrading and passes the Boolean to the listener's success
 * callback. UnauthorizedException is logged and rethrown. Other exceptions go to onFailure and are
 * rethrown only for an "Unable to resolve host" message; otherwise they are logged.
 */
package com.dradevio.quarorix.connection.requests.main;

import android.util.Log;

import com.dradevio.quarorix.connection.ClientFactory;
import com.dradevio.quarorix.connection.Request;
import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.exception.UnauthorizedException;

public class GetDeviceUpgradingStateRequest extends Request {
    private static final String TAG = GetDeviceUpgradingStateRequest.class.getSimpleName();
    private final String uuid;

    public GetDeviceUpgradingStateRequest(String uuid, RequestListener listener) {
        super(listener);
        this.uuid = uuid;
    }

    @Override
    public void execute() throws Exception {
        Device client = ClientFactory.buildLoggedDeviceClient(getCredentials(), uuid);
        try {
            // The boxed Boolean is passed on as is, so the listener receives whatever the client
            // returned, including null.
            Boolean upgradingState = client.isUpgrading();
            if (mListener != null)
                mListener.onSuccess(upgradingState);
        } catch (UnauthorizedException e) {
            Log.e(TAG, "Unauthorized");
            throw e;
        } catch (Exception e) {
            if (mListener != null) {
                mListener.onFailure(e);
            }
            if (e.getMessage() != null && e.getMessage().contains("Unable to resolve host"))
                throw e;
            Log.e(TAG, "Failed : " + e.getMessage());
        }
    }
}
