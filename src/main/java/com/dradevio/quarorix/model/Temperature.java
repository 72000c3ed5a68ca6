/*
 * Temperature sensor whose Double value is kept in Celsius under key "tmp" and converted to
 * Fahrenheit only for display. Text can follow an explicit TemperatureUnit or the unit stored in
 * User; the unit-bearing output comes from the TemperatureUnit overload, while the Context-only
 * overload yields just a placeholder.
 */
package com.dradevio.quarorix.model;

import android.content.Context;
import android.support.annotation.NonNull;

import com.dradevio.quarorix.R;
import com.dradevio.quarorix.helpers.TemperatureUnit;

import java.io.Serializable;

public class Temperature extends Sensor<Double> implements Serializable {
    static final double threshold = 0D;
    private static String key = "tmp";

    public Temperature() {
        super(null, threshold, key);
        this.setTitleIdentifier(R.string.temperature);
    }

    public Temperature(Double value) {
        super(value, threshold, key);
        this.setTitleIdentifier(R.string.temperature);
    }

    public String toString(TemperatureUnit tempUnit, Context context) {
        if (context == null || value == null) return "… °";
        if (tempUnit == TemperatureUnit.CELSIUS) {
            return String.format(context.getResources().getString(R.string.default_sensor_precision), value);
        }
        return String.format(context.getResources().getString(R.string.default_sensor_precision), toFahrenheit(value));
    }

    @Override
    public String toString() {
        if (value == null) {
            return "… °";
        }

        // Uses the unit selected in User, so the output changes when that setting changes, even
        // though the stored value does not.
        if (User.getTemperatureUnit() == TemperatureUnit.CELSIUS) {
            return String.format("%.1f", value);
        }
        return String.format("%.1f", toFahrenheit(value));
    }

    @Override
    public int getUnitTextId() {
        return User.getTemperatureUnit().getAbbreviationId();
    }

    /**
     * A null value gets the unit-specific placeholder string, and a non-null value is converted
     * first when the unit is not Celsius.
     */
    public String toStringWithUnit(TemperatureUnit tempUnit, @NonNull Context context) {
        if (context == null) return "… °";
        if (tempUnit == TemperatureUnit.CELSIUS) {
            return value != null ? String.format(context.getResources().getString(R.string.celsius_value_abbrev), value)
                    : context.getResources().getString(R.string.celsius_value_abbrev_null);
        }
        return value != null ? String.format(context.getResources().getString(R.string.fahrenheit_value_abbrev), toFahrenheit(value))
                : context.getResources().getString(R.string.fahrenheit_value_abbrev_null);
    }

    @Override
    public String toStringWithUnit(Context context) {
        return "...";
    }


    public static double toCelsius(double fahrenheit) {
        return (fahrenheit - 32) * 5 / 9;
    }

    /**
     * E.g. 20 °C gives 20 * 9 / 5 + 32 = 68 °F, and toCelsius reverses it: (68 - 32) * 5 / 9 = 20.
     */
    public static double toFahrenheit(double celsius) {
        return celsius * 9 / 5 + 32;
    }
}
