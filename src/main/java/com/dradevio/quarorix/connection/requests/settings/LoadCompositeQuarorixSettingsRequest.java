/*
 * Loads several device and user settings in one composite call and hands them to the listener
 * together. execute checks the credentials and asks the user client for the composite response for
 * uuid. It then walks the sub-responses, parsing each one with Gson into a type chosen by matching
 * its URI. The four results are passed to onSuccess in the order location, brightness, brightness
 * schedule, notification flags, each null if no sub-response matched it.
 */
package com.dradevio.quarorix.connection.requests.settings;

import android.util.Log;

import com.dradevio.quarorix.connection.ClientFactory;
import com.dradevio.quarorix.connection.Request;
import com.dradevio.quarorix.model.UserAuthentication;
import com.quarorix.liblabclient.User;
import com.quarorix.liblabclient.domain.BrightnessData;
import com.quarorix.liblabclient.domain.BrightnessSchedulerData;
import com.quarorix.liblabclient.domain.LocationData;
import com.quarorix.liblabclient.domain.NotificationsFlags;
import com.quarorix.liblabclient.exception.UnauthorizedException;
import com.quarorix.liblabclient.type.CompositeResponse;
import com.google.gson.Gson;

public class LoadCompositeQuarorixSettingsRequest extends Request {
    private static final String TAG = LoadCompositeQuarorixSettingsRequest.class.getSimpleName();
    private final String uuid;

    public LoadCompositeQuarorixSettingsRequest(String uuid, RequestListener listener) {
        super(listener);
        this.uuid = uuid;
    }

    @Override
    public void execute() throws Exception {
        UserAuthentication credentials = getCredentials();
        // Missing credentials are reported as a failure and no client is built. No other request
        // checks this.
        if (credentials == null) {
            if (mListener != null) {
                mListener.onFailure(new Exception("Not authenticated"));
            }
            return;
        }

        User client = ClientFactory.buildLoggedUserClient(credentials);
        try {
            CompositeResponse response = client.CompositeAppGetSettings(uuid);
            // A null composite response is reported as a failure with the message "No response"
            // rather than as a success with four nulls.
            if (response != null) {
                Gson gson = new Gson();
                LocationData quarorixLocation = null;
                BrightnessData brightnessData = null;
                BrightnessSchedulerData brightnessSchedulerData = null;
                NotificationsFlags notificationsFlags = null;

                // If two sub-responses match the same pattern, the later one overwrites the
                // earlier.
                for (CompositeResponse.HttpResponse subResp : response.responses) {
                    Log.i(TAG, "URI: " + subResp.uri);

                    Log.i(TAG, "response: " + subResp.response);
                    // Each pattern must end at the final slash, so /device/x/brightness/scheduler/
                    // does not match the brightness pattern and reaches the scheduler branch; URIs
                    // matching none are skipped.
                    if (subResp.uri.matches("^.*/device/.*/location/$")) {
                        quarorixLocation = gson.fromJson(subResp.response, LocationData.class);
                    } else if (subResp.uri.matches("^.*/device/.*/brightness/$")) {
                        brightnessData = gson.fromJson(subResp.response, BrightnessData.class);
                    } else if (subResp.uri.matches("^.*/device/.*/brightness/scheduler/$")) {
                        brightnessSchedulerData = gson.fromJson(subResp.response, BrightnessSchedulerData.class);
                    } else if (subResp.uri.matches("^.*/user/.*/notifications/flags/$")) {
                        notificationsFlags = gson.fromJson(subResp.response, NotificationsFlags.class);
                    }
                }

                // Success is reported even when some or all of the four values are null.
                if (mListener != null) {
                    mListener.onSuccess(quarorixLocation, brightnessData, brightnessSchedulerData,
                            notificationsFlags);
                }

            } else {
                if (mListener != null) {
                    mListener.onFailure(new Exception("No response"));
                }
            }

        } catch (UnauthorizedException e) {
            Log.e(TAG, "Unauthorized");
            // Authorization errors are rethrown without onFailure, unlike the missing-credentials
            // case above.
            throw e;
        } catch (Exception e) {
            if (mListener != null)
                mListener.onFailure(e);
            // Parse errors from Gson are also caught here and reported through onFailure.
            if (e.getMessage() != null && e.getMessage().contains("Unable to resolve host"))
                throw e;
            Log.e(TAG, "Failure : " + e.getMessage());
        }
    }
}
