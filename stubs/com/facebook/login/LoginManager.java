package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.google.firebase.auth.Tokens;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in (stubs/) for Facebook Login. The login screen is started for a result; the host
 * answers it with RESULT_OK and the extras "id", "email" and "name" of the account, with the
 * extra "error" for a failed login, or with RESULT_CANCELED.
 */
public class LoginManager {
    static final int REQUEST_CODE = 64206;
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * Does nothing in this stub, unlike the Facebook SDK, whose logOut clears the current access
     * token and profile.
     */
    public void logOut() {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((Callbacks) callbackManager).login = callback;
    }

    /**
     * The permissions are ignored here, while the Facebook SDK asks the user for them.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent("com.facebook.LOGIN"), REQUEST_CODE);
    }

    public static class Callbacks implements CallbackManager {
        FacebookCallback<LoginResult> login;

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != REQUEST_CODE || login == null) {
                return false;
            }
            if (data != null && data.getStringExtra("error") != null) {
                login.onError(new FacebookException(data.getStringExtra("error")));
            } else if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("id") != null) {
                Map<String, String> claims = new HashMap<>();
                claims.put("sub", data.getStringExtra("id"));
                claims.put("email", data.getStringExtra("email"));
                claims.put("name", data.getStringExtra("name"));
                login.onSuccess(new LoginResult(new AccessToken(Tokens.create(claims))));
            } else {
                login.onCancel();
            }
            return true;
        }
    }
}
