package com.google.firebase.auth;

/** Stand-in (stubs/) for Firebase Authentication's exception for a credential it cannot read. */
public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {
    public FirebaseAuthInvalidCredentialsException(String errorCode, String message) {
        super(errorCode, message);
    }
}
