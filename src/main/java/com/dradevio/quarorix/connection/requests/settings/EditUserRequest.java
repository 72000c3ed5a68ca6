/*
 * Validates a new email and password, then asks the server to change the logged-in user's username
 * and password. Checks run in order and stop at the first failure: missing email, invalid email,
 * missing password, then password length outside 6 to 20. Each failure is reported as a string
 * resource id without any server call. Server errors are also mapped to resource ids; only a
 * host-resolution failure is rethrown, and it is not reported to the listener.
 */
package com.dradevio.quarorix.connection.requests.settings;

import android.util.Log;
import android.util.Patterns;

import com.dradevio.quarorix.R;
import com.dradevio.quarorix.connection.ClientFactory;
import com.dradevio.quarorix.connection.Request;
import com.quarorix.liblabclient.User;
import com.quarorix.liblabclient.domain.UsernamePassword;
import com.quarorix.liblabclient.exception.BadRequestException;
import com.quarorix.liblabclient.exception.InternalServerErrorException;

public class EditUserRequest extends Request {
    private static final String TAG = EditUserRequest.class.getSimpleName();
    private final String password;
    private final String email;

    public EditUserRequest(String email, String password, RequestListener listener) {
        super(listener);
        this.password = password;
        this.email = email;
    }

    @Override
    public void execute() throws Exception {
        try {
            // Whitespace is stripped only for this emptiness test; the original email is what gets
            // matched and sent.
            if (email == null || email.replaceAll("\\s+", "").isEmpty()) {
                if (mListener != null)
                    mListener.onFailure(R.string.error_email_missing);
            } else if (!Patterns.EMAIL_ADDRESS.matcher(email).find()) {
                if (mListener != null)
                    mListener.onFailure(R.string.error_email_invalid);
            } else if (password == null || password.replaceAll("\\s+", "").isEmpty()) {
                if (mListener != null)
                    mListener.onFailure(R.string.error_password_missing);
            } else if (password.length() < 6 || password.length() > 20) {
                if (mListener != null)
                    mListener.onFailure(R.string.error_password_invalid);
            } else {

                User client = ClientFactory.buildLoggedUserClient(getCredentials().getUserName(), getCredentials().getJwt());
                UsernamePassword usernamePassword = new UsernamePassword();

                // Fields equal to the stored credentials are set to null, so only changed values
                // are sent; email is still passed as the first argument either way.
                if (!getCredentials().getUserName().equals(email)) {
                    usernamePassword.setUsername(email);
                } else {
                    usernamePassword.setUsername(null);
                }

                if (!getCredentials().getPassword().equals(password)) {
                    usernamePassword.setPassword(password);
                } else {
                    usernamePassword.setPassword(null);
                }

                client.ChangeUserAndPassword(email, usernamePassword);
                if (mListener != null) {
                    mListener.onSuccess();
                }
            }
        } catch (InternalServerErrorException e) {
            Log.e(TAG, "InternalServerErrorException " + e.toString());
            if (mListener != null)
                mListener.onFailure(R.string.error_generic);
        } catch (BadRequestException e) {
            Log.e(TAG, "BadRequestException " + e.toString());
            if (mListener != null)
                mListener.onFailure(R.string.error_email_already_exists);
        } catch (Exception e) {
            Log.e(TAG, "Failure : " + e.toString());
            if (e.getMessage() != null && e.getMessage().contains("Unable to resolve host"))
                throw e;
            if (mListener != null) {
                mListener.onFailure(R.string.error_generic);
            }
        }
    }
}
