/*
 * Generic base for one sensor reading: a numeric value, a danger threshold of the same type, a key
 * and a title resource id, with display text built by feeding the value into string-resource
 * format patterns. Subclasses fix key, threshold and title in their constructors and supply the
 * unit-aware text and unit id.
 */
package com.dradevio.quarorix.model;

import android.content.Context;

import java.io.Serializable;

public abstract class Sensor<T extends Number & Comparable> implements Serializable {
    protected T value;
    protected T threshold;
    protected String key;
    /**
     * 0 means no title, and getTitle then returns an empty string.
     */
    protected int titleIdentifier = 0;

    protected Sensor(T value, T threshold, String key) {
        this.value = value;
        this.threshold = threshold;
        this.key = key;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle(Context context) {
        return titleIdentifier != 0 ? context.getResources().getString(titleIdentifier) : "";
    }

    public int getTitleIdentifier() {
        return titleIdentifier;
    }

    public void setTitleIdentifier(int titleIdentifier) {
        this.titleIdentifier = titleIdentifier;
    }

    /**
     * Overloads rather than overrides Object.equals and compares values only; keys and thresholds
     * are ignored.
     */
    public boolean equals(Sensor sensor) {
        return value != null ? value.equals(sensor.value) : sensor.value == null;
    }

    protected String toString(Context context, int preciseRes) {
        return value != null ? String.format(context.getResources().getString(preciseRes), value) : this.toString();
    }

    public String toStringWithUnit(Context context, int valPres) {
        if (context == null) return "...";
        return String.format(context.getResources().getString(valPres), value);
    }

    public abstract String toStringWithUnit(Context context);

    public abstract int getUnitTextId();

    @SuppressWarnings("unchecked")
    public boolean isDangerous() {
        // Value must be non-null, since compareTo is called on it; true when the value is at or
        // above the threshold, e.g. 50 against 50.
        return ((Comparable) value).compareTo(threshold) >= 0;
    }
}
