package com.dradevio.quarorix.model;

import java.io.Serializable;

/**
 * Credentials of the logged-in user as the requests use them: e-mail, password and the JWT that
 * the lab returned. Stored in bundles and, through Gson, in the saved session.
 */
public class UserAuthentication implements Serializable {

    private static final long serialVersionUID = 1L;

    private String userName;
    private String password;
    private String jwt;

    public UserAuthentication() {
    }

    public UserAuthentication(String userName, String password, String jwt) {
        this.userName = userName;
        this.password = password;
        this.jwt = jwt;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getJwt() {
        return jwt;
    }
}
