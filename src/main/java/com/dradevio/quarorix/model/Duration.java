/*
 * Base for a chart time span: subclasses give its start and axis labels, while the base keeps a
 * sampling value and phrases whole days ago.
 */
package com.dradevio.quarorix.model;

import android.content.Context;

import com.dradevio.quarorix.R;

import java.util.Calendar;

public abstract class Duration {
    private int sampling;

    public Duration(int sampling) {
        this.sampling = sampling;
    }

    public abstract String getGraticule(Context c, Calendar left);

    public abstract Calendar getStart();


    public int getSampling() {
        return sampling;
    }

    public String getResume(Context c, Calendar left, Calendar right) {
        Calendar now = Calendar.getInstance();
        left.get(Calendar.DAY_OF_MONTH);
        left.get(Calendar.MONTH);

        long secDiff = (now.getTimeInMillis() - left.getTimeInMillis()) / 1000;
        // Integer division truncates toward zero, so 36 hours ago gives 1, and 36 hours ahead
        // gives -1, shown as 1 after Math.abs.
        int days = (int) Math.floor(secDiff / 86400);
        return String.format(c.getResources().getString(R.string.days_ago), Math.abs(days));
    }
}
