/*
 * Represents a carbon dioxide reading as an Integer sensor under key "co2", the same name
 * Datapoint matches in a sample strip. Its text helpers fall back to a placeholder when no value
 * is present.
 */
package com.dradevio.quarorix.model;

import android.content.Context;

import com.dradevio.quarorix.R;

import java.io.Serializable;

public class CarbonDioxide extends Sensor<Integer> implements Serializable {

    static final int threshold = 0;
    private static String key = "co2";

    /**
     * The no-arg form leaves the value null, so toString shows "..." and toStringWithUnit uses the
     * null-value string.
     */
    public CarbonDioxide() {
        super(null, threshold, key);

        this.setTitleIdentifier(R.string.carbon_dioxide);
    }

    public CarbonDioxide(int value) {
        super(value, threshold, key);

        this.setTitleIdentifier(R.string.carbon_dioxide);
    }

    @Override
    public String toString() {
        return value != null ? String.valueOf(value) : "...";
    }

    @Override
    public String toStringWithUnit(final Context context) {
        return value != null ?
                super.toStringWithUnit(context, R.string.carbon_dioxide_value) :
                context.getResources().getString(R.string.carbon_dioxide_value_null);
    }

    @Override
    public int getUnitTextId() {
        return R.string.carbon_dioxide_unit;
    }
}
