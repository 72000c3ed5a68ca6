package com.quarorix.liblabclient;

import com.quarorix.liblabclient.domain.AuthData;
import com.quarorix.liblabclient.domain.outdoor.CityStation;
import com.quarorix.liblabclient.domain.outdoor.StationData;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

// Outdoor lab client
public class Outdoor extends ApiClient {
    public Outdoor(String uuid) {
        super("outdoor", uuid);
        // Replaces the inherited URL template with one that has placeholders only for host,
        // version and resource name.
        this.sBaseUrl = "{host}/{version}/{what}/";
    }

    /**
     * API INTERVAL
     */
    public enum DataInterval {
        /**
         * Each value is the literal text sent as the interval query parameter.
         */
        H24("24h"),
        DAY("day"),
        WEEK("week"),
        MONTH("month"),
        LAST("last");

        String value;

        DataInterval(String type) {
            this.value = type;
        }
    }

    public static Outdoor Build(String uuid, String asUser, String password) {
        return Build(uuid, asUser, password, Outdoor.class);
    }

    public static Outdoor Build(String uuid, String jwt) {
        return Build(uuid, jwt, Outdoor.class);
    }

    public static Outdoor Build(String uuid) {
        return Build(uuid, Outdoor.class);
    }

    public static Outdoor Build(String uuid, AuthData auth) {
        return Build(uuid,auth,Outdoor.class);
    }

    /**
     * Fetch cities and provide a diff system based on time. It also fetch cities removed from list.
     *
     * @param lastSync Unix time in second
     * @return
     */
    public Cities allCities(final long lastSync) {
        // The provider defaults to "GR". For example, lastSync 1500000000 gives
        // "cities?lastsync=1500000000&provider=GR".
        return allCities(lastSync, "GR");
    }

    /**
     * Fetch cities and proide a diff system based on time.
     *
     * @param lastSync
     * @param provider
     * @return
     */
    public Cities allCities(final long lastSync, final String provider) {
        // The provider goes into the query unencoded.
        return prepRequest("get", "OutdoorLabHost", "cities?lastsync={lastsync}&provider={provider}"
                .replace("{lastsync}", lastSync + "").replace("{provider}", provider), Cities.class);
    }

    /**
     * Return station id to the nearest station.
     *
     * @param lat  WGS89
     * @param lon  WGS89
     */
    public Integer nearestStation(final double lat, final double lon) {
        return nearestStation(lat, lon, "GR");
    }

    /**
     * Return CityStation to the nearest station.
     *
     * @param lat  WGS89
     * @param lon  WGS89
     */
    public CityStation nearestStationDefinition(final double lat, final double lon) {
        return nearestStationDefinition(lat, lon, "GR");
    }

    /**
     * Return station id to the nearest station.
     *
     * @param lat  WGS89
     * @param lon  WGS89
     * @param provider
     */
    public Integer nearestStation(final double lat, final double lon, final String provider) {
        // lat + "" uses Double.toString, which switches to exponent form for small magnitudes. For
        // example, 48.85 gives "48.85" but 0.0001 gives "1.0E-4".
        return prepRequest("get", "OutdoorLabHost", "cities/near?lat={lat}&lon={lon}&provider={provider}"
                .replace("{lat}", lat + "").replace("{lon}", lon + "").replace("{provider}", provider), Integer.class);
    }

    /**
     * Return CityStation to the nearest station.
     *
     * @param lat  WGS89
     * @param lon  WGS89
     * @param provider
     */
    public CityStation nearestStationDefinition(final double lat, final double lon, final String provider) {
        // Same query as nearestStation plus info=full; the response is read as a CityStation
        // instead of an id.
        return prepRequest("get", "OutdoorLabHost", "cities/near?lat={lat}&lon={lon}&provider={provider}&info=full"
                .replace("{lat}", lat + "").replace("{lon}", lon + "").replace("{provider}", provider), CityStation.class);
    }

    /**
     * Return the station id of the best station with this name.
     *
     * @param cityName
     * @return
     */
    public Integer bestStation(final String cityName) {
        return bestStation(cityName, "GR");
    }

    /**
     * Return the station id of the best station with this name.
     *
     * @param cityName
     * @param provider
     * @return
     */
    public Integer bestStation(final String cityName, final String provider) {
        try {
            // URLEncoder turns spaces into "+", so "New York" is sent as "New+York".
            return prepRequest("get", "OutdoorLabHost", "cities/best_station?cityName={cityName}&provider={provider}"
                    .replace("{cityName}", URLEncoder.encode(cityName, "UTF-8")).replace("{provider}", provider), Integer.class);
        } catch (Exception e) {
            // The catch covers URLEncoder's checked UnsupportedEncodingException. It also wraps
            // anything thrown by prepRequest, and the NullPointerException from a null cityName,
            // in a RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Return last outdoor data.
     *
     * @param stationId
     * @return
     */
    public <T extends StationData> List<T> stationData(final Integer stationId, final DataInterval interval, final Class<T> dataClass) {
        // Arrays.asList wraps the single id. A null id reaches the query as the text "null".
        return stationData(Arrays.asList(stationId), interval, dataClass);
    }

    /**
     * Return last outdoor data.
     *
     * @param stationIds
     * @return
     */
    public <T extends StationData> List<T> stationData(final List<Integer> stationIds, final DataInterval interval, final Class<T> dataClass) {
        return prepRequestList("get", "OutdoorLabHost", "cities/data?stationIds={stationIds}&interval={interval}"
                .replace("{stationIds}", mkString(stationIds)).replace("{interval}", interval.value), dataClass);
    }

    /**
     * Joins the ids with commas, so [3, 17, 42] gives "3,17,42". A null or empty list gives "",
     * and a null element gives "null".
     */
    private String mkString(List<Integer> objects) {
        final StringBuffer out = new StringBuffer();
        String delim = "";

        if (objects != null && !objects.isEmpty()) {
            for (Integer i : objects) {
                out.append(delim).append(i);
                delim = ",";
            }
        }

        return out.toString();
    }

    /**
     * CityStation list
     */
    public static class Cities extends HashMap<String, List<List<Object>>> {
    }
}
