package io.intercom.android.sdk.identity;

/**
 * Stand-in for Intercom's user registration (not served here).
 */
public class Registration {

    public Registration withUserId(String userId) {
        return this;
    }
}
