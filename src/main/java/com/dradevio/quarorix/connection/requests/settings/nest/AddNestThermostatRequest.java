/*
 * Adds a Nest thermostat to the account through two server calls made in order on one
 * external-device client: first an ExternalDevice record that carries the thermostat id and OAuth
 * token, then an ExternalDeviceAssociation that ties that id to the Quarorix uuid. The isDone flag
 * carries the result of the first call into the second. A non-null listener receives one of
 * onFailure or onSuccess on every path except an UnauthorizedException, which escapes without
 * notifying it.
 */
package com.dradevio.quarorix.connection.requests.settings.nest;

import android.util.Log;

import com.dradevio.quarorix.connection.ClientFactory;
import com.dradevio.quarorix.connection.Request;
import com.dradevio.quarorix.settings.externaldevices.model.AccessToken;
import com.dradevio.quarorix.settings.externaldevices.model.Thermostat;
import com.quarorix.liblabclient.ExtDevice;
import com.quarorix.liblabclient.domain.extdev.ExternalDevice;
import com.quarorix.liblabclient.domain.extdev.ExternalDeviceAssociation;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import java.util.Date;

/**
 * Registers the thermostat as an external device for one Quarorix, then links it to that Quarorix. The
 * link step is attempted only when registration succeeded.
 */
public class AddNestThermostatRequest extends Request {

    public static final String TAG = AddNestThermostatRequest.class.getSimpleName();

    /**
     * Used twice: to build the client and as the internalUuid of the link.
     */
    private final String quarorixUuid;
    private final Thermostat thermostat;
    private final AccessToken accessToken;
    /**
     * Starts false. It becomes true when either step fails with a non-auth error or when both
     * steps succeed, so it is true after any normal return and after a host-resolution rethrow. It
     * stays false only when UnauthorizedException escapes.
     */
    private boolean isDone;

    public AddNestThermostatRequest(String quarorixUuid, Thermostat thermostat, AccessToken accessToken, RequestListener listener) {
        super(listener);
        this.quarorixUuid = quarorixUuid;
        this.thermostat = thermostat;
        this.accessToken = accessToken;
    }

    @Override
    public void execute() throws Exception {
        // Built outside the try blocks, so an exception thrown while building the client
        // propagates without reaching the listener.
        ExtDevice client = ClientFactory.buildLoggedExtDeviceClient(getCredentials(), quarorixUuid);
        try {
            ExternalDevice extDevice = new ExternalDevice();
            // The same device id is used as externalUuid in the link below, so both records refer
            // to one id.
            extDevice.setUuid(thermostat.getDeviceId());
            extDevice.setUsername(getCredentials().getUserName());
            extDevice.setVendor("Nest");
            extDevice.setModel("thermostat");
            extDevice.setAuthType("oauth");
            extDevice.setAuth(accessToken.getAccessToken());
            // Each field gets its own new Date, so the two timestamps can differ by a few
            // milliseconds.
            extDevice.setCreated(new Date());
            extDevice.setUpdated(new Date());
            extDevice.setValidCredentials(1);

            client.addExternalDevice(extDevice);
        } catch (UnauthorizedException e) {
            Log.e(TAG, "Unauthorized");
            throw e;
        } catch (Exception e) {
            // Setting the flag here is what makes the if (!isDone) block below skip the link step.
            isDone = true;
            Log.e(TAG, "Failure : " + e.getMessage());
            if (mListener != null) mListener.onFailure(e);
            // Only failures whose message contains the host-resolution text propagate, and they do
            // so after onFailure has already run. Other failures end quietly here.
            if (e.getMessage() != null && e.getMessage().contains("Unable to resolve host")) throw e;
        }
        if (!isDone) {
            try {
                ExternalDeviceAssociation deviceAssociation = new ExternalDeviceAssociation();
                deviceAssociation.setActiveLink(true);
                deviceAssociation.setExternalUuid(thermostat.getDeviceId());
                deviceAssociation.setInternalUuid(quarorixUuid);
                // Sent exactly as written, as one comma-separated string that keeps its trailing
                // separator.
                deviceAssociation.setSensorsTrigger("pm, voc, co2, ");
                deviceAssociation.setUsername(getCredentials().getUserName());
                deviceAssociation.setVendor("Nest");

                client.manageLink(deviceAssociation);
            } catch (UnauthorizedException e) {
                Log.e(TAG, "Unauthorized");
                throw e;
            } catch (Exception e) {
                isDone = true;
                Log.e(TAG, "Failure : " + e.getMessage());
                if (mListener != null) mListener.onFailure(e);
                if (e.getMessage() != null && e.getMessage().contains("Unable to resolve host")) throw e;
                // This return skips onSuccess.
                return;
            }
            // Reached only when registration and linking both succeeded.
            isDone = true;
            if (mListener != null) mListener.onSuccess();
        }
    }

    /**
     * Callers can poll this to see whether execute finished, either normally or through a
     * host-resolution rethrow.
     */
    public boolean isDone() {
        return isDone;
    }
}
