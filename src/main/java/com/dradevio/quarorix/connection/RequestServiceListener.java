/*
 * Base class with empty handlers for RequestService events such as authentication, device info or
 * error, network loss and return, unauthorized responses, and user info. Subclasses override only
 * what they need.
 */
package com.dradevio.quarorix.connection;

/**
 * Request listener lightweight implementation
 */

public class RequestServiceListener {

    /**
     * Three states: null until set, then true or false.
     */
    public Boolean userInfoTriggered = null;

    public void onAuthenticated() {
    }

    public void onQuarorixInfo(RequestService.DeviceContainer deviceContainer) {
    }

    public void onQuarorixError(String uuid) {
    }

    public void onNetworkConnectionLost() {
    }

    public void onNetworkConnectionBack() {
    }

    public void onUnauthorized() {
    }

    public void onUserInfo() {

    }


}
