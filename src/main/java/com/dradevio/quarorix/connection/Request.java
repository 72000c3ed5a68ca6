/*
 * Base unit of work for a RequestService. execute performs the work, and onRemove receives the
 * RequestService, which DataStream uses to re-queue itself. Priority and credentials are plain
 * holders. Both hooks do nothing here and are overridden by subclasses.
 */
package com.dradevio.quarorix.connection;

import android.support.annotation.Nullable;

import com.dradevio.quarorix.model.UserAuthentication;

public class Request {

    /**
     * May be null, so subclasses check it before every callback.
     */
    @Nullable
    protected RequestListener mListener;
    private int mPriority;
    private UserAuthentication mCredentials;

    public Request(RequestListener listener) {
        mListener = listener;
    }

    public void execute() throws Exception {

    }

    public void onRemove(RequestService requestService) {

    }

    public int getPriority() {
        return mPriority;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }

    public RequestListener getListener() {
        return mListener;
    }

    public void setListener(RequestListener listener) {
        mListener = listener;
    }

    public UserAuthentication getCredentials() {
        return mCredentials;
    }

    public void setCredentials(UserAuthentication credentials) {
        mCredentials = credentials;
    }

    public interface RequestListener {
        void onSuccess(Object... result);

        void onFailure(Object... result);
    }

}
