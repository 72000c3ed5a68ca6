/*
 * Fetches a device's intervals from the server for a date window and turns each one into a Tag,
 * handing the whole list to the listener. Both constructors widen the window by moving the start
 * one week earlier. A server error is reported through onFailure with no partial list. An
 * authorization error is rethrown out of execute.
 */
package com.dradevio.quarorix.connection.requests.tags;

import android.text.format.DateUtils;
import android.util.Log;

import com.dradevio.quarorix.connection.ClientFactory;
import com.dradevio.quarorix.connection.Request;
import com.dradevio.quarorix.model.Tag;
import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.domain.Interval;
import com.quarorix.liblabclient.domain.IntervalList;
import com.quarorix.liblabclient.exception.InternalServerErrorException;
import com.quarorix.liblabclient.exception.UnauthorizedException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Request to load the tags for the given device in the [start;end] range
 */
public class LoadTagsRequest extends Request {

    private static final String TAG = "LoadTagsRequest";
    private Date start;
    private Date end;
    private String uuid;
    private static final String NO_TAGS_LOADED = "No tags loaded.";
    private List<Tag> tagsLoaded;

    public LoadTagsRequest(String uuid, Date start, Date end, RequestListener listener) {
        super(listener);

        this.uuid = uuid;
        this.start = start;
        // This shifts the Date object that was passed in, not a copy, so the caller's start date
        // also moves back by one week.
        start.setTime(start.getTime() - DateUtils.WEEK_IN_MILLIS); // load tags one week earlier
        this.end = end;
    }

    public LoadTagsRequest(String uuid, Calendar start, Calendar end, RequestListener listener) {
        super(listener);

        this.uuid = uuid;
        // Calendar.getTime returns a new Date, so unlike the Date constructor, this shift leaves
        // the caller's Calendar untouched.
        this.start = start.getTime();
        this.start.setTime(this.start.getTime() - DateUtils.WEEK_IN_MILLIS); // load tags one week earlier
        this.end = end.getTime();

        Log.i(TAG, "LoadTagsRequest from "+this.start+" to "+this.end);
    }

    @Override
    public void execute() throws Exception {

        Device uClient = ClientFactory.buildLoggedDeviceClient(uuid, getCredentials().getJwt());
        try
        {
            IntervalList intervals = uClient.GetIntervals(start, end);
            // Built fresh on each execute, so running the request again does not pile up tags from
            // an earlier run.
            tagsLoaded = new ArrayList<>();

            for ( Interval interval : intervals )
            {
                tagsLoaded.add(new Tag(interval));
            }

        }
        catch( InternalServerErrorException e )
        {
            Log.e(TAG, "InternalServerErrorException " + e);
            if (mListener != null) {
                // Uses the single-argument onFailure, while the add and delete requests also pass
                // the tag that failed.
                mListener.onFailure(e);
            }
            return;
        }
        catch( UnauthorizedException e )
        {
            Log.e(TAG, "UnauthorizedException " + e);
            throw e;
        }

        // Reached only after a successful fetch; an empty interval list still gives onSuccess with
        // an empty list.
        if ( mListener != null )
        {
            mListener.onSuccess(tagsLoaded);
        }
    }
}
