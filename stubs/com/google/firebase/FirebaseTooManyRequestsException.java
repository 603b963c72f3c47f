package com.google.firebase;

/** Stand-in (stubs/) for the Firebase SDK's exception for a throttled request. */
public class FirebaseTooManyRequestsException extends FirebaseException {
    public FirebaseTooManyRequestsException(String message) {
        super(message);
    }
}
