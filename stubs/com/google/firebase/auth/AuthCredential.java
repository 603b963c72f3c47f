package com.google.firebase.auth;

/** Stand-in (stubs/) for a provider's credential handed to Firebase. */
public class AuthCredential {
    final String provider;
    final String token;

    AuthCredential(String provider, String token) {
        this.provider = provider;
        this.token = token;
    }
}
