/*
 * Pollution-event payload that, besides the base fields, reads optional start and end times from
 * poleventflag. That entry holds a JSON object encoded as a string, so it is parsed a second time.
 * The times are epoch seconds turned into Calendar instances and carried through a Parcel as
 * Serializable values after the base fields.
 */
package com.dradevio.quarorix.notification;

import android.os.Parcel;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Calendar;

public class PollutionNotification extends NotificationPayload {
    private static final String TAG = "PollutionNotification";
    private Calendar startTime;
    private Calendar endTime;

    public PollutionNotification(String jsonPayload) {
        super(jsonPayload);
        JsonParser parser = new JsonParser();

        JsonObject obj = parser.parse(jsonPayload).getAsJsonObject();
        // getAsString requires poleventflag to be a JSON string rather than a nested object, which
        // is why its contents are parsed again below.
        String pollutionFlag = obj.get("poleventflag").getAsString();

        JsonObject poleventFlagObject = parser.parse(pollutionFlag).getAsJsonObject();

        if (poleventFlagObject.has("startTime")) {
            long startEpoch = poleventFlagObject.get("startTime").getAsLong();
            startTime = Calendar.getInstance();
            // Seconds are scaled to milliseconds, so a startTime of 1000 becomes 1,000,000 ms. A
            // missing key leaves startTime null.
            startTime.setTimeInMillis(startEpoch * 1000);
        }

        try {
            if (poleventFlagObject.has("endTime")) {
                // An explicit JSON null here makes getAsLong throw UnsupportedOperationException,
                // which is caught so endTime simply stays null.
                long endEpoch = poleventFlagObject.get("endTime").getAsLong();
                endTime = Calendar.getInstance();
                endTime.setTimeInMillis(endEpoch * 1000);
            }
        } catch (UnsupportedOperationException e) {
            // endTime is null
            Log.e(TAG, "endTime is null " + e);
        }
    }

    public PollutionNotification(Parcel in) {
        super(in);
        // Reads in the exact order writeToParcel writes: base fields, then startTime, then
        // endTime. Null times round-trip as null.
        startTime = (Calendar) in.readSerializable();
        endTime = (Calendar) in.readSerializable();
    }

    public static final Creator<PollutionNotification> CREATOR = new Creator<PollutionNotification>() {
        @Override
        public PollutionNotification createFromParcel(Parcel in) {
            return new PollutionNotification(in);
        }

        @Override
        public PollutionNotification[] newArray(int size) {
            return new PollutionNotification[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeSerializable(this.startTime);
        dest.writeSerializable(this.endTime);
    }

    public static boolean isJsonInstance(String jsonPayload) {
        JsonParser parser = new JsonParser();
        JsonObject obj = parser.parse(jsonPayload).getAsJsonObject();
        return obj.has("poleventflag")
                && obj.has("username")
                && obj.has("uuid")
                ;
    }

    @Override
    public String toString() {
        return "PollutionNotification{" +
                "startTime=" + startTime +
                ", endTime=" + endTime +
                "} " + super.toString();
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public Calendar getEndTime() {
        return endTime;
    }
}
