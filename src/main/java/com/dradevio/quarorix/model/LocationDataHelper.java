/*
 * Compares two LocationData null-safely on location, floor level and surface, returning false at
 * the first field that differs; both arguments must themselves be non-null.
 */
package com.dradevio.quarorix.model;

import com.quarorix.liblabclient.domain.LocationData;

public class LocationDataHelper {
    public static boolean equals(LocationData l1, LocationData l2) {
        // && binds tighter than ||, so each test reads: both null, or both non-null and equal.
        if (!((l1.getLocation() == null && l2.getLocation() == null) || (l1.getLocation() != null && l2.getLocation() != null) && l1.getLocation().equals(l2.getLocation()))) {
            return false;
        } else if (!((l1.getFloorLevel() == null && l2.getFloorLevel() == null) || (l1.getFloorLevel() != null && l2.getFloorLevel() != null) && l1.getFloorLevel().equals(l2.getFloorLevel()))) {
            return false;
        } else if (!((l1.getSurface() == null && l2.getSurface() == null) || (l1.getSurface() != null && l2.getSurface() != null) && l1.getSurface().equals(l2.getSurface()))) {
            return false;
        } else {
            return true;
        }
    }
}
