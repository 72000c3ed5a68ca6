/*
 * Revokes a Nest access token by sending an HTTP DELETE, using HttpsURLConnection directly instead
 * of a client or JSONRequest. Success is decided only by the response status code. Every outcome
 * except UnauthorizedException reaches the listener.
 */
package com.dradevio.quarorix.connection.requests.settings.nest;

import android.util.Log;

import com.dradevio.quarorix.connection.Request;
import com.dradevio.quarorix.helpers.NestHelper;
import com.dradevio.quarorix.helpers.Utils;
import com.dradevio.quarorix.settings.externaldevices.model.AccessToken;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class NestLogoutRequest extends Request {

    private static final String TAG = NestLogoutRequest.class.getSimpleName();
    private final AccessToken accessToken;

    public NestLogoutRequest(AccessToken accessToken, RequestListener listener) {
        super(listener);
        this.accessToken = accessToken;
    }

    @Override
    public void execute() throws Exception {
        try {
            String url = NestHelper.getAPIOAuthDeleteURL(accessToken.getAccessToken());
            // openConnection does not contact the server yet. The cast throws ClassCastException
            // if the resolved URL is not https, and the generic catch reports that as onFailure.
            HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(Utils.resolveUrl(url)).openConnection();

            // DELETE method
            urlConnection.setRequestMethod("DELETE");

            // The first getResponseCode call sends the request. Later calls return the same cached
            // code. Only 200 and 204 count as success, so a 401, for example, produces an
            // onFailure whose message ends with 401.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK
                    && urlConnection.getResponseCode() != HttpURLConnection.HTTP_NO_CONTENT) {
                if (mListener != null) mListener.onFailure(new Exception("Response code is not success code: " + urlConnection.getResponseCode()));
                urlConnection.disconnect();
                // Returning here after the disconnect prevents onSuccess from also running.
                return;
            }

            if (mListener != null) mListener.onSuccess();
            // Runs after the listener has been told.
            urlConnection.disconnect();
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
