/*
 * Base for push payloads: reads username and uuid either from a JSON object string or from a
 * Parcel, and writes them back in that same order.
 */
package com.dradevio.quarorix.notification;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public abstract class NotificationPayload implements Parcelable {
    protected String userName;
    protected String uuid;

    public NotificationPayload(String jsonPayload) {
        JsonParser parser = new JsonParser();
        JsonObject obj = parser.parse(jsonPayload).getAsJsonObject();
        // An absent key makes obj.get return null, so a missing username or uuid ends in
        // NullPointerException here.
        userName = obj.get("username").getAsString();
        uuid = obj.get("uuid").getAsString();
    }

    public NotificationPayload(Parcel in) {
        userName = in.readString();
        uuid = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Subclasses append their own fields after these two, and their Parcel constructors must
        // call super first to read in the same order.
        dest.writeString(userName);
        dest.writeString(uuid);
    }

    @Override
    public String toString() {
        return "NotificationPayload{" +
                "userName='" + userName + '\'' +
                ", uuid='" + uuid + '\'' +
                '}';
    }

    public String getUserName() {
        return userName;
    }

    public String getUuid() {
        return uuid;
    }
}
