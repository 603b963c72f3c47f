package com.google.firebase.auth;

/** Stand-in (stubs/) for Firebase's Facebook provider. */
public class FacebookAuthProvider {
    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential("facebook.com", accessToken);
    }
}
