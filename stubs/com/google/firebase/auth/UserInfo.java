package com.google.firebase.auth;

/** Stand-in (stubs/) for one provider's entry of a Firebase user. */
public interface UserInfo {
    String getEmail();

    String getDisplayName();
}
