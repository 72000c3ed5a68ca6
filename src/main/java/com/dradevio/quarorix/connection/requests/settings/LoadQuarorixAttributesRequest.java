/*
 * Fetches the attribute list of one Quarorix device through a device client built from the stored
 * JWT, and passes it to the listener. An UnauthorizedException skips the listener and propagates.
 * Other errors go to onFailure, and one whose message contains "Unable to resolve host" is also
 * rethrown.
 */
package com.dradevio.quarorix.connection.requests.settings;

import android.util.Log;

import com.dradevio.quarorix.connection.ClientFactory;
import com.dradevio.quarorix.connection.Request;
import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.domain.Attribute;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import java.util.ArrayList;

public class LoadQuarorixAttributesRequest extends Request {
    private static final String TAG = LoadQuarorixAttributesRequest.class.getSimpleName();
    private final String uuid;
    private Device deviceClient;

    public LoadQuarorixAttributesRequest(String uuid, RequestListener listener) {
        super(listener);
        this.uuid = uuid;
    }

    @Override
    public void execute() throws Exception {
        try {
            // The client is built inside the try, so an error while building it is reported to the
            // listener just like a failed fetch.
            deviceClient = ClientFactory.buildLoggedDeviceClient(uuid, getCredentials().getJwt());
            // The cast expects an ArrayList; any other List type throws ClassCastException, which
            // the generic catch reports through onFailure.
            ArrayList<Attribute> list = (ArrayList<Attribute>) deviceClient.GetAttributes();
            if (mListener != null) {
                mListener.onSuccess(list);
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
