/*
 * Sends the given association to the external-device service through a client built from the
 * stored credentials, then calls onSuccess with no value. An UnauthorizedException propagates
 * untouched. Other errors go to onFailure, and one whose message contains "Unable to resolve host"
 * is also rethrown.
 */
package com.dradevio.quarorix.connection.requests.settings.luxgeo;

import android.util.Log;

import com.dradevio.quarorix.connection.ClientFactory;
import com.dradevio.quarorix.connection.Request;
import com.quarorix.liblabclient.ExtDevice;
import com.quarorix.liblabclient.domain.extdev.ExternalDeviceAssociation;
import com.quarorix.liblabclient.exception.UnauthorizedException;

/**
 * Creates or updates a link between an external device and a Quarorix device, as described by the
 * given association.
 */
public class UpdateExtDeviceAssociationRequest extends Request {
    private static final String TAG = UpdateExtDeviceAssociationRequest.class.getSimpleName();
    private final ExternalDeviceAssociation deviceAssociation;

    public UpdateExtDeviceAssociationRequest(ExternalDeviceAssociation deviceAssociation, RequestListener listener) {
        super(listener);
        this.deviceAssociation = deviceAssociation;
    }

    @Override
    public void execute() throws Exception {
        // The client is keyed by the association's external uuid, read straight from its field. A
        // null association fails here, outside the try, so no listener call is made.
        ExtDevice extDeviceClient = ClientFactory.buildLoggedExtDeviceClient(getCredentials(), deviceAssociation.externalUuid);
        try {
            // The association goes out exactly as the caller built it; this class sets none of its
            // fields.
            extDeviceClient.manageLink(deviceAssociation);
            if (mListener != null) {
                mListener.onSuccess();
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
