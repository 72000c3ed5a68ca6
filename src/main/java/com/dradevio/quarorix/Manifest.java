/*
 * Holds the name of the app's custom cloud-to-device message permission.
 */
package com.dradevio.quarorix;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.dradevio.quarorix.permission.C2D_MESSAGE";
    }
}
