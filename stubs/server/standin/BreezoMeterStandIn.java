// Stands in for BreezoMeter's air quality API (GET https://api.breezometer.com/baqi/?lat=..&lon=..
// &fields=..&key=.., which Utils.resolveUrl sends to https://localhost:8443/api.breezometer.com/baqi/
// when DEV is set). It holds the outdoor readings that a run or test gives it, one index per place,
// and answers a query with the index of the place nearest to lat/lon, as JSON with the asked fields
// (breezometer_aqi). With no key, or no place known, it answers an error as BreezoMeter does.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class BreezoMeterStandIn {

    private static final class Place {
        final double lat, lon;
        final int aqi;

        Place(double lat, double lon, int aqi) {
            this.lat = lat;
            this.lon = lon;
            this.aqi = aqi;
        }
    }

    /** by city */
    private static final Map<String, Place> places = new HashMap<>();

    /** An outdoor reading: the air quality index (0 worst, 100 best) now in a city, placed at lat/lon. */
    public static void reading(String city, double lat, double lon, int aqi) {
        synchronized (places) {
            places.put(city, new Place(lat, lon, aqi));
        }
    }

    static void clear() {
        synchronized (places) {
            places.clear();
        }
    }

    static void handle(HttpExchange x) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = x.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], kv.length == 2 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        int code = 200;
        String out;
        Place nearest = null;
        try {
            double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
            synchronized (places) {
                for (Place p : places.values()) {
                    if (nearest == null || distance(p, lat, lon) < distance(nearest, lat, lon)) {
                        nearest = p;
                    }
                }
            }
        } catch (RuntimeException e) {
            code = 400;
        }
        if (q.get("key") == null || q.get("key").isEmpty()) {
            code = 401;
            out = "{\"data_valid\": false, \"error\": {\"code\": 401, \"message\": \"No API key\"}}";
        } else if (code != 200 || nearest == null) {
            code = code == 200 ? 404 : code;
            out = "{\"data_valid\": false, \"error\": {\"code\": " + code + ", \"message\": \"No data here\"}}";
        } else {
            String fields = q.getOrDefault("fields", "breezometer_aqi");
            StringBuilder b = new StringBuilder("{\"data_valid\": true");
            if (fields.contains("breezometer_aqi")) {
                b.append(", \"breezometer_aqi\": ").append(nearest.aqi);
            }
            out = b.append('}').toString();
        }
        byte[] bytes = out.getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        x.sendResponseHeaders(code, bytes.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(bytes);
        }
    }

    private static double distance(Place p, double lat, double lon) {
        double dLat = p.lat - lat, dLon = (p.lon - lon) * Math.cos(Math.toRadians(lat));
        return dLat * dLat + dLon * dLon;
    }
}
