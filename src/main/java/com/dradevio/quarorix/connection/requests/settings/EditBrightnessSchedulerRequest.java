/*
 * Sends a brightness schedule to one device and echoes the same object back to the listener
 * together with TAG, so a listener serving several requests can tell which one finished.
 * UnauthorizedException is logged and rethrown. Other failures reach onFailure with TAG, are
 * rethrown when the message contains "Unable to resolve host", and are logged otherwise.
 */
package com.dradevio.quarorix.connection.requests.settings;

import android.util.Log;

import com.dradevio.quarorix.connection.ClientFactory;
import com.dradevio.quarorix.connection.Request;
import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.domain.BrightnessSchedulerData;
import com.quarorix.liblabclient.exception.UnauthorizedException;

public class EditBrightnessSchedulerRequest extends Request {
    private static final String TAG = EditBrightnessSchedulerRequest.class.getSimpleName();
    private final String uuid;
    private final BrightnessSchedulerData brightnessSchedulerData;

    public EditBrightnessSchedulerRequest(String uuid,
                                          BrightnessSchedulerData brightnessSchedulerData,
                                          RequestListener listener) {
        super(listener);
        this.uuid = uuid;
        this.brightnessSchedulerData = brightnessSchedulerData;
    }

    @Override
    public void execute() throws Exception {
        Device client = ClientFactory.buildLoggedDeviceClient(uuid, getCredentials().getJwt());
        try {
            client.SetBrightnessScheduler(brightnessSchedulerData);
            // Success is reported with the object that was sent, not with anything returned by the
            // client.
            if (mListener != null)
                mListener.onSuccess(brightnessSchedulerData, TAG);
        } catch (UnauthorizedException e) {
            Log.e(TAG, "Unauthorized");
            throw e;
        } catch (Exception e) {
            if (mListener != null)
                mListener.onFailure(e, TAG);
            if (e.getMessage() != null && e.getMessage().contains("Unable to resolve host"))
                throw e;
            Log.e(TAG, "Failure : " + e.getMessage());
        }
    }
}
