package com.google.firebase.auth;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in (stubs/) for Firebase Authentication. The signed-in user is kept in the app's own
 * storage, so it lasts across starts as Firebase keeps it. Custom tokens come from the backend
 * (stand-in), provider credentials from the Google and Facebook stand-ins; all are read with
 * {@link Tokens}, and the ID token names the user's email for the backend.
 */
public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private TaskCompletionSource<AuthResult> providerSignIn;
    private String providerId;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    private static SharedPreferences store() {
        return FirebaseApp.getApplicationContext().getSharedPreferences("firebase_auth_stand_in", 0);
    }

    public FirebaseUser getCurrentUser() {
        Map<String, String> claims = Tokens.read(store().getString("user", ""));
        return claims == null ? null : new FirebaseUser(claims);
    }

    public void signOut() {
        store().edit().remove("user").commit();
    }

    /** The stand-in sends no messages of its own, so the language changes nothing. */
    public void setLanguageCode(String languageCode) {
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        return FirebaseApp.onMainThread(() -> signIn(Tokens.read(token), "custom"));
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return FirebaseApp.onMainThread(() -> signIn(Tokens.read(credential.token), credential.provider));
    }

    /** Opens the provider's sign-in page; the host answers it with {@link #answerProviderPage}. */
    public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        providerSignIn = new TaskCompletionSource<>();
        providerId = provider.providerId;
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + providerId + "/oauth/authorize")));
        return providerSignIn.getTask();
    }

    public Task<AuthResult> getPendingAuthResult() {
        return providerSignIn == null ? null : providerSignIn.getTask();
    }

    /** The host's part: the account chosen on the provider's page, or a null email when cancelled. */
    public void answerProviderPage(String email, String displayName) {
        TaskCompletionSource<AuthResult> signIn = providerSignIn;
        providerSignIn = null;
        FirebaseApp.onMainThread(() -> {
            if (email == null) {
                signIn.setException(new FirebaseAuthException("ERROR_WEB_CONTEXT_CANCELED", "The web operation was canceled by the user."));
            } else {
                Map<String, String> claims = new HashMap<>();
                claims.put("sub", email);
                claims.put("email", email);
                claims.put("name", displayName);
                signIn.setResult(signIn(claims, providerId));
            }
            return null;
        });
    }

    public Task<GetTokenResult> getAccessToken(boolean forceRefresh) {
        FirebaseUser user = getCurrentUser();
        if (user == null) {
            return Tasks.forException(new FirebaseException("There is no signed-in user."));
        }
        return Tasks.forResult(new GetTokenResult(Tokens.create(user.claims)));
    }

    private AuthResult signIn(Map<String, String> claims, String provider) throws FirebaseAuthInvalidCredentialsException {
        if (claims == null) {
            throw new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed.");
        }
        Map<String, String> user = new HashMap<>(claims);
        if (!"custom".equals(provider)) {
            // one Firebase user for each account of a provider
            user.put("sub", UUID.nameUUIDFromBytes((provider + claims.get("sub")).getBytes(StandardCharsets.UTF_8)).toString());
        }
        user.put("provider", provider);
        store().edit().putString("user", Tokens.create(user)).commit();
        FirebaseUser signedIn = new FirebaseUser(user);
        return () -> signedIn;
    }
}
