/*
 * Asks the LuxGEO service to delete an access token by sending an HTTPS DELETE to the URL built
 * from that token. Status 200 or 204 counts as success. Any other code is reported through
 * onFailure as an Exception naming that code. Thrown errors follow the listener-then-rethrow
 * handling of the other requests.
 */
package com.dradevio.quarorix.connection.requests.settings.luxgeo;

import android.util.Log;

import com.dradevio.quarorix.connection.Request;
import com.dradevio.quarorix.helpers.LuxGEOHelper;
import com.dradevio.quarorix.helpers.Utils;
import com.dradevio.quarorix.settings.externaldevices.model.AccessToken;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class LuxGEOLogoutRequest extends Request {
    private static final String TAG = LuxGEOLogoutRequest.class.getSimpleName();
    private final AccessToken accessToken;

    public LuxGEOLogoutRequest(AccessToken accessToken, RequestListener listener) {
        super(listener);
        this.accessToken = accessToken;
    }

    @Override
    public void execute() throws Exception {
        try {
            String url = LuxGEOHelper.getAPIOAuthDeleteURL(accessToken.getAccessToken());
            URL urlObject = new URL(Utils.resolveUrl(url));
            // The cast needs an https URL; an http one gives a connection of another type and a
            // ClassCastException, which is reported through onFailure.
            HttpsURLConnection conn = (HttpsURLConnection) urlObject.openConnection();
            conn.setRequestMethod("DELETE");

            // getResponseCode sends the DELETE and waits for the status. For example, 204 passes
            // the check below, while 401 is reported as "Response code is not success code: 401".
            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
                if (mListener != null) {
                    mListener.onFailure(new Exception("Response code is not success code: " + responseCode));
                }
                conn.disconnect();
                return;
            }
            if (mListener != null) {
                mListener.onSuccess();
            }
            conn.disconnect();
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
