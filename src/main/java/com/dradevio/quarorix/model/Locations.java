package com.dradevio.quarorix.model;

import android.content.Context;

import com.dradevio.quarorix.R;
import com.quarorix.liblabclient.domain.LocationData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Static registry of the built-in room slugs and the app-wide current location.
 */
public class Locations {
    // default locations
    private static final Map<String, String> DEFAULT_LOCATIONS = new HashMap<>();
    private static final ArrayList<String> ORDERED_LOCATIONS = new ArrayList<>();

    // current location
    private static LocationData currentLocation;

    /**
     * Init the default locations in Locations.DEFAULT_LOCATIONS
     *
     * @param context Context used to resolve the translated location names
     */
    public static void init(Context context) {
        // The values are localized names, so they follow the language of the context given to
        // init.
        DEFAULT_LOCATIONS.put("living_room", context.getResources().getString(R.string.living_room));
        DEFAULT_LOCATIONS.put("kitchen", context.getResources().getString(R.string.kitchen));
        DEFAULT_LOCATIONS.put("bedroom", context.getResources().getString(R.string.bedroom));
        DEFAULT_LOCATIONS.put("play_room", context.getResources().getString(R.string.play_room));
        DEFAULT_LOCATIONS.put("hall", context.getResources().getString(R.string.hall));
        DEFAULT_LOCATIONS.put("bathroom", context.getResources().getString(R.string.bathroom));
        DEFAULT_LOCATIONS.put("office", context.getResources().getString(R.string.office));

        // and order
        ORDERED_LOCATIONS.add("living_room");
        ORDERED_LOCATIONS.add("kitchen");
        ORDERED_LOCATIONS.add("bedroom");
        ORDERED_LOCATIONS.add("play_room");
        ORDERED_LOCATIONS.add("hall");
        ORDERED_LOCATIONS.add("bathroom");
        ORDERED_LOCATIONS.add("office");
    }

    /**
     * @return current location
     */
    public static LocationData getCurrentLocation() {
        // Null until setCurrentLocation is called.
        return currentLocation;
    }

    /**
     * Set the current location.
     *
     * @param location Current location
     */
    public static void setCurrentLocation(LocationData location) {
        currentLocation = location;
    }

    /**
     * Map of default locations keyed by location slug, with translated names as values.
     * It is empty until {@link #init(Context)} has been called.
     *
     * @return Map of default locations keyed by location slug
     */
    public static Map<String, String> getDefaultLocations() {
        return DEFAULT_LOCATIONS;
    }

    /**
     * Get translated display
     *
     * @param key Location slug e.g. living_room (and not 'Living Room')
     * @return Translated display name or the `key` passed to the function if no match could be found
     */
    public static String getLocationDisplay(String key) {
        // The lookup is lowercase, so "Kitchen" matches "kitchen". On a miss the original,
        // unlowered key is returned. The key must be non-null.
        String name = DEFAULT_LOCATIONS.get(key.toLowerCase());
        if (name != null) {
            return name;
        } else {
            return key;
        }
    }

    /**
     * Test if location slug is among the default locations
     *
     * @param location Location data to test
     * @return true if default location slug, false otherwise
     */
    public static boolean isDefaultLocation(LocationData location) {
        // The location slug must be non-null. The match ignores case, like getLocationDisplay.
        return DEFAULT_LOCATIONS.containsKey(location.getLocation().toLowerCase());
    }

    /**
     * Get default location at `index`
     *
     * @param index Index of default location
     * @return Key (non-translated) at asked `index`
     */
    public static String get(int index) {
        // Index range is 0 to getCount() - 1, and only after init.
        return ORDERED_LOCATIONS.get(index);
    }

    /**
     * @return Number of default locations
     */
    public static int getCount() {
        return DEFAULT_LOCATIONS.size();
    }
}
