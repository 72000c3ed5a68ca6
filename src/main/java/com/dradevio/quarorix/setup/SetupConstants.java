/*
 * Keys, mode names and codes shared by the setup screens for intent extras, saved state and
 * activity results.
 */
package com.dradevio.quarorix.setup;

public class SetupConstants {
    public static final int RC_CASCADE_FINISH = 1;
    public static final String EXTRA_SETUP_MODE = "SETUP_MODE";

    public static final String EXTRA_DEVICE_INFO_DATA = "DEVICE_INFO_DATA";

    public static final String SETUP_MODE_SETUP = "SETUP_MODE_SETUP";
    public static final String SETUP_MODE_ADD_QUARORIX_CONNECTED = "SETUP_MODE_ADD_QUARORIX_CONNECTED";
    public static final String SETUP_MODE_WIFI = "SETUP_MODE_WIFI";

    public static final String STATE_USER_AUTH = "USER_AUTH";
    /**
     * The same string as the extra, so intent extras and saved state read the device under one
     * key.
     */
    public static final String STATE_DEVICE_INFO_DATA = EXTRA_DEVICE_INFO_DATA;

    public static final int RC_DO_CASCADE_FINISH_RESULT = 1;

}
