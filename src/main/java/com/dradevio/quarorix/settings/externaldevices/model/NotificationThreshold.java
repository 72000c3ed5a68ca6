/*
 * Three notification thresholds, each holding a fixed minimum, maximum, default value and string
 * key.
 */
package com.dradevio.quarorix.settings.externaldevices.model;

public enum NotificationThreshold {

    VOC(125, 600, 300, "voc"),
    PM(0, 60, 25, "pm"),
    CO2(450, 2000, 1300, "co2");

    public final static String LUXGEO_ID = "luxgeo";
    public final static String NEST_ID = "nest_thermostat";

    public final int minimum;
    public final int maximum;
    public final int defaultValue;

    public final String key;

    NotificationThreshold(int minimum, int maximum, int defaultValue, String key) {
        this.minimum = minimum;
        this.maximum = maximum;
        this.defaultValue = defaultValue;
        this.key = key;
    }

    /**
     * Span of the allowed range, maximum minus minimum: VOC gives 600 - 125 = 475, PM gives 60 and
     * CO2 gives 1550.
     */
    public int getLength() {
        return maximum - minimum;
    }

    public String getKey() {
        return key;
    }
}
