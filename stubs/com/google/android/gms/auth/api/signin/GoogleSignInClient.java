package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Stand-in (stubs/) for the Google Sign-In client. */
public class GoogleSignInClient {
    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    /**
     * Signs nothing out here, unlike Google Sign-In.
     */
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
