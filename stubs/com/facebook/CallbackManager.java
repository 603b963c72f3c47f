package com.facebook;

import android.content.Intent;

/** Stand-in (stubs/) for Facebook's callback manager: hands activity results to the login callback. */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new com.facebook.login.LoginManager.Callbacks();
        }
    }
}
