package com.google.firebase.crashlytics;

import android.util.Log;

/** Stand-in (stubs/) for Firebase Crashlytics: a recorded throwable is written to the log. */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void recordException(Throwable throwable) {
        Log.e("Crashlytics", "recorded exception", throwable);
    }
}
