package com.facebook;

/** Stand-in (stubs/) for a Facebook access token; it carries the account's email and name. */
public class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
