/*
 * Sends one caller-built ExternalDeviceAssociation through manageLink, the same call
 * AddNestThermostatRequest uses for its link step. Success and non-auth failures are reported to
 * the listener, and host-resolution errors are also rethrown.
 */
package com.dradevio.quarorix.connection.requests.settings.nest;

import android.util.Log;

import com.dradevio.quarorix.connection.ClientFactory;
import com.dradevio.quarorix.connection.Request;
import com.quarorix.liblabclient.ExtDevice;
import com.quarorix.liblabclient.domain.extdev.ExternalDeviceAssociation;
import com.quarorix.liblabclient.exception.UnauthorizedException;

public class UpdateExtDeviceAssociationRequest extends Request {

    private static final String TAG = UpdateExtDeviceAssociationRequest.class.getSimpleName();

    /**
     * Kept by reference, so any changes the caller makes to this object before execute runs are
     * what gets sent.
     */
    private final ExternalDeviceAssociation deviceAssociation;

    public UpdateExtDeviceAssociationRequest(ExternalDeviceAssociation deviceAssociation, RequestListener listener) {
        super(listener);
        this.deviceAssociation = deviceAssociation;

    }

    @Override
    public void execute() throws Exception {
        // The client is keyed on the association's externalUuid, whereas AddNestThermostatRequest
        // keys it on the Quarorix uuid.
        ExtDevice client = ClientFactory.buildLoggedExtDeviceClient(getCredentials(), deviceAssociation.externalUuid);
        try {
            client.manageLink(deviceAssociation);
            // Runs only if manageLink returned without throwing. If onSuccess throws, the catch
            // below reports it as a failure.
            if (mListener != null) mListener.onSuccess();
        } catch (UnauthorizedException e) {
            Log.e(TAG, "Unauthorized");
            throw e;
        } catch (Exception e) {
            // The listener is told first. The host-resolution rethrow then also reaches the
            // caller, while other errors are just logged.
            if (mListener != null) mListener.onFailure(e);
            if (e.getMessage() != null && e.getMessage().contains("Unable to resolve host")) throw e;
            else Log.e(TAG, "Failure : " + e.getMessage());
        }
    }
}
