/*
 * Changes the logged-in user's language through a user client built from the stored username and
 * token. A null or empty language skips the server call but still reports success, and success
 * carries no data. Authorization errors are rethrown; other errors are reported and rethrown only
 * for host-resolution failures.
 */
package com.dradevio.quarorix.connection.requests.settings;

import android.util.Log;

import com.dradevio.quarorix.connection.ClientFactory;
import com.dradevio.quarorix.connection.Request;
import com.quarorix.liblabclient.User;
import com.quarorix.liblabclient.exception.UnauthorizedException;

public class EditLanguageRequest extends Request {
    private static final String TAG = EditLanguageRequest.class.getSimpleName();
    private final String language;

    public EditLanguageRequest(String language, RequestListener listener) {
        super(listener);
        this.language = language;
    }

    @Override
    public void execute() throws Exception {
        User client = ClientFactory.buildLoggedUserClient(getCredentials().getUserName(), getCredentials().getJwt());
        try {
            // Whitespace-only strings are not empty, so " " is still sent.
            if (language != null && !language.isEmpty()) {
                client.SetLanguage(language);
            }
            if (mListener != null)
                mListener.onSuccess();
        } catch (UnauthorizedException e) {
            Log.e(TAG, "Unauthorized");
            throw e;
        } catch (Exception e) {
            if (mListener != null)
                mListener.onFailure(e);
            if (e.getMessage() != null && e.getMessage().contains("Unable to resolve host"))
                throw e;
            Log.e(TAG, "Failure : " + e.getMessage());
        }
    }
}
