/*
 * Grades of a reading, from best to worst, as returned by SensorThresholds.
 */
package com.dradevio.quarorix.main;

public enum SensorState {
    GREAT, GOOD, FAIR, POOR
}
