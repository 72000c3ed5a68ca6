/*
 * Lists two temperature units, each with a display name and a string resource for its
 * abbreviation. A default unit is chosen once, from the device time zone, when the enum class
 * loads. getByName maps a stored display name back to its unit.
 */
package com.dradevio.quarorix.helpers;

import com.dradevio.quarorix.R;

import java.util.Calendar;
import java.util.TimeZone;

public enum TemperatureUnit {

    CELSIUS("Celsius", R.string.celsius_abbrev),
    FAHRENHEIT("Fahrenheit", R.string.fahrenheit_abbrev);

    private static TemperatureUnit defaultUnit;

    static {
        TimeZone timeZone = Calendar.getInstance().getTimeZone();
        int rawTimeOffset = timeZone.getRawOffset();
        // The raw offset is in milliseconds, so this range is UTC-10:00 to UTC-5:00 inclusive. For
        // example, -18,000,000 (UTC-5) picks Fahrenheit and 0 picks Celsius, and daylight saving
        // is not counted.
        if (rawTimeOffset >= -36000000 && rawTimeOffset <= -18000000) { // between -5h and -10h from gmt time
            defaultUnit = FAHRENHEIT;
        } else {
            defaultUnit = CELSIUS;
        }
    }

    private String name;
    private int abbreviationId;

    TemperatureUnit(String name, int abbreviationId) {
        this.name = name;
        this.abbreviationId = abbreviationId;
    }

    public String getName() {
        return name;
    }

    public int getAbbreviationId() {
        return abbreviationId;
    }

    public static TemperatureUnit getDefaultUnit() {
        return defaultUnit;
    }

    public static TemperatureUnit getByName(String name) {
        for (TemperatureUnit unit : values()) {
            if (unit.getName().equals(name)) {
                return unit;
            }
        }
        // The match is exact and case-sensitive on "Celsius" or "Fahrenheit", so any other name,
        // including null, gives null.
        return null;
    }
}
