/*
 * Sensor reading for volatile compounds, keyed "voc" with a threshold of 0, whose value may be
 * absent until a measurement arrives.
 */
package com.dradevio.quarorix.model;

import android.content.Context;

import com.dradevio.quarorix.R;

import java.io.Serializable;

public class VolatileCompound extends Sensor<Integer> implements Serializable {

    private static String key = "voc";
    final static int threshold = 0;

    public VolatileCompound() {
        super(null, threshold, key);
        super.setTitleIdentifier(R.string.volatile_compounds);
    }

    public VolatileCompound(int value) {
        super(value, threshold, key);
        super.setTitleIdentifier(R.string.volatile_compounds);
    }

    public String toString() {
        // A missing value renders as "..." here and as the dedicated null string resource in
        // toStringWithUnit, instead of formatting null.
        return value != null ? String.valueOf(value) : "...";
    }

    public String toStringWithUnit(Context context) {
        return (value != null) ? super.toStringWithUnit(context, R.string.volatile_compounds_value) : context.getResources().getString(R.string.volatile_compounds_value_null);
    }

    public int getUnitTextId() {
        return R.string.volatile_compounds_unit;
    }
}
