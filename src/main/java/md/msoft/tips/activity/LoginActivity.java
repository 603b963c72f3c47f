/*
 * Runs the login screen, which offers phone or email login through a swappable fragment plus
 * Google, Facebook and Twitter sign-in. Each social path first signs the user in to Firebase, then
 * sends the Firebase ID token to the backend through callLogin, and mPerformLogin turns the reply
 * into a GetCustomerResult, NewUser or ErrorEvent posted on the EventBus. This activity's own
 * subscribers then store the profile and open MainActivity, open RegisterActivity, or restore the
 * idle buttons. currentAuthProvider must be set before a backend reply arrives, because
 * mPerformLogin stamps it onto what it posts.
 */
package md.msoft.tips.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.OAuthProvider;
import com.google.firebase.auth.UserInfo;

import java.util.Arrays;
import java.util.Locale;

import md.msoft.tips.BuildConfig;
import md.msoft.tips.MainApplication;
import md.msoft.tips.R;
import md.msoft.tips.api.RestClient;
import md.msoft.tips.data.event.ErrorEvent;
import md.msoft.tips.data.model.NewUser;
import md.msoft.tips.data.request.GetCustomerByGoogleTokenRequest;
import md.msoft.tips.data.result.FirebaseAuthSuccess;
import md.msoft.tips.data.result.GetCustomerResult;
import md.msoft.tips.fragment.LoginByEmailFragment;
import md.msoft.tips.fragment.LoginByPhoneFragment;
import md.msoft.tips.helper.CrashLogHelper;
import md.msoft.tips.repository.PreferenceRepository;
import md.msoft.tips.utils.AppUtils;
import md.msoft.tips.utils.CallbackErrorHandler;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code that routes the Google chooser's result to the RC_SIGN_IN branch of
     * onActivityResult; it must differ from the activation and registration codes below.
     */
    private static final int RC_SIGN_IN = 9001;
    LinearLayout socialButtonContainer;
    ProgressBar progressBar;
    private FirebaseAuth mAuth;

    private GoogleSignInClient mGoogleSignInClient;

    private CallbackManager callbackManager;

    /**
     * Set by onClick when a social login starts; mPerformLogin copies it onto the reply, so
     * onEvent(GetCustomerResult) and RegisterActivity know which provider was used.
     */
    GetCustomerResult.AuthProvider currentAuthProvider;
    /**
     * The backend lookup in flight, kept so onEvent(ErrorEvent) can cancel it; mPerformLogin sets
     * it back to null once a response arrives.
     */
    Call<GetCustomerResult> callLogin;
    /**
     * Request codes for screens launched from onEvent(Intent) and for RegisterActivity; a
     * RESULT_OK from either leads to MainActivity, and a cancel from either undoes the sign-in.
     */
    int activation_request_code = 2;
    int register_request = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        progressBar = findViewById(R.id.progressBarLoginActivity);
        // Hidden progress bar with visible social buttons is the idle state; every cancel and
        // error path returns to exactly this pair.
        progressBar.setVisibility(View.INVISIBLE);
        socialButtonContainer = findViewById(R.id.socialButtonContainer);

        findViewById(R.id.lbRegister).setOnClickListener(this);
        findViewById(R.id.btSignInBySMS).setOnClickListener(this);
        findViewById(R.id.btSignInByEmail).setOnClickListener(this);
        findViewById(R.id.btSignInByGoogle).setOnClickListener(this);
        findViewById(R.id.btSignInByFacebook).setOnClickListener(this);
        findViewById(R.id.btSignInByTwitter).setOnClickListener(this);

        // Phone login is the default, so its switch button is hidden; onClick swaps the SMS and
        // email buttons whenever the fragment changes.
        getSupportFragmentManager().beginTransaction().add(R.id.fragmentLogin, LoginByPhoneFragment.newInstance()).commit();
        findViewById(R.id.btSignInBySMS).setVisibility(View.GONE);

        KeyboardVisibilityEvent.setEventListener(
                this,
                new KeyboardVisibilityEventListener() {
                    @Override
                    public void onVisibilityChanged(boolean isOpen) {
                    }
                });

        // Client for the Google chooser started in onClick; googleSignOut builds another client
        // from the same options.
        mGoogleSignInClient = GoogleSignIn.getClient(this, AppUtils.getGoogleSignInOptions());

        mAuth = FirebaseAuth.getInstance();

        // Facebook results reach the callback below only because onActivityResult forwards every
        // result to this manager.
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // A Facebook token is exchanged for a Firebase session before the backend is
                // asked.
                handleFacebookAccessToken(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                progressBar.setVisibility(View.INVISIBLE);
                socialButtonContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(FacebookException exception) {
                // The ErrorEvent subscriber puts the buttons back; nothing else is needed here.
                EventBus.getDefault().post(new ErrorEvent(exception.getLocalizedMessage()));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded before the app's own checks so the Facebook login result is handled whatever
        // the request code.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        // Returning from activation or registration ends the spinner; a cancel also signs out of
        // Firebase and Google and clears the app-wide user, so the next attempt starts with no
        // session.
        if (requestCode == activation_request_code || requestCode == register_request) {
            progressBar.setVisibility(View.INVISIBLE);
            socialButtonContainer.setVisibility(View.VISIBLE);
            if (resultCode == RESULT_CANCELED) {
                FirebaseAuth.getInstance().signOut();
                googleSignOut();
                MainApplication.currentUser = null;
            }
        }

        if (requestCode == activation_request_code && resultCode == RESULT_OK) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }

        if (requestCode == register_request && resultCode == RESULT_OK) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }

        // Result of the Google chooser started in onClick.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // Google Sign In was successful, authenticate with Firebase
                GoogleSignInAccount account = task.getResult(ApiException.class);
                // The Google ID token is handed on to Firebase; the backend lookup follows from
                // firebaseAuthWithGoogle.
                firebaseAuthWithGoogle(account.getIdToken());
            } catch (ApiException e) {
                // A failed or cancelled chooser restores the idle buttons before reporting the
                // error.
                progressBar.setVisibility(View.INVISIBLE);
                socialButtonContainer.setVisibility(View.VISIBLE);
                // Google Sign In failed
                CrashLogHelper.logException(e);
                EventBus.getDefault().post(new ErrorEvent(e.getLocalizedMessage()));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        // Subscribed only while started, so events posted while another screen is in front, such
        // as the activation screen, are not delivered here.
        EventBus.getDefault().register(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(FirebaseAuthSuccess obj) {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Subscribe
    public void onEvent(Intent obj) {
        startActivityForResult(obj, activation_request_code);
    }

    @Subscribe
    public void onEvent(GetCustomerResult response) {
        // Google, Facebook and Twitter logins already hold a Firebase session, so the profile is
        // stored directly. Email logins still need the custom-token sign-in below.
        if (response.authProvider == GetCustomerResult.AuthProvider.google || response.authProvider == GetCustomerResult.AuthProvider.facebook
                || response.authProvider == GetCustomerResult.AuthProvider.twitter) {
            MainApplication.currentUser = FirebaseAuth.getInstance().getCurrentUser();

            // The backend profile is copied field by field into preferences before the main screen
            // opens.
            PreferenceRepository.current().updateUserCompany(response.result.company);
            PreferenceRepository.current().updateUserExternalId(response.result.id);
            PreferenceRepository.current().updatePhone(response.result.phone);
            PreferenceRepository.current().updateUserEmail(response.result.email);
            // The display name joins first and last name and trims the result, so first "Ana" with
            // an empty last name stores "Ana" rather than "Ana ".
            PreferenceRepository.current().updateUserName((response.result.firstName + " " + response.result.lastName).trim());
            PreferenceRepository.current().updateUserFirstName(response.result.firstName);
            PreferenceRepository.current().updateUserLastName(response.result.lastName);
            PreferenceRepository.current().updateUserCity(response.result.city);
            PreferenceRepository.current().updateUserCode(response.result.code);
            // Without a Firebase user the activity stays on the login screen.
            if (MainApplication.currentUser != null) {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }
        }

        if (response.authProvider == GetCustomerResult.AuthProvider.email) {
            // Email logins pass the backend's fb_token and profile to
            // AppUtils.signInWithCustomToken along with the provider.
            AppUtils.signInWithCustomToken(this, response.fb_token, response.result, response.authProvider);
        }

    }

    @Subscribe
    public void onEvent(NewUser obj) {

        Intent intent = new Intent(this, RegisterActivity.class);
        intent.putExtra("email", obj.email);
        intent.putExtra("userName", obj.userName);
        intent.putExtra("authProvider", obj.authProvider.name());
        startActivityForResult(intent, register_request);
    }

    @Subscribe
    public void onEvent(ErrorEvent errorEvent) {
        progressBar.setVisibility(View.INVISIBLE);
        socialButtonContainer.setVisibility(View.VISIBLE);

        if (callLogin != null && !callLogin.isCanceled()) {
            callLogin.cancel();
            callLogin = null;
        }
    }

    @Override
    public void onClick(View view) {

        FragmentManager fm = getSupportFragmentManager();
        // The keyboard is hidden before any click is handled, including fragment swaps.
        AppUtils.hideKeyboard(this);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        switch (view.getId()) {
            // Shows the spinner, then starts the Google chooser; the result comes back to
            // onActivityResult under RC_SIGN_IN.
            case R.id.btSignInByGoogle:
                currentAuthProvider = GetCustomerResult.AuthProvider.google;
                progressBar.setVisibility(View.VISIBLE);
                socialButtonContainer.setVisibility(View.INVISIBLE);
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                startActivityForResult(signInIntent, RC_SIGN_IN);
                break;
            // The SMS and email buttons swap visibility, and the fragment is replaced in the same
            // container, so only the button for the other mode is shown.
            case R.id.btSignInBySMS: {
                findViewById(R.id.btSignInByEmail).setVisibility(View.VISIBLE);
                findViewById(R.id.btSignInBySMS).setVisibility(View.GONE);
                fm.beginTransaction().replace(R.id.fragmentLogin, LoginByPhoneFragment.newInstance()).commit();
            }
            break;
            case R.id.btSignInByEmail: {
                findViewById(R.id.btSignInByEmail).setVisibility(View.GONE);
                findViewById(R.id.btSignInBySMS).setVisibility(View.VISIBLE);
                fm.beginTransaction().replace(R.id.fragmentLogin, LoginByEmailFragment.newInstance()).commit();
            }
            break;
            // Any earlier Facebook session is logged out first, so logging in asks for a new token
            // with public_profile; the result arrives through callbackManager.
            case R.id.btSignInByFacebook:
                progressBar.setVisibility(View.VISIBLE);
                socialButtonContainer.setVisibility(View.INVISIBLE);
                LoginManager.getInstance().logOut();
                if (LoginManager.getInstance() != null)
                    LoginManager.getInstance().logOut();
                currentAuthProvider = GetCustomerResult.AuthProvider.facebook;
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
                break;
            // Twitter sign-in runs through Firebase's OAuth provider with the interface language
            // set to English.
            case R.id.btSignInByTwitter:
                currentAuthProvider = GetCustomerResult.AuthProvider.twitter;
                OAuthProvider.Builder providerTw = OAuthProvider.newBuilder("twitter.com");
                providerTw.addCustomParameter("lang", "en");

                // If Firebase already holds a pending Twitter result, that result is used instead
                // of starting a new web flow.
                Task<AuthResult> pendingResultTw = mAuth.getPendingAuthResult();
                if (pendingResultTw != null) {
                    pendingResultTw.addOnSuccessListener(
                            new OnSuccessListener<AuthResult>() {
                                @Override
                                public void onSuccess(AuthResult authResult) {
                                    loginWithFirebaseIdToken();
                                }
                            })
                            .addOnFailureListener(
                                    new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                        }
                                    });
                } else {
                    // Starts the Twitter web flow; on success the Firebase ID token is sent to the
                    // backend, and a failure is posted as an ErrorEvent.
                    mAuth.startActivityForSignInWithProvider(/* activity= */ this, providerTw.build())
                            .addOnSuccessListener(
                                    new OnSuccessListener<AuthResult>() {
                                        @Override
                                        public void onSuccess(AuthResult authResult) {
                                            loginWithFirebaseIdToken();
                                        }
                                    })
                            .addOnFailureListener(
                                    new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            EventBus.getDefault().post(new ErrorEvent(e.getMessage()));
                                        }
                                    });
                }

                break;
            // Registration started directly also uses register_request, so a successful result
            // opens the main screen.
            case R.id.lbRegister: {
                Intent registerActivity = new Intent(this, RegisterActivity.class);
                startActivityForResult(registerActivity, register_request);
            }
            break;
        }

    }

    /**
     * Turns a Google ID token into a Firebase sign-in, then asks the backend for the customer
     * using the Firebase ID token and the email taken from the second entry of the user's provider
     * data.
     */
    private void firebaseAuthWithGoogle(String idToken) {
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
        mAuth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    FirebaseUser user = mAuth.getCurrentUser();
                    GetCustomerByGoogleTokenRequest google_token = new GetCustomerByGoogleTokenRequest();
                    google_token.auth = "";
                    google_token.email = user.getProviderData().get(1).getEmail();
                    google_token.lang = Locale.getDefault().getLanguage();
                    // Reads the Firebase ID token without forcing a refresh.
                    google_token.token = mAuth.getAccessToken(false).getResult().getToken();
                    google_token.device.appVersion = BuildConfig.VERSION_NAME;
                    google_token.device.osVersion = Build.VERSION.RELEASE;
                    // The device is identified by the platform's ANDROID_ID setting.
                    google_token.device.deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

                    callLogin = RestClient.apiInterface.getCustomerByGoogleToken(google_token);
                    // The reply is handled by mPerformLogin, the same callback the Facebook and
                    // Twitter paths use.
                    callLogin.enqueue(mPerformLogin);

                } else {
                    // If sign in fails, display a message to the user.
                    EventBus.getDefault().post(new ErrorEvent("Google sign in failed" + task.getException().toString()));
                    CrashLogHelper.logException(task.getException());
                }
            }
        });
    }

    /**
     * Exchanges a Facebook access token for a Firebase session and, on success, asks the backend
     * through loginWithFirebaseIdToken; failure is logged and shown as a toast.
     */
    private void handleFacebookAccessToken(AccessToken token) {
        Log.d(MainApplication.TAG, "handleFacebookAccessToken");

        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d(MainApplication.TAG, "signInWithCredential:success");
                            loginWithFirebaseIdToken();

                        } else {
                            // If sign in fails, display a message to the user.
                            Log.w(MainApplication.TAG, "signInWithCredential:failure", task.getException());
                            Toast.makeText(LoginActivity.this, "Authentication failed.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Sends the Firebase ID token of the signed-in user to the backend, as the Facebook and Twitter
     * paths do once Firebase has signed the user in; mPerformLogin answers.
     */
    private void loginWithFirebaseIdToken() {
        GetCustomerByGoogleTokenRequest google_token = new GetCustomerByGoogleTokenRequest();
        google_token.auth = "";
        google_token.lang = Locale.getDefault().getLanguage();
        google_token.token = mAuth.getAccessToken(false).getResult().getToken();
        google_token.device.appVersion = BuildConfig.VERSION_NAME;
        google_token.device.osVersion = Build.VERSION.RELEASE;
        google_token.device.deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        callLogin = RestClient.apiInterface.getCustomerByGoogleToken(google_token);
        callLogin.enqueue(mPerformLogin);
    }

    /**
     * Builds a client from the same options as mGoogleSignInClient and signs it out, so the stored
     * Google account is dropped along with the Firebase session.
     */
    private void googleSignOut() {
        GoogleSignIn.getClient(this, AppUtils.getGoogleSignInOptions()).signOut();
    }

    /**
     * Shared by the Google, Facebook and Twitter paths. A 200 with no error is a known customer,
     * "not_registered" leads to registration, and anything else signs the user out everywhere.
     */
    private Callback<GetCustomerResult> mPerformLogin = new Callback<GetCustomerResult>() {

        @Override

        public void onResponse(Call<GetCustomerResult> call, Response<GetCustomerResult> response) {
            // Only HTTP 200 carries a reply body that is read here; an empty or null error field
            // means the customer is known.
            if (response.code() == 200) {
                if (response.body().error == null || response.body().error.isEmpty()) {
                    GetCustomerResult getCustomerResult = response.body();
                    // The provider chosen in onClick is stamped on the result so
                    // onEvent(GetCustomerResult) can branch on it.
                    getCustomerResult.authProvider = currentAuthProvider;
                    EventBus.getDefault().post(getCustomerResult);
                } else if (response.body().error.equals("not_registered")) {
                    NewUser newUser = new NewUser();
                    newUser.authProvider = currentAuthProvider;
                    // Email and display name come from the second provider entry of the Firebase
                    // user, the same entry firebaseAuthWithGoogle reads.
                    newUser.email = FirebaseAuth.getInstance().getCurrentUser().getProviderData().get(1).getEmail();
                    newUser.userName = FirebaseAuth.getInstance().getCurrentUser().getProviderData().get(1).getDisplayName();
                    EventBus.getDefault().post(newUser);
                } else {
                    // Any other error text signs out of Firebase and Google and shows the
                    // bad_auth_with_google message.
                    FirebaseAuth.getInstance().signOut();
                    googleSignOut();
                    EventBus.getDefault().post(new ErrorEvent(getString(R.string.bad_auth_with_google)));
                }
            } else {
                FirebaseAuth.getInstance().signOut();
                googleSignOut();
                // error responses carry no parsed body
                EventBus.getDefault().post(new ErrorEvent(response.body() != null ? response.body().error : response.message()));
            }

            // Cleared after any response, so a later ErrorEvent finds no finished call to cancel.
            callLogin = null;
        }

        @Override
        public void onFailure(Call<GetCustomerResult> call, Throwable t) {
            // A network failure also ends both sessions before CallbackErrorHandler reports it.
            FirebaseAuth.getInstance().signOut();
            googleSignOut();
            CallbackErrorHandler.ErrorHandler(t);
        }
    };

}
