/*
 * Email-and-password login screen that validates input, sends the request through RestClient and
 * reports outcomes over the EventBus. Validation failures and rejected responses are posted as
 * ErrorEvent. They come back to this fragment's own subscriber, which restores the button, hides
 * the activity's progress bar and shows a dialog. A successful GetCustomerResult is posted with
 * authProvider set to email for other subscribers. The fragment listens on the bus only between
 * onStart and onStop, and keeps the pending call in callLogin so onDestroy and the error handler
 * can cancel it.
 */
package md.msoft.tips.fragment;

import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.Locale;

import md.msoft.tips.BuildConfig;
import md.msoft.tips.MainApplication;
import md.msoft.tips.R;
import md.msoft.tips.api.RestClient;
import md.msoft.tips.data.event.ErrorEvent;
import md.msoft.tips.data.request.GetCustomerByEmailRequest;
import md.msoft.tips.data.result.GetCustomerResult;
import md.msoft.tips.utils.AppUtils;
import md.msoft.tips.utils.CallbackErrorHandler;

import okhttp3.MultipartBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginByEmailFragment extends Fragment implements View.OnClickListener {
    EditText edEmail;
    EditText edPassword;
    Button btLogin;

    /**
     * Pending login call, or null when none is running. It is set in onClick and cleared in
     * onResponse, the ErrorEvent handler and onDestroy.
     */
    Call<GetCustomerResult> callLogin;

    public static LoginByEmailFragment newInstance() {
        return new LoginByEmailFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        // The subscription lasts only from start to stop. ErrorEvents posted outside that window,
        // such as from a response arriving while stopped, are not handled here.
        EventBus.getDefault().register(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        // Pairs with the register in onStart, so each start and stop cycle registers exactly once.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Cancelled so that no answer reaches this fragment once it is gone.
        if (callLogin != null && !callLogin.isCanceled()) {
            callLogin.cancel();
            callLogin = null;
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before inflating, so any locale it sets applies to the inflated views and strings.
        AppUtils.forceSetLocale(getActivity());

        View rootView = inflater.inflate(R.layout.fragment_login_by_email, container, false);
        edEmail = rootView.findViewById(R.id.edEmail);
        edPassword = rootView.findViewById(R.id.edPassword);
        btLogin = rootView.findViewById(R.id.btLogin);
        btLogin.setOnClickListener(this);
        return rootView;
    }

    /**
     * Also receives this fragment's own posted success result while registered, and does nothing
     * with it.
     */
    @Subscribe
    public void onEvent(GetCustomerResult result) {
    }

    @Subscribe
    public void onEvent(ErrorEvent event) {
        // Cancels any pending call first so a late response cannot post another error on top of
        // this dialog. The callback's onFailure returns early for cancelled calls.
        if (callLogin != null && !callLogin.isCanceled()) {
            callLogin.cancel();
            callLogin = null;
        }
        // The progress bar is in the host activity's layout, so it is looked up through
        // getActivity rather than this fragment's view.
        getActivity().findViewById(R.id.progressBarLoginActivity).setVisibility(View.INVISIBLE);
        btLogin.setVisibility(View.VISIBLE);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.error));
        builder.setMessage(event.errorText);
        // A null listener makes OK simply dismiss the dialog.
        builder.setPositiveButton("OK", null);
        builder.show();
    }

    @Override
    public void onClick(View view) {
        // Only btLogin is handled; other ids fall through with no action.
        switch (view.getId()) {
            case R.id.btLogin:
                // Checks only for emptiness, before trimming. Input of only spaces passes this
                // check but is sent as an empty string after trim.
                if (edEmail.getText().toString().isEmpty()) {
                    EventBus.getDefault().post(new ErrorEvent(getString(R.string.bad_email)));
                } else if (edPassword.getText().toString().isEmpty()) {
                    EventBus.getDefault().post(new ErrorEvent(getString(R.string.bad_password)));
                } else {
                    // Shows progress and hides the button so the login cannot be tapped again
                    // while the call runs. The ErrorEvent handler and onFailure undo both.
                    getActivity().findViewById(R.id.progressBarLoginActivity).setVisibility(View.VISIBLE);
                    btLogin.setVisibility(View.INVISIBLE);
                    AppUtils.hideKeyboard(getActivity());

                    new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("auth", MainApplication.firebaseRemoteConfig.getString("api_auth_token"))
                            .addFormDataPart("email", edEmail.getText().toString().trim())
                            .addFormDataPart("password", edPassword.getText().toString().trim())
                            .build();
                    GetCustomerByEmailRequest o = new GetCustomerByEmailRequest();
                    o.auth = "";
                    // Sends the device language code, for example en.
                    o.lang = Locale.getDefault().getLanguage();
                    o.email = edEmail.getText().toString().trim();
                    o.password = edPassword.getText().toString().trim();
                    o.device.appVersion = BuildConfig.VERSION_NAME;
                    o.device.osVersion = Build.VERSION.RELEASE;
                    // ANDROID_ID identifies the device for the server along with the app and OS
                    // versions.
                    o.device.deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
                    // Stored so onDestroy and the ErrorEvent handler can cancel it. On Android,
                    // Retrofit runs enqueue off the main thread and delivers the callback on the
                    // main thread.
                    callLogin = RestClient.apiInterface.getCustomerByEmail(o);
                    callLogin.enqueue(mPerformLogin);
                }
                break;
        }
    }

    /**
     * Turns each outcome into a bus event, or restores the UI directly on network failure.
     */
    private Callback<GetCustomerResult> mPerformLogin = new Callback<GetCustomerResult>() {
        @Override
        public void onResponse(Call<GetCustomerResult> call, Response<GetCustomerResult> response) {
            // Only HTTP 200 is inspected. Any other status, including other 2xx codes, is reported
            // as a service error.
            if (response.code() == 200) {
                // A non-empty error field means the server rejected the login. It is shown as a
                // generic bad password or login message, not the server's text.
                if (response.body().error != null && !response.body().error.isEmpty()) {
                    EventBus.getDefault().post(new ErrorEvent(getString(R.string.bad_password_or_login)));
                } else {
                    GetCustomerResult result = response.body();
                    // Set here rather than taken from the server, so subscribers know this login
                    // came by email.
                    result.authProvider = GetCustomerResult.AuthProvider.email;
                    EventBus.getDefault().post(result);
                }
            } else {
                EventBus.getDefault().post(new ErrorEvent(getString(R.string.error_service_error)));
            }
            // Cleared once the response is handled, whatever the outcome.
            callLogin = null;
        }

        @Override
        public void onFailure(Call<GetCustomerResult> call, Throwable t) {
            // A network failure posts no ErrorEvent, so the UI is restored here and the throwable
            // goes to CallbackErrorHandler. A cancelled call (onDestroy, error handler) is left alone.
            if (call.isCanceled()) {
                return;
            }
            getActivity().findViewById(R.id.progressBarLoginActivity).setVisibility(View.INVISIBLE);
            btLogin.setVisibility(View.VISIBLE);
            CallbackErrorHandler.ErrorHandler(t);
        }
    };
}
