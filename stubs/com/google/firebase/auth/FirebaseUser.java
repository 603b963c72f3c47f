package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Stand-in (stubs/) for a Firebase user: Firebase's own entry at index 0 of the provider data and
 * the sign-in provider's entry at index 1.
 */
public class FirebaseUser {
    final Map<String, String> claims;

    FirebaseUser(Map<String, String> claims) {
        this.claims = claims;
    }

    public List<UserInfo> getProviderData() {
        return Arrays.asList(entry(), entry());
    }

    public Task<Void> delete() {
        return FirebaseApp.onMainThread(() -> {
            FirebaseAuth.getInstance().signOut();
            return null;
        });
    }

    private UserInfo entry() {
        return new UserInfo() {
            @Override
            public String getEmail() {
                return claims.get("email");
            }

            @Override
            public String getDisplayName() {
                return claims.get("name");
            }
        };
    }
}
