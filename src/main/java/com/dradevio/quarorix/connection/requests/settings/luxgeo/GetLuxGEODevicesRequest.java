/*
 * Requests the thermostat list from the LuxGEO devices URL built from an access token. It parses
 * the JSON array reply and hands the thermostats to the listener as a List. Parse errors go to
 * onFailure, and one whose message contains "Unable to resolve host" is also rethrown.
 */
package com.dradevio.quarorix.connection.requests.settings.luxgeo;

import android.util.Log;

import com.dradevio.quarorix.connection.JSONRequest;
import com.dradevio.quarorix.connection.Request;
import com.dradevio.quarorix.helpers.LuxGEOHelper;
import com.dradevio.quarorix.settings.externaldevices.model.AccessToken;
import com.dradevio.quarorix.settings.externaldevices.model.ThermostatList;
import com.quarorix.liblabclient.exception.UnauthorizedException;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GetLuxGEODevicesRequest extends JSONRequest {
    private static final String TAG = GetLuxGEODevicesRequest.class.getSimpleName();

    public GetLuxGEODevicesRequest(AccessToken accessToken, Map<String, String> params, RequestListener listener) {
        // The token is read here, so a null AccessToken fails while the request is being built,
        // before any network call.
        super("GET", LuxGEOHelper.getDevicesAPIURL(accessToken.getAccessToken()), listener, params);
    }

    @Override
    protected void onJSONStringReceived(String jsonString) {
        // The raw reply is logged at error level on every call, before it is parsed.
        Log.e(TAG, "onJSONStringReceived : " + jsonString);
        try {
            // A reply of JSON null makes fromJson return null; the loop then throws
            // NullPointerException, which is reported through onFailure.
            ThermostatList[] thermostats = new Gson().fromJson(jsonString, ThermostatList[].class);
            List<ThermostatList> list = new ArrayList<>();
            for (ThermostatList thermostat : thermostats) {
                list.add(thermostat);
            }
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
