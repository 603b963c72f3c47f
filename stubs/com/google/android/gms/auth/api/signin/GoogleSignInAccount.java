package com.google.android.gms.auth.api.signin;

import com.google.firebase.auth.Tokens;

import java.util.HashMap;
import java.util.Map;

/** Stand-in (stubs/) for a Google account; its ID token carries the account's email and name. */
public class GoogleSignInAccount {
    private final String idToken;

    GoogleSignInAccount(String email, String displayName) {
        Map<String, String> claims = new HashMap<>();
        claims.put("sub", email);
        claims.put("email", email);
        claims.put("name", displayName);
        idToken = Tokens.create(claims);
    }

    public String getIdToken() {
        return idToken;
    }
}
