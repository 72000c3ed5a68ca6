/*
 * Sensor for the overall pollution index, an Integer under key "allpollu" with danger threshold
 * 50, where both null and -1 mean no reading and render as placeholders.
 */
package com.dradevio.quarorix.model;

import android.content.Context;

import com.dradevio.quarorix.R;

import java.io.Serializable;

public class GlobalIndex extends Sensor<Integer> implements Serializable {
    /**
     * Sensor.isDangerous reports true from 50 upward, e.g. for 50 or 73.
     */
    static final int threshold = 50;
    private static String key = "allpollu";

    public GlobalIndex() {
        super(null, threshold, key);
        setTitleIdentifier(R.string.global_pollution_index);
    }

    public GlobalIndex(int value) {
        super(value, threshold, key);
        setTitleIdentifier(R.string.global_pollution_index);
    }

    @Override
    public String toString() {
        return value != null && value != -1 ? String.valueOf(value) : "...";
    }

    @Override
    public String toStringWithUnit(Context context) {
        // Checked here because the null-value branch reads resources directly.
        if (context == null) return "...";
        return value != null && value != -1 ? super.toStringWithUnit(context, R.string.global_index_value)
                : context.getResources().getString(R.string.global_index_value_null);
    }

    @Override
    public int getUnitTextId() {
        return R.string.global_index_unit;
    }
}
