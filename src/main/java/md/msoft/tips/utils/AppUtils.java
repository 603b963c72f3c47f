/*
 * Static helpers used across the app: converting date strings, sizing and spacing views, forcing
 * the locale, deciding when to load the next list page, hiding the keyboard, building Google
 * sign-in options and converting dp to pixels. The main flow is the Firebase custom-token sign-in.
 * On success it sets MainApplication.currentUser and copies the customer profile into
 * PreferenceRepository. It then either posts FirebaseAuthSuccess on the EventBus or finishes the
 * activity with RESULT_OK. Failures are posted as ErrorEvent and sent to CrashLogHelper.
 */
package md.msoft.tips.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import md.msoft.tips.MainApplication;
import md.msoft.tips.R;
import md.msoft.tips.activity.LoginActivity;
import md.msoft.tips.api.ApiConstants;
import md.msoft.tips.data.event.ErrorEvent;
import md.msoft.tips.data.model.Client;
import md.msoft.tips.data.result.FirebaseAuthSuccess;
import md.msoft.tips.data.result.GetCustomerResult;
import md.msoft.tips.helper.CrashLogHelper;
import md.msoft.tips.repository.PreferenceRepository;

import org.greenrobot.eventbus.EventBus;

public class AppUtils {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    public static String createRandomUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Works by fixed character positions, so the input must be at least 10 characters with day at
     * 0-1, month at 3-4 and year at 6-9. Separators are never checked, and shorter input throws
     * StringIndexOutOfBoundsException.
     */
    public static String GetApiDate(String date) {
        // Converts "dd.MM.yyyy" into "yyyy-MM-ddT00:00:00"
        return date.substring(6, 10) + "-" + date.substring(3, 5) + "-" + date.substring(0, 2) + "T00:00:00";
    }

    /**
     * A millis of 0 means the current time. The result is always rendered in GMT with a literal
     * 'Z' suffix, and a new formatter is built on each call, so no formatter state is shared
     * between callers.
     */
    public static String getJsonNowDate(long millis) {
        DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        if (millis == 0) {
            return fmt.format(Calendar.getInstance().getTime());
        } else {
            return fmt.format(new Date(millis));
        }
    }

    /**
     * Returns "UTF-8" at the first character above 0xFF. Otherwise, including for empty content,
     * it returns null, meaning every character fits in one byte.
     */
    private static String guessAppropriateEncoding(CharSequence contents) {
        // Very crude at the moment
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    public static void setMargins(View view, int left, int top, int right, int bottom) {
        // Layouts whose params carry no margins are left unchanged without any error.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(left, top, right, bottom);
            // Needed so the new margins take effect in the next layout pass.
            view.requestLayout();
        }
    }

    public static void forceSetLocale(Activity activity) {
        // Only the language is kept, so any country or variant of the default locale is dropped
        // before it is set back as the default.
        String languageToLoad = Locale.getDefault().getLanguage();
        Locale locale = new Locale(languageToLoad);

        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        activity.getBaseContext().getResources().updateConfiguration(config, activity.getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Example: firstVisibleItem 10 and visibleItemCount 5 give 15, so with totalItemCount 20 this
     * is true once END_OFFSET is at least 5, meaning the end is that close.
     */
    public static boolean canFetchNextPage(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        return totalItemCount >= 0 && (firstVisibleItem + visibleItemCount >= totalItemCount - ApiConstants.END_OFFSET);
    }

    public static void setListViewHeightBasedOnChildren(Context context, ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        // Density is truncated to an int. At density 2.625 this gives 2, so itemScale is 3. At
        // 0.75 it gives 0, so itemScale is 1 and the divider term below becomes zero.
        int scaleDensity = (int) context.getResources().getDisplayMetrics().density;
        int itemScale = scaleDensity + 1;
        // Fixed row height estimate instead of measuring each child
        int totalHeight = itemScale * 95 * listAdapter.getCount() + itemScale * 16;

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + listView.getDividerHeight() * scaleDensity * (listAdapter.getCount() - 1);
        // An empty adapter hides the list but still gives it a fixed height of 200, overriding the
        // computed value.
        if (listAdapter.getCount() == 0) {
            listView.setVisibility(View.GONE);
            params.height = 200;
        } else {
            listView.setVisibility(View.VISIBLE);
        }
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    public static void signInWithCustomToken(AppCompatActivity activity, String customToken, final Client customer, final GetCustomerResult.AuthProvider provider) {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        // The listener is tied to the activity, so the callback is dropped if that activity stops
        // before the task completes.
        mAuth.signInWithCustomToken(customToken)
                .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d(MainApplication.TAG, "signInWithCredential:success");
                            MainApplication.currentUser = task.getResult().getUser();
                            PreferenceRepository.current().updateUserExternalId(customer.id);
                            PreferenceRepository.current().updatePhone(customer.phone);
                            PreferenceRepository.current().updateUserEmail(customer.email);
                            // trim removes the joining space when either name part is empty.
                            PreferenceRepository.current().updateUserName((customer.firstName + " " + customer.lastName).trim());
                            PreferenceRepository.current().updateUserFirstName(customer.firstName);
                            PreferenceRepository.current().updateUserLastName(customer.lastName);
                            PreferenceRepository.current().updateUserCode(customer.code);
                            PreferenceRepository.current().updateUserCity(customer.city);

                            // Navigation happens only if Firebase returned a user, but the profile
                            // is stored in preferences either way.
                            if (MainApplication.currentUser != null) {
                                // The login screen stays open and relies on a subscriber to
                                // FirebaseAuthSuccess. Any other caller is closed with RESULT_OK.
                                if (activity instanceof LoginActivity) {
                                    EventBus.getDefault().post(new FirebaseAuthSuccess());
                                } else {
                                    activity.setResult(Activity.RESULT_OK);
                                    activity.finish();
                                }
                            }
                        } else {
                            // Sign in failed, display a message and update the UI
                            Exception e = task.getException();
                            // Only invalid credentials show the app's own localized
                            // activation-code message. Every other failure shows the exception's
                            // localized message.
                            if (e instanceof FirebaseAuthInvalidCredentialsException) {
                                EventBus.getDefault().post(new ErrorEvent(activity.getString(R.string.bad_activation_code)));
                                CrashLogHelper.logException(e);
                                Log.w(MainApplication.TAG, "signInWithCredential:failure", e);
                            } else if (e instanceof FirebaseTooManyRequestsException) {
                                EventBus.getDefault().post(new ErrorEvent(e.getLocalizedMessage()));
                                Log.w(MainApplication.TAG, "signInWithCredential:failure", e);
                                CrashLogHelper.logException(e);
                            } else {
                                EventBus.getDefault().post(new ErrorEvent(e.getLocalizedMessage()));
                                CrashLogHelper.logException(e);
                            }
                        }
                    }
                });
    }

    public static void hideKeyboard(Activity activity) {
        try {
            // The root view's window token identifies the window whose keyboard to close. Any
            // failure here is logged instead of thrown.
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            View view = activity.getWindow().getDecorView().getRootView();
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            CrashLogHelper.logException(e);
        }
    }

    public static GoogleSignInOptions getGoogleSignInOptions() {
        // Asks Google for an ID token for the given web client ID, plus the user's email and basic
        // profile.
        return new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .requestProfile()
                .build();
    }

    public static int dpAsPixels(Context context, int sizeInDP) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive results half up. For example, 3dp at
        // density 1.5 gives 4.5 + 0.5, which becomes 5 pixels.
        return (int) (sizeInDP * scale + 0.5f);
    }

    public static String getCountryCodeByPhoneNumber(String phoneNumber) {
        return "";
    }
}
