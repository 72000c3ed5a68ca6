/*
 * Exchanges an OAuth authorization code for an access token. The constructor configures a POST to
 * a URL that NestHelper builds from the code. The override parses the JSON text it is given into
 * AccessToken with Gson and passes the result to the listener.
 */
package com.dradevio.quarorix.connection.requests.settings.nest;

import android.util.Log;

import com.dradevio.quarorix.connection.JSONRequest;
import com.dradevio.quarorix.connection.Request;
import com.dradevio.quarorix.helpers.NestHelper;
import com.dradevio.quarorix.settings.externaldevices.model.AccessToken;
import com.quarorix.liblabclient.exception.UnauthorizedException;
import com.google.gson.Gson;

public class GetNestAccesTokenRequest extends JSONRequest {

    private static final String TAG = GetNestAccesTokenRequest.class.getSimpleName();

    public GetNestAccesTokenRequest(String code, RequestListener listener) {
        // The code travels only inside the URL. No request body is set here.
        super("POST", NestHelper.getAPIOAuthURL(code), listener);
    }

    @Override
    protected void onJSONStringReceived(String jsonString) {
        try {
            Gson gson = new Gson();
            // Gson fills fields whose names match the JSON keys. Malformed JSON throws a
            // JsonSyntaxException, which the generic catch turns into onFailure. Empty input
            // yields null, and that null is then passed to onSuccess.
            AccessToken accessToken = gson.fromJson(jsonString, AccessToken.class);
            if (mListener != null) mListener.onSuccess(accessToken);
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
