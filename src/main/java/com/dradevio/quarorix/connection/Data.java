/*
 * Holds process-wide static flags and the latest map thresholds, shared across callers without
 * synchronization; getMapThresholds returns null until setMapThresholds runs.
 */
package com.dradevio.quarorix.connection;

import com.quarorix.liblabclient.domain.MapThresholds;

public class Data {

    static MapThresholds mapThresholds;
    public static Boolean isAccountJustCreated = false;
    public static Boolean isAddingQuarorixAndConnected = false;
    public static boolean isConnected;

    public static MapThresholds getMapThresholds() {
        return mapThresholds;
    }

    public static void setMapThresholds(MapThresholds mapThresholds) {
        Data.mapThresholds = mapThresholds;
    }
}
