/*
 * Fetches the external devices registered under the signed-in user's name and hands the list to
 * the listener. The Quarorix uuid only selects which client is built. The query itself is keyed on
 * the username.
 */
package com.dradevio.quarorix.connection.requests.settings.nest;

import android.util.Log;

import com.dradevio.quarorix.connection.ClientFactory;
import com.dradevio.quarorix.connection.Request;
import com.quarorix.liblabclient.ExtDevice;
import com.quarorix.liblabclient.domain.extdev.ExternalDeviceInfo;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import java.util.List;

public class GetExtNestDevicesRequest extends Request {

    private static final String TAG = GetExtNestDevicesRequest.class.getSimpleName();

    private final String quarorixUuid;

    public GetExtNestDevicesRequest(String quarorixUuid, RequestListener listener) {
        super(listener);
        this.quarorixUuid = quarorixUuid;
    }

    @Override
    public void execute() throws Exception {
        ExtDevice client = ClientFactory.buildLoggedExtDeviceClient(getCredentials(), quarorixUuid);
        // Must be initialised because it is assigned inside the try but read after it.
        List<ExternalDeviceInfo> extDeviceList = null;
        try {
            // The query argument is the username, not quarorixUuid.
            extDeviceList = client.getExternalDevices(getCredentials().getUserName());
        } catch (UnauthorizedException e) {
            Log.e(TAG, "Unauthorized");
            throw e;
        } catch (Exception e) {
            if (mListener != null) mListener.onFailure(e);
            // Other errors end the request here, after onFailure.
            if (e.getMessage() != null && e.getMessage().contains("Unable to resolve host")) throw e;
            else Log.e(TAG, "Failure : " + e.getMessage());
            // Without this return, control would fall through to onSuccess and the listener would
            // be told about both a failure and a success.
            return;
        }
        // Placed outside the try, so an exception thrown by onSuccess is not turned into an
        // onFailure call.
        if (mListener != null) mListener.onSuccess(extDeviceList);
    }
}
