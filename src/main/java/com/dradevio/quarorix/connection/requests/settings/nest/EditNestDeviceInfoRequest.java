/*
 * Sends one DeviceInfoData object with a single SetInfo call. It reports the outcome to the
 * listener with TAG attached, so the callback can tell which request answered.
 */
package com.dradevio.quarorix.connection.requests.settings.nest;

import android.util.Log;

import com.dradevio.quarorix.connection.ClientFactory;
import com.dradevio.quarorix.connection.Request;
import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.exception.UnauthorizedException;

/**
 * Pushes device info for the Quarorix identified by uuid. The client is built from the JWT alone
 * rather than from the full credentials.
 */
public class EditNestDeviceInfoRequest extends Request {

    private static final String TAG = EditNestDeviceInfoRequest.class.getSimpleName();
    private final String uuid;
    private final DeviceInfoData deviceInfoData;

    public EditNestDeviceInfoRequest(String uuid, DeviceInfoData deviceInfoData, RequestListener listener) {
        super(listener);
        this.uuid = uuid;
        this.deviceInfoData = deviceInfoData;
    }

    @Override
    public void execute() throws Exception {
        // Built outside the try, so a failure while building the client escapes without any
        // listener callback.
        Device client = ClientFactory.buildLoggedDeviceClient(uuid, getCredentials().getJwt());
        try {
            client.SetInfo(deviceInfoData);
            // The listener receives back the same object that was sent, with the class name as a
            // second argument.
            if (mListener != null) mListener.onSuccess(deviceInfoData, TAG);
        } catch (UnauthorizedException e) {
            Log.e(TAG, "Unauthorized");
            throw e;
        } catch (Exception e) {
            // The listener is notified before the host-resolution check. A rethrown error
            // therefore reaches both the listener and the caller, while other errors are only
            // logged.
            if (mListener != null) mListener.onFailure(e, TAG);
            if (e.getMessage() != null && e.getMessage().contains("Unable to resolve host")) throw e;
            else Log.e(TAG, "Failure : " + e.getMessage());
        }
    }
}
