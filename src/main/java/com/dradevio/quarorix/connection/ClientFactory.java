/*
 * Builds LabClient clients (User, Device, Owner, ExtDevice) from a password or a JWT, and points
 * each one at the selected service environment with that environment's API key. The keys are read
 * from string resources by initApiKeys. The environment is process-wide static state, changed
 * through setEnvironment. Each builder creates the client through the library's constructor or
 * Build method, then passes it to setupApiEnvironment, which reads both statics at that moment.
 * For this reason initApiKeys and setEnvironment must run before building, or clients get null
 * keys or the PROD default.
 */
package com.dradevio.quarorix.connection;

import android.content.Context;

import com.dradevio.quarorix.R;
import com.dradevio.quarorix.model.UserAuthentication;
import com.quarorix.liblabclient.ApiClient;
import com.quarorix.liblabclient.Device;
import com.quarorix.liblabclient.ExtDevice;
import com.quarorix.liblabclient.Owner;
import com.quarorix.liblabclient.User;
import com.quarorix.liblabclient.core.ServiceResolver;

/**
 * Contains methods to access the LabClient API.
 */

public class ClientFactory {

    /**
     * Defaults to PROD. Null is allowed, and then setupApiEnvironment leaves both the client's
     * environment and its key untouched.
     */
    private static ServiceResolver.Environment environment = ServiceResolver.Environment.PROD;
    /**
     * Set only by initApiKeys. Until it runs, both are null and clients receive a null key.
     */
    private static String uatApiKey, prodApiKey;

    /**
     * Reads both keys from resources once and caches them in statics shared by every later build.
     */
    public static void initApiKeys(Context context) {
        uatApiKey = context.getString(R.string.uat_api_key);
        prodApiKey = context.getString(R.string.prod_api_key);
    }

    /**
     * Sets the environment, then the matching key. An environment other than PROD or UAT is still
     * applied, but no key is set.
     */
    private static void setupApiEnvironment(ApiClient client) {
        if (environment != null) {
            client.SetEnvironment(environment);
            if (environment == ServiceResolver.Environment.PROD) {
                client.setApiKey(prodApiKey);
            } else if (environment == ServiceResolver.Environment.UAT) {
                client.setApiKey(uatApiKey);
            }
        }
    }

    public static User buildUserClient(String userId) {
        User client = new User(userId);
        setupApiEnvironment(client);
        return client;
    }

    /**
     * Uses the stored JWT when present. Otherwise it logs in with the user name passed as both the
     * first and the second argument, followed by the password.
     */
    public static User buildLoggedUserClient(UserAuthentication authentication) {
        User client = (authentication != null && authentication.getJwt() != null)
                ? User.Build(authentication.getUserName(), authentication.getJwt())
                : User.Build(authentication.getUserName(), authentication.getUserName(), authentication.getPassword());
        setupApiEnvironment(client);
        return client;
    }

    public static User buildLoggedUserClient(String email, String userId, String password) {
        User client = User.Build(email, userId, password);
        setupApiEnvironment(client);
        return client;
    }

    public static User buildLoggedUserClient(String userName, String jwt) {
        User client = User.Build(userName, jwt);
        setupApiEnvironment(client);
        return client;
    }

    public static Device buildLoggedDeviceClient(String uuid, String email, String password) {
        Device client = Device.Build(uuid, email, password);
        setupApiEnvironment(client);
        return client;
    }

    public static Device buildLoggedDeviceClient(String uuid, String jwt) {
        Device client = Device.Build(uuid, jwt);
        setupApiEnvironment(client);
        return client;
    }

    /**
     * Uses the user name and password only when no JWT is stored; otherwise it uses the JWT alone
     * with the device uuid.
     */
    public static Device buildLoggedDeviceClient(UserAuthentication authentication, String uuid) {
        Device client = (authentication.getJwt() == null)
                ? Device.Build(uuid, authentication.getUserName(), authentication.getPassword())
                : Device.Build(uuid, authentication.getJwt());
        setupApiEnvironment(client);
        return client;
    }

    public static Owner buildLoggedOwnerClient(String userName, String email, String password) {
        Owner client = Owner.Build(userName, email, password);
        setupApiEnvironment(client);
        return client;
    }

    /**
     * Makes the same JWT-or-password choice as the device builder, but passes no user or device id
     * with the JWT.
     */
    public static Owner buildLoggedOwnerClient(UserAuthentication authentication) {
        Owner client = (authentication.getJwt() == null)
                ? Owner.Build(authentication.getUserName(), authentication.getPassword())
                : Owner.Build(authentication.getJwt());
        setupApiEnvironment(client);
        return client;
    }

    /**
     * Always logs in with the user name and password; any JWT held in authentication is ignored.
     */
    public static ExtDevice buildLoggedExtDeviceClient(UserAuthentication authentication, String uuid) {
        ExtDevice client = ExtDevice.Build(uuid, authentication.getUserName(), authentication.getPassword());
        setupApiEnvironment(client);
        return client;
    }

    /**
     * A non-null environment also calls ApiClient.setUserApiDomain(null) before it is stored.
     * Passing null skips that call, stores null, and makes later builds skip environment setup.
     */
    public static void setEnvironment(ServiceResolver.Environment environment) {
        if (environment != null) {
            ApiClient.setUserApiDomain(null);
        }
        ClientFactory.environment = environment;
    }

    public static ServiceResolver.Environment getEnvironment() {
        return environment;
    }

}
