/*
 * Humidity sensor holding an Integer reading under key "hum", formatted through humidity string
 * resources, with a placeholder when the value or context is missing.
 */
package com.dradevio.quarorix.model;

import android.content.Context;

import com.dradevio.quarorix.R;

import java.io.Serializable;

public class Humidity extends Sensor<Integer> implements Serializable {
    /**
     * With threshold 0, Sensor.isDangerous reports true for any reading of 0 or more.
     */
    static final int threshold = 0;
    private static String key = "hum";

    public Humidity() {
        super(null, threshold, key);
        setTitleIdentifier(R.string.humidity);
    }

    public Humidity(Integer value) {
        super(value, threshold, key);
        setTitleIdentifier(R.string.humidity);
    }

    @Override
    public String toString() {
        // A present value is printed bare, without the percent sign the placeholder carries.
        return value != null ? String.valueOf(value) : "… %";
    }

    @Override
    public String toStringWithUnit(Context context) {
        if (context == null) return "… %";
        return value != null ? super.toStringWithUnit(context, R.string.humidity_value)
                : context.getResources().getString(R.string.humidity_value_null);
    }

    @Override
    public int getUnitTextId() {
        return R.string.humidity_unit;
    }
}
