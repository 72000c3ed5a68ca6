/*
 * Payload type carrying only the base username and uuid fields, parcelled through the base class.
 */
package com.dradevio.quarorix.notification;

import android.os.Parcel;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class TocTocNotification extends NotificationPayload {

    public TocTocNotification(String jsonPayload) {
        super(jsonPayload);
    }

    public TocTocNotification(Parcel in) {
        super(in);
    }

    public static final Creator<TocTocNotification> CREATOR = new Creator<TocTocNotification>() {
        @Override
        public TocTocNotification createFromParcel(Parcel in) {
            return new TocTocNotification(in);
        }

        @Override
        public TocTocNotification[] newArray(int size) {
            return new TocTocNotification[size];
        }
    };

    /**
     * Only uuid is required, so any location or pollution payload also matches, which is why
     * ReceivingService tests this type after those two. A payload with uuid but no username passes
     * here yet fails in the base constructor.
     */
    public static boolean isJsonInstance(String jsonPayload) {
        JsonParser parser = new JsonParser();
        JsonObject obj = parser.parse(jsonPayload).getAsJsonObject();
        return obj.has("uuid");
    }

    @Override
    public String toString() {
        return "TocTocNotification{} " + super.toString();
    }
}
