/*
 * Fetches an air-quality index for one location from the BreezoMeter web API over HTTPS, parses
 * the JSON body with Gson into a DTO, and hands the AQI to the listener's onSuccess. An
 * UnauthorizedException is rethrown. A failure whose message contains "Unable to resolve host" is
 * reported to onFailure and then propagates to the caller. Any other failure is reported to
 * onFailure and the method returns. A body that parses to nothing, or that has no AQI, is reported
 * as an IllegalStateException.
 */
package com.dradevio.quarorix.connection.requests.breezometer;

import android.util.Log;

import com.dradevio.quarorix.connection.Request;
import com.dradevio.quarorix.helpers.Utils;
import com.quarorix.liblabclient.domain.GeoLocation;
import com.quarorix.liblabclient.exception.UnauthorizedException;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class GetBreezoMeterAQIRequest extends Request {

    /**
     * Query template filled at execute time with latitude, longitude (seven decimals each) and the
     * API key, in that order.
     */
    private static final String urlFormat = "https://api.breezometer.com/baqi/" +
            "?lat=%.7f" +
            "&lon=%.7f" +
            "&fields=breezometer_aqi" +
            "&key=%s";
    private final GeoLocation geoLocation;
    private static final String TAG = GetBreezoMeterAQIRequest.class.getSimpleName();
    private final String breezoMeterAPIKey;

    public GetBreezoMeterAQIRequest(GeoLocation geoLocation, String breezoMeterAPIKey, RequestListener listener) {
        super(listener);
        this.geoLocation = geoLocation;
        this.breezoMeterAPIKey = breezoMeterAPIKey;
    }

    @Override
    public void execute() throws Exception {

        BreezoMeterAQIDTO breezoMeterAQIDTO = null;
        try {
            // Locale.ENGLISH keeps a dot as the decimal separator on any device locale, so a
            // latitude of 48.8566 becomes "48.8566000" and the query stays parseable.
            String urlStr = String.format(Locale.ENGLISH, urlFormat, geoLocation.getLat(), geoLocation.getLon(), breezoMeterAPIKey);
            URL url = new URL(Utils.resolveUrl(urlStr));
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();

            InputStream in = null;
            try {
                in = httpsURLConnection.getInputStream();
                final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();
                String line;
                // The body is rebuilt line by line with newline separators, which Gson treats as
                // whitespace.
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                bufferedReader.close();
                Gson gson = new Gson();
                // Gson returns null for an empty body, and the check after both try blocks catches
                // that case.
                breezoMeterAQIDTO = gson.fromJson(sb.toString(), BreezoMeterAQIDTO.class);
            } catch (UnauthorizedException ex) {
                Log.e(TAG, "Unauthorized");
                throw ex;
            } catch (Exception e) {
                // An unresolved host is rethrown and reported by the outer catch; all other
                // failures are reported here and end the call.
                if (e.getMessage() != null && e.getMessage().contains("Unable to resolve host")) {
                    throw e;
                } else {
                    if (mListener != null) mListener.onFailure(e);
                    Log.e(TAG, "Failure : " + e.getMessage());
                    return;
                }
            } finally {
                // Runs on every exit from the inner try, including the early return in its catch.
                httpsURLConnection.disconnect();
            }
        } catch (UnauthorizedException ex) {
            Log.e(TAG, "Unauthorized");
            throw ex;
        } catch (Exception e) {
            if (mListener != null) mListener.onFailure(e);
            if (e.getMessage() != null && e.getMessage().contains("Unable to resolve host")) {
                throw e;
            } else {
                Log.e(TAG, "Failure : " + e.getMessage());
                return;
            }
        }
        // A null DTO or a missing AQI field both count as an empty response.
        if (breezoMeterAQIDTO == null || breezoMeterAQIDTO.getAqi() == null) {
            if (mListener != null) {
                mListener.onFailure(new IllegalStateException("BreezoMeter server response is empty."));
            }
        } else {
            if (mListener != null) {
                mListener.onSuccess(breezoMeterAQIDTO.getAqi());
            }
        }
    }
}
