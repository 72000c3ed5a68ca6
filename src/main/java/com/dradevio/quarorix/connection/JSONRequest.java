/*
 * Performs a blocking HTTPS call inside execute. The URL is resolved through Utils.resolveUrl, and
 * an Authorization header is taken from the map's "auth" entry when a map is given. A 200 response
 * body is read line by line into one string and passed to onJSONStringReceived, which subclasses
 * override to parse it. Every non-200 status and every exception goes to the listener's onFailure.
 * execute catches all exceptions itself and never calls onSuccess.
 */
package com.dradevio.quarorix.connection;

import android.util.Log;

import com.dradevio.quarorix.helpers.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Issues an HTTPS request and reads the JSON response as a string
 */
public class JSONRequest extends Request {

    private static final String TAG = "JSONRequest";
    private final String url, method;
    /**
     * Optional header values, of which only the "auth" key is read. It is null when the
     * three-argument constructor is used.
     */
    private final Map<String, String> map;

    public JSONRequest(String method, String url, RequestListener listener) {
        super(listener);
        this.method = method;
        this.url = url;
        this.map = null;
    }

    public JSONRequest(String method, String url, RequestListener listener, Map<String, String> map) {
        super(listener);
        this.method = method;
        this.url = url;
        this.map = map;
    }

    @Override
    public void execute() throws Exception {
        try {
            Log.i(TAG, "JSONRequest execute()");
            URL urlRequest = new URL(Utils.resolveUrl(url));

            // The cast requires an https URL. A plain http URL throws ClassCastException, which
            // the outer handler reports through onFailure.
            HttpsURLConnection urlConnection = (HttpsURLConnection) urlRequest.openConnection();
            urlConnection.setRequestMethod(method);
            urlConnection.setDoInput(true);
            if(map != null) {
                urlConnection.setRequestProperty("Authorization", map.get("auth"));
            }
            // getResponseCode sends the request. A 401 produces an "error 401:" message with the
            // server's reason text. Any other code besides 200, including 204, is reported with
            // its numeric value.
            if(urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                if(mListener != null) {
                    if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
                        mListener.onFailure(new Exception("error 401:" + urlConnection.getResponseMessage()));
                    else
                        mListener.onFailure(new Exception("Response code is not 200: " + urlConnection.getResponseCode()));
                }
                return;
            }
            try {
                InputStream in = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops each line ending and a "\n" is appended, so "\r\n" endings
                    // come out as "\n" and a non-empty body always ends with one.
                    builder.append(line).append("\n");
                }
                reader.close();
                onJSONStringReceived(builder.toString());
            } catch (Exception e) {
                Log.e(TAG, method + " " + url + " failure : " + e.getMessage());
                if(mListener != null) {
                    mListener.onFailure(e);
                }
            } finally {
                // Disconnects whether the body was read successfully or failed partway.
                urlConnection.disconnect();
            }
        } catch (Exception e) {
            Log.e(TAG, method + " " + url + " failure 2 : " +e.getMessage());
            if(mListener != null) {
                mListener.onFailure(e);
            }
        }
    }

    /**
     * The default only logs the body. It runs on whatever thread called execute.
     */
    protected void onJSONStringReceived(String json) {
        Log.i(TAG, "JSONRequest onJSONStringReceived() : " + json);
    }

}
