/*
 * Hosts the bottom-navigation screens and reports device activity to the backend. On each resume,
 * once the REST client exists, a missing FCM token signs the user out of Google and Firebase,
 * clears default preferences and returns to LoginActivity. Otherwise a setLastActive form with
 * user, device, language, token and version fields is sent. If the client has to be created in
 * onCreate, the RestClientOnInitilizeEvent subscriber sends a shorter form. The EventBus
 * subscription lasts from onCreate to onDestroy.
 */
package md.msoft.tips.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Locale;

import md.msoft.tips.BuildConfig;
import md.msoft.tips.MainApplication;
import md.msoft.tips.R;
import md.msoft.tips.api.RestClient;
import md.msoft.tips.data.event.ErrorEvent;
import md.msoft.tips.data.event.RestClientOnInitilizeEvent;
import md.msoft.tips.data.result.EmptyResult;
import md.msoft.tips.repository.PreferenceRepository;
import md.msoft.tips.utils.AppUtils;

import okhttp3.MultipartBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity {

    /**
     * The activity report in flight; it is cleared when answered and cancelled in onDestroy.
     */
    Call<EmptyResult> setLastActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Registered here rather than in onStart, so ErrorEvent dialogs and the init event reach
        // this activity for its whole lifetime, even while stopped.
        EventBus.getDefault().register(this);

        BottomNavigationView navView = findViewById(R.id.nav_view);
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_home, R.id.navigation_withdrawal, R.id.navigation_transactions, R.id.navigation_print,R.id.navigation_profile)
                .build();
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navView, navController);

        if (getIntent().getExtras() != null) {
            String paymentId = getIntent().getExtras().getString("paymentId");
            if (paymentId != null) {
                if (!paymentId.isEmpty()) {
                }
            }
        }

        // The REST client is created only if not already set up; until it exists onResume sends no
        // report.
        if (RestClient.apiInterface == null) {
            RestClient.init();
        }

        // Notification permission is requested on every create while not granted; the answer is
        // not handled here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (RestClient.apiInterface != null) {

            // A null FCM token is treated as a signed-out device: both sign-ins, the app-wide user
            // and default preferences are cleared before the login screen opens.
            String fmcToken = FirebaseInstanceId.getInstance().getToken();
            if (fmcToken == null) {
                GoogleSignIn.getClient(this, AppUtils.getGoogleSignInOptions()).signOut();
                FirebaseAuth.getInstance().signOut();
                MainApplication.currentUser = null;
                // commit writes synchronously, so preferences are already empty when LoginActivity
                // starts.
                PreferenceManager.getDefaultSharedPreferences(this).edit().clear().commit();
                startActivity(new Intent(this, LoginActivity.class));
                finish();
            } else {
                // The form carries the remote-config auth token, stored user and device ids,
                // language, FCM token, OS version and app version.
                MultipartBody formBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("auth", MainApplication.firebaseRemoteConfig.getString("api_auth_token"))
                        .addFormDataPart("userId", PreferenceRepository.current().getUserExternalId())
                        .addFormDataPart("deviceId", PreferenceRepository.current().getDeviceId())
                        .addFormDataPart("lang", Locale.getDefault().getLanguage())
                        .addFormDataPart("fmcToken", FirebaseInstanceId.getInstance().getToken())
                        .addFormDataPart("osVersion", Build.VERSION.RELEASE)
                        .addFormDataPart("appVersion", BuildConfig.VERSION_NAME)
                        .build();
                setLastActive = RestClient.apiInterface.setLastActive(formBody);
                setLastActive.enqueue(mSetLastActive);
            }

        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // An outstanding report is cancelled when the activity is destroyed and the reference is
        // dropped.
        if (setLastActive != null) {
            if (!setLastActive.isCanceled()) {
                setLastActive.cancel();
                setLastActive = null;
            }
        }
        super.onDestroy();
    }

    private Callback<EmptyResult> mSetLastActive = new Callback<EmptyResult>() {

        @Override
        public void onResponse(Call<EmptyResult> call, Response<EmptyResult> response) {
            // A finished report needs no cancelling in onDestroy.
            setLastActive = null;
        }

        @Override
        public void onFailure(Call<EmptyResult> call, Throwable t) {
        }
    };

    @Subscribe
    public void onEvent(ErrorEvent obj) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.error));
        alertDialog.setMessage(obj.errorText);
        alertDialog.setPositiveButton("OK", null);
        alertDialog.show();
    }

    @Subscribe
    public void onEvent(RestClientOnInitilizeEvent obj) {
        // Same report as onResume's, but without the OS and app version fields.
        MultipartBody formBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("auth", MainApplication.firebaseRemoteConfig.getString("api_auth_token"))
                .addFormDataPart("userId", PreferenceRepository.current().getUserExternalId())
                .addFormDataPart("deviceId", PreferenceRepository.current().getDeviceId())
                .addFormDataPart("lang", Locale.getDefault().getLanguage())
                .addFormDataPart("fmcToken", FirebaseInstanceId.getInstance().getToken())
                .build();
        setLastActive = RestClient.apiInterface.setLastActive(formBody);
        setLastActive.enqueue(mSetLastActive);
    }
}
