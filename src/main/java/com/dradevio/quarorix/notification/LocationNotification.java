/*
 * Notification payload for location events that adds nothing to the base username and uuid fields.
 * CREATOR rebuilds it from a Parcel written by the base class.
 */
package com.dradevio.quarorix.notification;

import android.os.Parcel;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class LocationNotification extends NotificationPayload {

    public LocationNotification(String jsonPayload) {
        super(jsonPayload);
    }

    public LocationNotification(Parcel in) {
        super(in);
    }

    public static final Creator<LocationNotification> CREATOR = new Creator<LocationNotification>() {
        @Override
        public LocationNotification createFromParcel(Parcel in) {
            return new LocationNotification(in);
        }

        @Override
        public LocationNotification[] newArray(int size) {
            return new LocationNotification[size];
        }
    };

    /**
     * Recognises a location payload by the presence of the location, username and uuid keys,
     * without checking their values. The input must parse as a JSON object or Gson throws.
     */
    public static boolean isJsonInstance(String jsonPayload) {
        JsonParser parser = new JsonParser();
        JsonObject obj = parser.parse(jsonPayload).getAsJsonObject();
        return obj.has("location")
                && obj.has("username")
                && obj.has("uuid")
                ;
    }

    @Override
    public String toString() {
        return "LocationNotification{} " + super.toString();
    }
}
