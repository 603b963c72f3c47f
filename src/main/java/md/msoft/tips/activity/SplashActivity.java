/*
 * Sends the launch to the main screen when a user is signed in and has a stored external id;
 * otherwise it clears all sign-in state and opens the login screen.
 */
package md.msoft.tips.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.splashscreen.SplashScreen;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.firebase.auth.FirebaseAuth;

import md.msoft.tips.MainApplication;
import md.msoft.tips.repository.PreferenceRepository;
import md.msoft.tips.utils.AppUtils;

public class SplashActivity extends AppCompatActivity {
    @Override protected void onCreate(@Nullable final Bundle savedInstanceState) {

        // The androidx splash screen has to be installed before super.onCreate.
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);

        if (MainApplication.currentUser != null && !PreferenceRepository.current().getUserExternalId().isEmpty())
            startActivity(new Intent(this, MainActivity.class));

        else {
            // This branch treats a user without an external id as signed out. It ends the Google
            // and Firebase sessions, clears the in-memory user and wipes the default shared
            // preferences synchronously before login opens.
            GoogleSignInClient client = GoogleSignIn.getClient(
                    this,
                    AppUtils.getGoogleSignInOptions()
            );
            client.signOut();

            FirebaseAuth.getInstance().signOut();
            MainApplication.currentUser = null;
            PreferenceManager.getDefaultSharedPreferences(this).edit().clear().commit();
            startActivity(new Intent(this, LoginActivity.class));
        }

        // Finishing in both cases keeps Back from returning to the splash screen.
        finish();
    }

}
