package com.google.firebase;

/** Stand-in (stubs/) for the Firebase SDK's base exception. */
public class FirebaseException extends Exception {
    public FirebaseException(String message) {
        super(message);
    }
}
