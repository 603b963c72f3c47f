package com.google.firebase.auth;

/** Stand-in (stubs/) for Firebase's Google provider. */
public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential("google.com", idToken);
    }
}
