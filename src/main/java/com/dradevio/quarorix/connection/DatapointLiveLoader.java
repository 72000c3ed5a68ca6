/*
 * Fetches the latest datapoint for a device, but skips the network when the caller's previous
 * datapoint is at most five seconds old. Otherwise an AsyncTask runs on a new thread. It builds a
 * Device client from the uuid and the stored user JWT and requests the last datapoint. Then, on
 * the UI thread, it turns the first row of the returned strip into a Datapoint, caches it through
 * Datapoint.setLast and passes it to the Receiver. Errors from the request or from the conversion
 * reach Receiver.failed.
 */
package com.dradevio.quarorix.connection;

import android.os.AsyncTask;
import android.util.Log;

import com.dradevio.quarorix.model.Datapoint;
import com.dradevio.quarorix.model.User;
import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.domain.DatapointStrip;
import com.quarorix.liblabclient.exception.ForbiddenException;
import com.quarorix.liblabclient.exception.InternalServerErrorException;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executor;

public class DatapointLiveLoader {

    private static final long MINIMUM_REFRESH_INTERVAL = 5 * 1000; // 5sec

    /**
     * loaded receives null when the server returns an empty strip. failed carries no detail about
     * the cause.
     */
    public interface Receiver {
        void loaded(Datapoint datapoint);

        void failed();
    }

    /**
     * All work starts in the RequestAsync constructor, so no handle is returned. When previous is
     * fresh, callback.loaded runs synchronously before load returns.
     */
    public void load(String uuid, Datapoint previous, Receiver callback) {
        new RequestAsync(uuid, previous, callback);
    }

    private class RequestAsync extends AsyncTask<Void, Integer, Void> {

        private String uuid;
        private Object answer;
        private Receiver callback;
        private boolean isError = false;
        private Datapoint lastDatapoint;

        public RequestAsync(String uuid, Datapoint previous, Receiver callback) {
            this.callback = callback;
            this.uuid = uuid;
            // Example: with now at 100000 ms, a previous datapoint stamped 95000 ms or later is
            // returned as is, while 94999 ms triggers a request.
            Calendar now = Calendar.getInstance();

            // if the last datapoint is potentially recent (5sec)
            // return it instead of doing a REST API request
            if (previous != null && previous.getTime().getTimeInMillis() >= now.getTimeInMillis() - MINIMUM_REFRESH_INTERVAL) {
                if (callback != null) {
                    callback.loaded(previous);
                }
            } else {
                // This executor starts a new thread for each task, so the request does not wait
                // behind other AsyncTasks on the default serial executor.
                executeOnExecutor(new Executor() {
                    @Override
                    public void execute(Runnable runnable) {
                        new Thread(runnable).start();
                    }
                });
            }
        }

        @Override
        protected Void doInBackground(Void... param) {
            Log.w("bigint DataptLiveLoader", "OK");
            Log.w("bigint", "DatapointLiveLoader: " + uuid);
            // A client is built fresh for each request, using the JWT currently held by the User
            // model.
            Device client = ClientFactory.buildLoggedDeviceClient(uuid, User.getJwt());
            try {
                // Any failure sets isError, and onPostExecute then calls callback.failed() on the
                // UI thread.
                answer = client.GetDatapointLast(0, 0);
            } catch (InternalServerErrorException e) {
                Log.w("bigint", "DatapointLiveLoader: InternalServerErrorException " + e.toString());
                isError = true;
            } catch (ForbiddenException e) {
                isError = true;
            } catch (Exception e) {
                isError = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if (isError) {
                    if (callback != null) {
                        callback.failed();
                    }
                } else {
                    // The raw answer is cast to DatapointStrip, and only its first row is used.
                    // Any exception here, such as a failed cast, is caught below and reported
                    // through failed.
                    DatapointStrip strip = (DatapointStrip) answer;
                    List<List<Number>> list = strip.getDatapoints();
                    // An empty strip is not an error: the callback receives null, and the cached
                    // last datapoint is left unchanged.
                    if (list.size() > 0) {
                        Datapoint datapoint = new Datapoint(strip, list.get(0));
                        Datapoint.setLast(datapoint);
                        if (callback != null) {
                            callback.loaded(datapoint);
                        }
                    } else if (callback != null) {
                        callback.loaded(null);
                    }
                }
            } catch (Exception e) {
                isError = true;
                if (callback != null) {
                    callback.failed();
                }
            }
        }
    }
}
