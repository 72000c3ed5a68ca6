/*
 * Fetches the structures visible to an access token with a GET to a NestHelper URL. It parses the
 * JSON object into a map of Structure values keyed by the object's keys, then passes that map to
 * the listener.
 */
package com.dradevio.quarorix.connection.requests.settings.nest;

import android.util.Log;

import com.dradevio.quarorix.connection.JSONRequest;
import com.dradevio.quarorix.connection.Request;
import com.dradevio.quarorix.helpers.NestHelper;
import com.dradevio.quarorix.settings.externaldevices.model.AccessToken;
import com.dradevio.quarorix.settings.externaldevices.model.Structure;
import com.quarorix.liblabclient.exception.UnauthorizedException;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

public class GetNestStructuresRequest extends JSONRequest {

    private static final String TAG = GetNestStructuresRequest.class.getSimpleName();

    public GetNestStructuresRequest(AccessToken accessToken, RequestListener listener) {
        // The token is read while constructing, so a null AccessToken throws NullPointerException
        // before any request exists.
        super("GET", NestHelper.getStructuresAPIURL(accessToken.getAccessToken()), listener);
    }

    @Override
    protected void onJSONStringReceived(String jsonString) {
        try {
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the Map<String, Structure> type arguments
            // that erasure would drop. Passing Map.class instead would make Gson build its default
            // map values, not Structure objects.
            Type listType = new TypeToken<Map<String, Structure>>() {}.getType();
            // Despite its name, the variable holds structures. A body such as an object with two
            // keys yields a two-entry map with those same keys.
            Map<String, Structure> thermostats = gson.fromJson(jsonString, listType);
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
