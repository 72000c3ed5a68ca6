/*
 * Static registry of one shared, value-less Sensor instance per MeasureType, created at class
 * load; TIME has no entry, so get returns null for it.
 */
package com.dradevio.quarorix.model;

import java.util.HashMap;

public class Metrics {
    private static final HashMap<MeasureType, Sensor> metrics;

    static {
        metrics = new HashMap<>();
        metrics.put(MeasureType.PM, new ParticulateMatter());
        metrics.put(MeasureType.TMP, new Temperature());
        metrics.put(MeasureType.HUM, new Humidity());
        metrics.put(MeasureType.CO2, new CarbonDioxide());
        metrics.put(MeasureType.VOC, new VolatileCompound());
        metrics.put(MeasureType.RAWL, new GlobalIndex());
    }

    public static Sensor get(MeasureType measureType) {
        return metrics.get(measureType);
    }

    /**
     * Returns the live map, so callers' changes affect every later get.
     */
    public static HashMap<MeasureType, Sensor> getMetrics() {
        return metrics;
    }
}
