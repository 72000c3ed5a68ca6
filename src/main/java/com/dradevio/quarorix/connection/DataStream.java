/*
 * Describes a repeating request that re-queues itself on a RequestService interval milliseconds
 * after each removal, until shouldContinue turns false. Subscribers live in one static list shared
 * by every DataStream instance. Each notify method therefore walks all listeners registered
 * through any stream, in subscription order, and forwards its arguments unchanged.
 */
package com.dradevio.quarorix.connection;

import android.os.Handler;

import java.util.ArrayList;

public class DataStream extends Request {

    /**
     * Static, so subscribe, unsubscribe and unsubcribeAll on any instance change the same list for
     * every stream.
     */
    protected static ArrayList<DataStreamListener> mSubscribed = new ArrayList<>();
    private long interval;
    /**
     * Read only when the delay elapses. Setting it false stops the next re-queue, but does not
     * cancel a run that is already queued.
     */
    protected boolean shouldContinue = true;

    public DataStream (long interval, RequestListener listener) {
        super(listener);
        this.interval = interval;
    }

    public void subscribe (DataStreamListener listener) {
        mSubscribed.add(listener);
    }

    public void unsubscribe (DataStreamListener listener) {
        mSubscribed.remove(listener);
    }

    public void unsubcribeAll () { mSubscribed.clear(); }

    public void notifyDataChange(Object... args) {
        for (DataStreamListener listener : mSubscribed) {
            listener.onDataChanged(args);
        }
    }

    public void notifyError (Object... args) {
        for (DataStreamListener listener : mSubscribed) {
            listener.onError(args);
        }
    }

    public void notifyStop (Object... args) {
        for (DataStreamListener listener : mSubscribed) {
            listener.onStop(args);
        }
    }

    public void notifyNoInternet () {
        for (DataStreamListener listener : mSubscribed) {
            listener.onNoInternetConnection();
        }
    }

    public void notifyAuthenticationNeeded(){
        for (DataStreamListener listener : mSubscribed) {
            listener.onAuthenticationNeeded();
        }
    }

    public interface DataStreamListener {

        void onDataChanged(Object... args);
        void onError(Object... args);
        void onStop(Object... args);
        void onNoInternetConnection();
        void onAuthenticationNeeded();
    }

    /**
     * Posts this same instance back onto requestService after interval ms. new Handler() binds to
     * the calling thread's Looper, so this must be called on a thread that has one.
     */
    @Override
    public void onRemove(final RequestService requestService) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (shouldContinue) {
                    requestService.addRequestToQueue(DataStream.this);
                }
            }
        }, interval);
    }
}
