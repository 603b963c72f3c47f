package com.google.firebase.auth;

/** Stand-in (stubs/) for the result of a Firebase sign-in. */
public interface AuthResult {
    FirebaseUser getUser();
}
