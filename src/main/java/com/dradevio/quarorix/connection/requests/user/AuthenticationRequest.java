/*
 * Logs a user in, either with the login and password passed in or, when both are null, with the
 * ones saved in shared preferences. The outcome is reported through a Receiver rather than the
 * usual listener. execute chooses the credentials, makes one composite login call and hands the
 * response to onSuccess. onSuccess sorts the sub-responses by URI into login status, user data,
 * messaging endpoint info and device info. On full success it fills the static user model, picks
 * the active device, saves the credentials and environment, puts the results in the service's
 * shared Bundle and calls authenticated; other outcomes end in failed.
 */
package com.dradevio.quarorix.connection.requests.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.dradevio.quarorix.connection.ClientFactory;
import com.dradevio.quarorix.connection.Request;
import com.dradevio.quarorix.connection.RequestService;
import com.dradevio.quarorix.helpers.I18N;
import com.dradevio.quarorix.helpers.Preferences;
import com.dradevio.quarorix.model.ActiveQuarorix;
import com.dradevio.quarorix.model.UserAuthentication;
import com.quarorix.liblabclient.User;
import com.quarorix.liblabclient.domain.Attribute;
import com.quarorix.liblabclient.domain.DeviceInfoData;
import com.quarorix.liblabclient.domain.StompEndPointInfo;
import com.quarorix.liblabclient.domain.UserData;
import com.quarorix.liblabclient.exception.core.ExceptionLab;
import com.quarorix.liblabclient.type.CompositeResponse;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Authenticate the user and retrieve the user's device
 */
public class AuthenticationRequest extends Request implements Request.RequestListener {

    private static final String TAG = "AuthenticationRequest";
    private String mInputLogin;
    private String mInputPassword;
    private String mStoredPassword;
    private String mStoredLogin;
    private RequestService mServiceInstance;
    /**
     * Receives the outcome in place of mListener; failures from execute and from onSuccess both
     * arrive through failed.
     */
    private Receiver mCallback;
    private LOGIN_ENUM mLoginMethod;

    private enum LOGIN_ENUM {
        LOGIN_MANUALLY, LOGIN_USING_STORED_LOGIN_PWD;
    }

    public AuthenticationRequest(RequestService serviceInstance, String login, String password, Receiver callback) {
        // The request is its own listener, so anything reported to mListener reaches onSuccess and
        // onFailure below.
        super(null);
        setListener(this);

        mInputLogin = login;
        mInputPassword = password;
        mCallback = callback;
        mServiceInstance = serviceInstance;

        // By default, try to login with stored values
        mLoginMethod = LOGIN_ENUM.LOGIN_USING_STORED_LOGIN_PWD;
    }

    @Override
    public void execute() {
        SharedPreferences settings = mServiceInstance.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        mStoredPassword = settings.getString("PASSWORD", null); //ok to be null
        mStoredLogin = settings.getString("username", null);

        // Supplying either input switches to manual login, so a login with a null password is
        // still attempted manually here.
        if (mInputLogin != null || mInputPassword != null) {
            mLoginMethod = LOGIN_ENUM.LOGIN_MANUALLY;
        }

        User uClient = null;

        if (mLoginMethod == LOGIN_ENUM.LOGIN_MANUALLY) {
            Log.e(TAG, "Login manually");
            uClient = ClientFactory.buildLoggedUserClient(mInputLogin, mInputLogin, mInputPassword);
        } else if (mLoginMethod == LOGIN_ENUM.LOGIN_USING_STORED_LOGIN_PWD && mStoredLogin != null && mStoredPassword != null ) {
            Log.e(TAG, "Logging in using stored login : "+mStoredLogin);
            uClient = ClientFactory.buildLoggedUserClient(mStoredLogin, mStoredLogin, mStoredPassword);
        }

        if (uClient == null) {
            mCallback.failed(new Exception("Authentication failed."));
            return;
        }

        try {
            // Login to the API and retrieve the user's data
            CompositeResponse result = uClient.CompositeLogin(); //raise Exception
            // A non-null response goes straight to onSuccess on this thread, where a rejected
            // login is detected from the response contents rather than from an exception.
            if (result != null) {
                onSuccess(result);
            } else {
                mCallback.failed(new Exception("Login failed."));
            }

        } catch (ExceptionLab e) {
            // onFailure reports to the callback first; only a host-resolution failure is also
            // rethrown, so the caller sees network errors while other login errors stay with the
            // callback.
            onFailure(e);
            if (e.getMessage() != null && e.getMessage().contains("Unable to resolve host")) {
                throw e;
            }
        }
    }

    @Override
    public void onSuccess(Object... result) {

        CompositeResponse compositeResponse = (CompositeResponse) result[0];

        Gson gson = new Gson();

        ArrayList<DeviceInfoData> deviceInfoDatas = new ArrayList<>();
        ArrayList<Attribute> userAttributes = new ArrayList<>();
        boolean logged = false;
        // only set when the login response reported a failure
        CompositeResponse.HttpResponse resLogin = null;
        StompEndPointInfo stompInfo = null;
        UserData userData = null;

        // Falls back to the stored pair when either input is missing. A manual attempt that gave
        // only a login therefore continues here with the saved values; with both inputs null, this
        // restores what execute used.
        if( mInputLogin == null || mInputPassword == null ) {
            mInputLogin = mStoredLogin;
            mInputPassword = mStoredPassword;
        }

        // A new client is built with the same credentials; this one goes into the user model, and
        // its JWT is saved.
        User uClient = ClientFactory.buildLoggedUserClient(mInputLogin, mInputLogin, mInputPassword);

        // Sub-responses are matched by URI suffix; for example, a URI ending in /user/<x>/get/ is
        // parsed as UserData. A failed login entry breaks the loop, so entries after it are not
        // parsed.
        for ( CompositeResponse.HttpResponse r : compositeResponse.responses ) {
            Log.i(TAG, "URI: " + r.uri + "\nPayload: " + r.response);
            if (r.uri.matches("^.*/user/.*/login/$")) {
                // Boolean.valueOf gives true only for the text "true", ignoring case; any other
                // payload counts as not logged in.
                logged = Boolean.valueOf(r.response);
                if (!logged) {
                    Log.e(TAG, "error : " + r.error + " / code : " + r.status);
                    resLogin = r;
                    break;
                }
            } else if (r.uri.matches("^.*/user/.*/get/$")) {
                userData = gson.fromJson(r.response, UserData.class);

            } else if (r.uri.matches("^.*/user/.*/stomp/$")) {
                stompInfo = gson.fromJson(r.response, StompEndPointInfo.class);
            } else if (r.uri.matches("^.*/device/.*/info/$")) {
                deviceInfoDatas.add(gson.fromJson(r.response, DeviceInfoData.class));
            }
        }

        // The environment is applied after the loop but before GetUserAttributes, so the attribute
        // call uses the configured environment.
        if ( ClientFactory.getEnvironment() != null ) {
            uClient.SetEnvironment(ClientFactory.getEnvironment());
        }

        if ( logged ) {
            userAttributes = (ArrayList<Attribute>) uClient.GetUserAttributes();
        }

        Log.i( TAG, "login returns: " + logged );

        // All three are required; a successful login whose response lacked user data or messaging
        // info still ends in failed with "Login failed.".
        if (logged && userData != null && stompInfo != null) {

            //now we have both credentials+userdata and JWT, let's store it
            com.dradevio.quarorix.model.User.setEmail(mInputLogin);
            com.dradevio.quarorix.model.User.setPassword(mInputPassword);
            com.dradevio.quarorix.model.User.setUserData(userData);
            com.dradevio.quarorix.model.User.setId(userData.getId());
            com.dradevio.quarorix.model.User.setUserClient(uClient);
            com.dradevio.quarorix.model.User.setUserAttributes(userAttributes);

            if (userData.getAcceptLanguage() != null && !userData.getAcceptLanguage().isEmpty()) {
                I18N.setLang(mServiceInstance, userData.getAcceptLanguage());
            }

            //get previous selected FB if exists
            String fooID = Preferences.getPreference(mServiceInstance, "active_quarorix_uuid");

            // we could use a hash map instead of loop ...
            DeviceInfoData selectedFB = null;
            for (DeviceInfoData did : deviceInfoDatas) {
                if (did.getUuid().equals(fooID)) {
                    selectedFB = did;
                    break;
                }
            }
            // check if set
            if (selectedFB == null && !deviceInfoDatas.isEmpty()) {
                selectedFB = deviceInfoDatas.get(0);
            }
            // now store it
            ActiveQuarorix.setInstance(mServiceInstance, selectedFB);

            //need to check if MAC is valid!
            for (DeviceInfoData did : deviceInfoDatas) {
                // One device with a null or empty MAC fails the whole login, even though the
                // active device was already stored above; in that case no credentials are saved.
                if ( did.getMac() == null || did.getMac().isEmpty() ) {
                    mCallback.failed(new Exception("Incomplete device settings"));
                    return;
                }
            }

            Log.i("BIGINT", "Login Device: "+ ActiveQuarorix.getInstance());

            //now everything went ok => store clean credentials
            SharedPreferences.Editor editor = Preferences.getInstance(mServiceInstance).edit();

            editor.putString("username", mInputLogin);
            editor.putString("PASSWORD", mInputPassword);
            editor.putString("ENVIRONMENT", ClientFactory.getEnvironment() != null ? ClientFactory.getEnvironment().name() : null);
            // commit writes synchronously, so the saved login is on disk before authenticated is
            // called.
            editor.commit();

            UserAuthentication userAuth = new UserAuthentication(mInputLogin, mInputPassword, uClient.getJwt());
            // Results are shared through the service's Bundle under fixed keys, and readers must
            // use the same key strings.
            Bundle data = mServiceInstance.getUserData();
            data.putSerializable("USER_AUTH", userAuth);
            data.putSerializable("USER_ATTRIBUTES", userAttributes);
            data.putSerializable("USER_DATA", userData);
            data.putSerializable("DEVICE_INFO_DATA_LIST", deviceInfoDatas);
            data.putSerializable("STOMP_INFO", stompInfo);

            mCallback.authenticated();

        } else {
            // The condition covers both login methods, so every unsuccessful login reaches failed;
            // the different-domain message is used only when the failed login entry carried it.
            if (mLoginMethod == LOGIN_ENUM.LOGIN_USING_STORED_LOGIN_PWD || mLoginMethod == LOGIN_ENUM.LOGIN_MANUALLY) {
                if (resLogin != null && resLogin.response.contains("This username exists in a different domain")) {
                    mCallback.failed(new Exception("This username exists in a different domain"));
                } else {
                    mCallback.failed(new Exception("Login failed."));
                }
            }
        }
    }

    @Override
    public void onFailure(Object... result) {
        Log.e(TAG, "Authentication request failed");

        // Expects result[0] to be an ExceptionLab or null; a null error is passed on as a null
        // exception to failed.
        Object err = result[0];
        if (err != null) {
            ExceptionLab exception = (ExceptionLab) err;
            Log.e(TAG, exception.getMessage() );
        }
        mCallback.failed((ExceptionLab) err);
    }

    /**
     * Callback receiver
     */
    public interface Receiver {
        /**
         * Called after the credentials, user model and Bundle entries have all been set.
         */
        void authenticated();
        void failed(Exception e);
    }
}
