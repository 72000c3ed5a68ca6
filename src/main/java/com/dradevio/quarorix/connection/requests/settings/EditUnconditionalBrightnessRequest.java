/*
 * Sets a device's unconditional brightness from a BrightnessData and reports success with that
 * same object and TAG. UnauthorizedException is logged and rethrown. Other exceptions go to
 * onFailure with TAG, are rethrown when the message names "Unable to resolve host", and are logged
 * otherwise.
 */
package com.dradevio.quarorix.connection.requests.settings;

import android.util.Log;

import com.dradevio.quarorix.connection.ClientFactory;
import com.dradevio.quarorix.connection.Request;
import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.domain.BrightnessData;
import com.quarorix.liblabclient.exception.UnauthorizedException;

public class EditUnconditionalBrightnessRequest extends Request {
    private static final String TAG = EditUnconditionalBrightnessRequest.class.getSimpleName();
    private final String uuid;
    private final BrightnessData brightnessData;

    public EditUnconditionalBrightnessRequest(String uuid, BrightnessData brightnessData,
                                              RequestListener listener) {
        super(listener);
        this.uuid = uuid;
        this.brightnessData = brightnessData;
    }

    @Override
    public void execute() throws Exception {
        Device client = ClientFactory.buildLoggedDeviceClient(uuid, getCredentials().getJwt());
        try {
            // Only getBrightness() is sent; the rest of the object is just returned to the
            // listener. A null brightnessData throws NullPointerException here, inside the try, so
            // it is reported through onFailure and logged.
            client.SetUnconditionalBrightness(brightnessData.getBrightness());
            if (mListener != null)
                mListener.onSuccess(brightnessData, TAG);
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
