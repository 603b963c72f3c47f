package com.facebook;

/** Stand-in (stubs/) for Facebook's login callback. */
public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
