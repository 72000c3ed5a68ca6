/*
 * Posts to the LuxGEO OAuth URL built from a callback code, along with the given parameters, then
 * parses the JSON reply into an AccessToken for the listener. This class handles only the body
 * JSONRequest passes to onJSONStringReceived.
 */
package com.dradevio.quarorix.connection.requests.settings.luxgeo;

import android.util.Log;

import com.dradevio.quarorix.connection.JSONRequest;
import com.dradevio.quarorix.connection.Request;
import com.dradevio.quarorix.helpers.LuxGEOHelper;
import com.dradevio.quarorix.settings.externaldevices.model.AccessToken;
import com.quarorix.liblabclient.exception.UnauthorizedException;
import com.google.gson.Gson;

import java.util.Map;

public class GetLuxGEOAccesTokenRequest extends JSONRequest {
    private static final String TAG = GetLuxGEOAccesTokenRequest.class.getSimpleName();


    public GetLuxGEOAccesTokenRequest(String callbackCode, Map<String, String> params, RequestListener listener) {
        super("POST", LuxGEOHelper.getAPIOAuthURL(callbackCode), listener, params);
    }

    @Override
    protected void onJSONStringReceived(String jsonString) {
        try {
            // Gson sets only the fields whose names match JSON keys, so a reply without them
            // yields a token with unset fields and no error. Malformed JSON throws and is reported
            // through onFailure.
            AccessToken accessToken = new Gson().fromJson(jsonString, AccessToken.class);
            if (mListener != null) {
                mListener.onSuccess(accessToken);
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
