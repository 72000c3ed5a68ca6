/*
 * Particulate-matter sensor holding a Double under key "pm", with plain, resource-precision and
 * unit-bearing text forms that fall back to placeholders when no value is set.
 */
package com.dradevio.quarorix.model;

import android.content.Context;

import com.dradevio.quarorix.R;

import java.io.Serializable;

public class ParticulateMatter extends Sensor<Double> implements Serializable {
    static final double threshold = 0D;
    private static String key = "pm";

    public ParticulateMatter() {
        super(null, threshold, key);
        setTitleIdentifier(R.string.particulate_matter);
    }

    public ParticulateMatter(double value) {
        super(value, threshold, key);
        setTitleIdentifier(R.string.particulate_matter);
    }

    public String toString(Context context) {
        // Uses the default_sensor_precision format when a value exists, otherwise the plain
        // toString placeholder.
        return super.toString(context, R.string.default_sensor_precision);
    }

    @Override
    public String toString() {
        // Formats with the default locale, e.g. 12.34 becomes "12.3" in an English locale.
        return value != null ? String.format("%.1f", value) : "...";
    }

    @Override
    public String toStringWithUnit(Context context) {
        return value != null ? super.toStringWithUnit(context, R.string.particulate_matter_value)
                : context.getResources().getString(R.string.particulate_matter_value_null);
    }

    @Override
    public int getUnitTextId() {
        return R.string.particulate_matter_unit;
    }

}
