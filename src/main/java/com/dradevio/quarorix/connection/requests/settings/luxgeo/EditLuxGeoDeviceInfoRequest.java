/*
 * Sends new info for one Quarorix device through a device client built from the stored JWT, and on
 * success hands the same object back to the listener. Both listener calls also pass the class TAG,
 * which lets the listener tell this request's answers apart from those of other requests.
 */
package com.dradevio.quarorix.connection.requests.settings.luxgeo;

import android.util.Log;

import com.dradevio.quarorix.connection.ClientFactory;
import com.dradevio.quarorix.connection.Request;
import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.exception.UnauthorizedException;

public class EditLuxGeoDeviceInfoRequest extends Request {
    private static final String TAG = EditLuxGeoDeviceInfoRequest.class.getSimpleName();
    private final String uuid;
    private final DeviceInfoData deviceInfoData;

    public EditLuxGeoDeviceInfoRequest(String uuid, DeviceInfoData deviceInfoData, RequestListener listener) {
        super(listener);
        this.uuid = uuid;
        this.deviceInfoData = deviceInfoData;
    }

    @Override
    public void execute() throws Exception {
        // Built outside the try, so an exception while building the client reaches the caller with
        // no listener call.
        Device deviceClient = ClientFactory.buildLoggedDeviceClient(uuid, getCredentials().getJwt());
        try {
            deviceClient.SetInfo(deviceInfoData);
            if (mListener != null) {
                // The listener gets the object that was sent, not a value read back from the
                // device.
                mListener.onSuccess(deviceInfoData, TAG);
            }
        } catch (UnauthorizedException uae) {
            Log.e(TAG, "Unauthorized");
            throw uae;
        } catch (Exception e) {
            if (mListener != null) {
                mListener.onFailure(e, TAG);
            }
            if (e.getMessage() != null && e.getMessage().contains("Unable to resolve host")) {
                throw e;
            }
            Log.e(TAG, "Failure : " + e.getMessage());
        }
    }
}
