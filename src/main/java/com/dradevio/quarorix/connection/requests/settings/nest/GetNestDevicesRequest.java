/*
 * Lists the thermostats visible to an access token. The constructor configures a GET to a
 * NestHelper URL that embeds the token. The override parses the JSON it receives into a
 * ThermostatsContainer and passes that to the listener.
 */
package com.dradevio.quarorix.connection.requests.settings.nest;

import android.util.Log;

import com.dradevio.quarorix.connection.JSONRequest;
import com.dradevio.quarorix.connection.Request;
import com.dradevio.quarorix.helpers.NestHelper;
import com.dradevio.quarorix.settings.externaldevices.model.AccessToken;
import com.dradevio.quarorix.settings.externaldevices.model.ThermostatsContainer;
import com.quarorix.liblabclient.exception.UnauthorizedException;
import com.google.gson.Gson;

public class GetNestDevicesRequest extends JSONRequest {

    private static final String TAG = GetNestDevicesRequest.class.getSimpleName();

    public GetNestDevicesRequest(AccessToken accessToken, RequestListener listener) {
        // The token is dereferenced during construction, so a null AccessToken fails with
        // NullPointerException before any request is sent.
        super("GET", NestHelper.getDevicesAPIURL(accessToken.getAccessToken()), listener);
    }

    @Override
    protected void onJSONStringReceived(String jsonString) {
        // Logs the whole body before parsing, so the raw text is recorded even when parsing fails
        // below.
        Log.i(TAG, "onJSONStringReceived : " + jsonString);
        try {
            Gson gson = new Gson();
            // A body that does not match ThermostatsContainer's shape throws and goes to the
            // generic catch, which calls onFailure.
            ThermostatsContainer thermostats = gson.fromJson(jsonString, ThermostatsContainer.class);
            if (mListener != null) mListener.onSuccess(thermostats);
        } catch (UnauthorizedException e) {
            Log.e(TAG, "Unauthorized");
            throw e;
        } catch (Exception e) {
            if (mListener != null) mListener.onFailure(e);
            if (e.getMessage() != null && e.getMessage().contains("Unable to resolve host")) throw e;
            else Log.e(TAG, "Failure : " + e.getMessage());
        }
    }

}
