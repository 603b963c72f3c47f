package com.facebook;

/** Stand-in (stubs/) for Facebook's SDK exception. */
public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
