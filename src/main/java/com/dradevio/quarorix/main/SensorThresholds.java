/*
 * Holds three rising cut-off values per measure and grades a reading against them. BREEZOMETER
 * uses the same bounds as GLOBAL_INDEX.
 */
package com.dradevio.quarorix.main;

import java.io.Serializable;

public enum SensorThresholds implements Serializable {
    GLOBAL_INDEX(25, 50, 75),
    PM(12.5f, 25, 37.5f),
    CO2(625, 1300, 1925),
    VOC(150, 300, 450),
    BREEZOMETER(25, 50, 75);

    public final float good;
    public final float fair;
    public final float poor;

    SensorThresholds(float good, float fair, float poor) {
        this.good = good;
        this.fair = fair;
        this.poor = poor;
    }

    /**
     * Each bound is an exclusive upper limit. For PM, 12.4 is GREAT, 12.5 is GOOD, and 37.5 or
     * more is POOR. NaN fails every comparison, so it is POOR.
     */
    public SensorState getSensorState(float value) {
        if (value < good) {
            return SensorState.GREAT;
        } else if (value < fair) {
            return SensorState.GOOD;
        } else if (value < poor) {
            return SensorState.FAIR;
        } else {
            return SensorState.POOR;
        }
    }

}
