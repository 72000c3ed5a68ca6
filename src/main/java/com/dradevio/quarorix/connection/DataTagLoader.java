/*
 * Loads datapoints and tags for one device over a time range by queueing two independent requests
 * on a RequestService and merging their results. Each request callback moves to the UI thread and
 * calls onDatapointsLoaded or onTagsLoaded. These store the list, report it or an error to the
 * optional listener, and fire onDataTagLoaded when both lists are present. startDate and endDate
 * bracket that span for getDuration. Static counters track loaders created and combined results
 * delivered.
 */
package com.dradevio.quarorix.connection;

import android.util.Log;

import com.dradevio.quarorix.connection.requests.quarorix.DatapointsRangeLoadRequest;
import com.dradevio.quarorix.connection.requests.tags.LoadTagsRequest;
import com.dradevio.quarorix.model.Datapoint;
import com.dradevio.quarorix.model.Tag;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DataTagLoader {

    /**
     * Error codes passed to onDataTagError, together with the matching messages below, so a
     * listener can tell which of the two requests failed.
     */
    public static final int DATAPOINTS_LOADING_ERROR = 0;
    public static final int TAGS_LOADING_ERROR = 1;
    public static final String DATAPOINTS_LOADING_ERROR_MESSAGE = "Error during datapoints loading";
    public static final String TAGS_LOADING_ERROR_MESSAGE = "Error during tags loading";
    private static final String TAG = "DataTagLoader";
    private final String uuid;
    /**
     * May be null. Results are then stored, but nothing is reported, and the combined callback
     * never fires.
     */
    private OnDataTagLoadedListener listener;
    /**
     * Bound both requests: datapoints receive them as epoch seconds, tags as Date objects.
     */
    private Calendar startTime, endTime;
    /**
     * startDate is set when execute begins; endDate is set when both lists are present and a
     * listener exists.
     */
    private Date startDate, endDate;
    private int step;
    /**
     * Null until the matching request succeeds. Both fields must be non-null for the combined
     * callback to fire.
     */
    private List<Tag> tagList;
    private List<Datapoint> datapointList;
    private RequestService requestServiceInstance;

    /**
     * Static across all loaders. createdCount grows on each construction and receivedCount on each
     * combined callback; neither is ever reset.
     */
    private static int createdCount = 0;
    private static int receivedCount = 0;

    public DataTagLoader(String uuid, Calendar startTime, Calendar endTime, int step, RequestService requestServiceInstance) {
        this(uuid, startTime, endTime, step, requestServiceInstance, null);
    }

    public DataTagLoader(String uuid, Calendar startTime, Calendar endTime, int step, RequestService requestServiceInstance,
                         OnDataTagLoadedListener listener) {

        this.uuid = uuid;
        this.startTime = startTime;
        this.endTime = endTime;
        this.step = step;
        this.listener = listener;
        this.requestServiceInstance = requestServiceInstance;

        createdCount++;
    }

    /**
     * Queues both requests back to back, so they can finish in either order. Each result is handed
     * to the UI thread before it is processed, which keeps the shared fields on one thread.
     */
    public void execute() {
        startDate = new Date();

        // Milliseconds become seconds by integer division, so 90500 ms is sent as 90 s. step is
        // passed through unchanged.
        final DatapointsRangeLoadRequest datapointsRangeLoadRequest = new DatapointsRangeLoadRequest(uuid,
                startTime.getTimeInMillis() / 1000, endTime.getTimeInMillis() / 1000, step,
                new Request.RequestListener() {
                    @Override
                    public void onSuccess(Object... args) {
                        // args[0] is taken as the list. If it is null, onDatapointsLoaded treats
                        // it like a failure and reports DATAPOINTS_LOADING_ERROR.
                        final List datapointList = (List) args[0];
                        requestServiceInstance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onDatapointsLoaded(datapointList);
                            }
                        });
                    }

                    @Override
                    public void onFailure(Object... args) {
                        // A failure is reported as DATAPOINTS_LOADING_ERROR, and onDataTagLoaded
                        // does not fire for this run.
                        if(args[0] != null) {
                            Exception e = (Exception) args[0];
                            Log.e(TAG, "DatapointsRangeLoadRequest failed : " + e.getMessage());
                        }
                        requestServiceInstance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onDatapointsLoaded(null);
                            }
                        });
                    }
                });
        requestServiceInstance.addRequestToQueue(datapointsRangeLoadRequest);

        // Unlike the datapoints request, the tags request receives the range as Date objects
        // rather than seconds.
        final LoadTagsRequest loadTagsRequest = new LoadTagsRequest(uuid, startTime.getTime(), endTime.getTime(),
                new Request.RequestListener() {
                    @Override
                    public void onSuccess(Object... args) {
                        final ArrayList tagList = (ArrayList) args[0];
                        requestServiceInstance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onTagsLoaded(tagList);
                            }
                        });
                    }

                    @Override
                    public void onFailure(Object... args) {
                        // Mirrors the datapoints failure path. It logs the exception when one is
                        // given, then passes null so onTagsLoaded reports TAGS_LOADING_ERROR.
                        if(args[0] != null) {
                            Exception e = (Exception) args[0];
                            Log.e(TAG, "LoadTagsRequest failed : " + e.getMessage());
                        }
                        requestServiceInstance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onTagsLoaded(null);
                            }
                        });
                    }
                });
        requestServiceInstance.addRequestToQueue(loadTagsRequest);
    }

    /**
     * Runs on the UI thread. A null list means failure and leaves any previously stored list in
     * place; otherwise the list is stored and forwarded.
     */
    private void onDatapointsLoaded(List<Datapoint> datapointList) {
        if (datapointList == null) {
            if (listener != null) {
                requestServiceInstance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDataTagError(DATAPOINTS_LOADING_ERROR_MESSAGE, DATAPOINTS_LOADING_ERROR);
                    }
                });
            }
        } else {
            this.datapointList = datapointList;
            if (listener != null) {
                requestServiceInstance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDatapointsLoaded(DataTagLoader.this.datapointList);
                    }
                });
            }
        }

        // The tags may have arrived first; then the combined callback fires here.
        if (listener != null && this.datapointList != null && tagList != null) {
            // Counts one completed pair. Setting endDate here makes getDuration stop returning -1.
            receivedCount++;
            endDate = new Date();

            requestServiceInstance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onDataTagLoaded(DataTagLoader.this.datapointList, tagList);
                }
            });
        }
    }

    private void onTagsLoaded(List<Tag> tagList) {

        if (tagList == null) {
            if (listener != null) {
                requestServiceInstance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDataTagError(TAGS_LOADING_ERROR_MESSAGE, TAGS_LOADING_ERROR);
                    }
                });
            }
        } else {
            this.tagList = tagList;
            if (listener != null) {
                // Called directly rather than posted through runOnUiThread like the other listener
                // calls; this method already runs on the UI thread.
                listener.onTagsLoaded(tagList);
            }
        }

        // The combined callback needs a listener and both lists non-null. onDatapointsLoaded makes
        // the same check, so it fires once, for whichever list arrives second.
        if (listener != null && datapointList != null && this.tagList != null) {
            receivedCount++;
            endDate = new Date();

            requestServiceInstance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onDataTagLoaded(datapointList, DataTagLoader.this.tagList);
                }
            });
        }
    }

    public void setOnDataTagLoadedListener(OnDataTagLoadedListener listener) {
        this.listener = listener;
    }

    public interface OnDataTagLoadedListener {
        void onDatapointsLoaded(List<Datapoint> datapointList);

        void onTagsLoaded(List<Tag> tagList);

        void onDataTagLoaded(List<Datapoint> datapointList, List<Tag> tagList);

        void onDataTagError(String errorMessage, int errorCode);
    }

    /**
     * Returns the milliseconds from execute to the combined result. It stays -1 if either request
     * failed, if there is no listener, or if the loader has not finished.
     */
    public long getDuration() {
        return endDate == null ? -1 : endDate.getTime() - startDate.getTime();
    }
}
