/*
 * Runs two steps against the external-device service with one client. First it registers the
 * chosen thermostat under the logged-in user, with auth type oauth and the access token as its
 * credential. Then it creates an active link from that thermostat to the Quarorix device. Each
 * step catches its own errors: a failure sets isDone, reports onFailure and stops the sequence,
 * and a message containing "Unable to resolve host" is also rethrown. An UnauthorizedException
 * propagates with no listener call, and onSuccess fires only after both steps return.
 */
package com.dradevio.quarorix.connection.requests.settings.luxgeo;

import android.util.Log;

import com.dradevio.quarorix.connection.ClientFactory;
import com.dradevio.quarorix.connection.Request;
import com.dradevio.quarorix.settings.externaldevices.model.AccessToken;
import com.dradevio.quarorix.settings.externaldevices.model.ThermostatList;
import com.quarorix.liblabclient.ExtDevice;
import com.quarorix.liblabclient.domain.extdev.ExternalDevice;
import com.quarorix.liblabclient.domain.extdev.ExternalDeviceAssociation;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import java.util.Date;

/**
 * Registers a thermostat as an external device for the logged-in user, then links it to the given
 * Quarorix device. isDone reports whether that sequence has finished.
 */
public class AddLuxGEOThermostatRequest extends Request {
    public static final String TAG = AddLuxGEOThermostatRequest.class.getSimpleName();
    private final String quarorixUuid;
    private final ThermostatList thermostat;
    private final AccessToken accessToken;
    /**
     * Starts false and is set true on every exit that reaches the listener, success or failure; an
     * UnauthorizedException from either step leaves it false.
     */
    private boolean isDone;

    public AddLuxGEOThermostatRequest(String quarorixUuid, ThermostatList thermostat, AccessToken accessToken,
                                      RequestListener listener) {
        super(listener);
        this.quarorixUuid = quarorixUuid;
        this.thermostat = thermostat;
        this.accessToken = accessToken;
    }

    @Override
    public void execute() throws Exception {
        // Built before the try so that the link step after it can reuse the same client.
        ExtDevice extDeviceClient = ClientFactory.buildLoggedExtDeviceClient(getCredentials(), quarorixUuid);
        try {
            ExternalDevice externalDevice = new ExternalDevice();
            externalDevice.setUuid(thermostat.getUuid());
            externalDevice.setUsername(getCredentials().getUserName());
            // The same vendor code LP is sent again in the link step, so the device record and the
            // link name the same vendor.
            externalDevice.setVendor("LP");
            externalDevice.setModel("geo");
            externalDevice.setAuthType("oauth");
            externalDevice.setAuth(accessToken.getAccessToken());
            externalDevice.setCreated(new Date());
            externalDevice.setUpdated(new Date());
            externalDevice.setValidCredentials(1);
            extDeviceClient.addExternalDevice(externalDevice);
        } catch (UnauthorizedException uae) {
            Log.e(TAG, "Unauthorized");
            throw uae;
        } catch (Exception e) {
            // Setting isDone is what keeps the link step from running, because a failure that is
            // not rethrown falls through to that check instead of returning.
            isDone = true;
            Log.e(TAG, "Failure : " + e.getMessage());
            if (mListener != null) {
                mListener.onFailure(e);
            }
            if (e.getMessage() != null && e.getMessage().contains("Unable to resolve host")) {
                throw e;
            }
        }
        // A failed add step has set isDone and reported onFailure, so the link is attempted only
        // for a registered device.
        if (!isDone) {
            try {
                ExternalDeviceAssociation externalDeviceAssociation = new ExternalDeviceAssociation();
                externalDeviceAssociation.setActiveLink(true);
                externalDeviceAssociation.setExternalUuid(thermostat.getUuid());
                externalDeviceAssociation.setInternalUuid(quarorixUuid);
                // The trigger sensors go as one comma-separated string that ends with a separator.
                externalDeviceAssociation.setSensorsTrigger("pm, voc, co2, ");
                externalDeviceAssociation.setUsername(getCredentials().getUserName());
                externalDeviceAssociation.setVendor("LP");
                extDeviceClient.manageLink(externalDeviceAssociation);
            } catch (UnauthorizedException uae) {
                Log.e(TAG, "Unauthorized");
                throw uae;
            } catch (Exception e) {
                isDone = true;
                Log.e(TAG, "Failure : " + e.getMessage());
                if (mListener != null) {
                    mListener.onFailure(e);
                }
                if (e.getMessage() != null && e.getMessage().contains("Unable to resolve host")) {
                    throw e;
                }
                // Returning here keeps the success path below from running after a failure has
                // been reported.
                return;
            }
            // Reached only when both the add call and the link call returned without throwing.
            isDone = true;
            if (mListener != null) {
                mListener.onSuccess();
            }
        }
    }

    public boolean isDone() {
        return isDone;
    }
}
