package com.dradevio.quarorix.connection.requests.settings.luxgeo;

import android.util.Log;

import com.dradevio.quarorix.connection.ClientFactory;
import com.dradevio.quarorix.connection.Request;
import com.quarorix.liblabclient.ExtDevice;
import com.quarorix.liblabclient.domain.extdev.ExternalDeviceInfo;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import java.util.List;

/**
 * Lists the external devices registered under the logged-in user name. The Quarorix uuid is used
 * only to build the client.
 */
public class GetExtLuxGeoDevicesRequest extends Request {
    private static final String TAG = GetExtLuxGeoDevicesRequest.class.getSimpleName();
    private final String quarorixUuid;

    public GetExtLuxGeoDevicesRequest(String quarorixUuid, RequestListener listener) {
        super(listener);
        this.quarorixUuid = quarorixUuid;
    }

    @Override
    public void execute() throws Exception {
        ExtDevice extDeviceClient = ClientFactory.buildLoggedExtDeviceClient(getCredentials(), quarorixUuid);
        // Stays null unless the fetch returns. The success call below runs only when it returned.
        List<ExternalDeviceInfo> devices = null;
        try {
            devices = extDeviceClient.getExternalDevices(getCredentials().getUserName());
        } catch (UnauthorizedException uae) {
            Log.e(TAG, "Unauthorized");
            throw uae;
        } catch (Exception e) {
            if (mListener != null) {
                mListener.onFailure(e);
            }
            // Host-resolution failures propagate to the caller. UnauthorizedException is rethrown
            // above without a listener call.
            if (e.getMessage() != null && e.getMessage().contains("Unable to resolve host")) {
                throw e;
            }
            Log.e(TAG, "Failure : " + e.getMessage());
            return;
        }
        if (mListener != null) {
            mListener.onSuccess(devices);
        }
    }
}
