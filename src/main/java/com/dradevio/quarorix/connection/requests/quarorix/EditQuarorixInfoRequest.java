/*
 * Updates a device's info by first reading the current info from the server, copying in only the
 * caller's new name, filling in a missing timezone, and writing the result back. If the read fails
 * for a reason other than an unresolved host, onFailure is called but execution goes on with the
 * caller's own data. The listener can therefore receive onFailure followed by onSuccess, or two
 * onFailure calls.
 */
package com.dradevio.quarorix.connection.requests.quarorix;

import android.util.Log;

import com.dradevio.quarorix.connection.ClientFactory;
import com.dradevio.quarorix.connection.Request;
import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import java.util.TimeZone;

public class EditQuarorixInfoRequest extends Request {


    private DeviceInfoData deviceInfoData;
    private static final String TAG = EditQuarorixInfoRequest.class.getSimpleName();
    private final String uuid;

    public EditQuarorixInfoRequest(String uuid, DeviceInfoData deviceInfoData, RequestListener listener) {
        super(listener);
        this.deviceInfoData = deviceInfoData;
        this.uuid = uuid;
    }

    @Override
    public void execute() throws Exception {
        DeviceInfoData returnedDeviceInfoData = null;
        Device d = ClientFactory.buildLoggedDeviceClient(getCredentials(), uuid);
        try {
            returnedDeviceInfoData = d.GetInfo();
        } catch (UnauthorizedException e) {
            Log.e(TAG, "Unauthorized " + e.getMessage());
            throw e;
        } catch (Exception e) {
            Log.e(TAG, "Failed : " + e.getMessage());
            if (e.getMessage() != null && e.getMessage().contains("Unable to resolve host"))
                throw e;
            else {
                if (mListener != null) mListener.onFailure(e);
            }
        }

        // When the server copy exists, every field except the name comes from the server rather
        // than from the caller.
        if (returnedDeviceInfoData != null) {
            returnedDeviceInfoData.setName(deviceInfoData.getName());
            deviceInfoData = returnedDeviceInfoData;
        }
        // A null or empty timezone is replaced by the device's default zone ID, such as
        // "Europe/Paris".
        if (deviceInfoData.getTimezone() == null || deviceInfoData.getTimezone().isEmpty())
            deviceInfoData.setTimezone(TimeZone.getDefault().getID());
        try {
            d.SetInfo(deviceInfoData);
        } catch (Exception e) {
            Log.e(TAG, "EditQuarorixInfoRequest error : " + e.getMessage());
            if (mListener != null) mListener.onFailure(e);
            return;
        }

        if (mListener != null) mListener.onSuccess();
    }
}
