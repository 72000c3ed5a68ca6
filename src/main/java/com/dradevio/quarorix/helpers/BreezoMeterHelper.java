/*
 * Checks a location's country code against a fixed list of allowed codes, with no state beyond
 * that static list.
 */
package com.dradevio.quarorix.helpers;

import com.quarorix.liblabclient.domain.GeoLocation;

import java.util.Arrays;
import java.util.List;

public class BreezoMeterHelper {

    private static List<String> allowedCountryCodes = Arrays.asList("DK", "FR", "DE", "ES", "IE", "GB", "JP", "HK", "KR", "US", "IL", "CA", "TW", "BE", "AT", "CH", "SG", "NL", "SE",
            "FI", "NO", "IT", "LU", "PT", "DE", "PL");

    public static boolean isGeoLocationAllowed(GeoLocation geoLocation) {
        if (geoLocation == null) throw new IllegalArgumentException("geoLocation parameter must not be null");
        // The match is exact and case-sensitive, so a lowercase code, a null code or an unlisted
        // code returns false.
        return allowedCountryCodes.contains(geoLocation.getCountryCode());
    }

}
