package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/** Stand-in (stubs/) for Firebase Authentication's exception. */
public class FirebaseAuthException extends FirebaseException {
    public FirebaseAuthException(String errorCode, String message) {
        // Unlike Firebase, this folds the code into the message.
        super(message + " [" + errorCode + "]");
    }
}
