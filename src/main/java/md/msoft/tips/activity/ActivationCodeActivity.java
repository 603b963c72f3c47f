/*
 * Screen where the user enters a one-time SMS code. It reads the phone, the request guid, a
 * registration flag, an auth provider and registration data from the intent, then starts a
 * 20-second countdown whose end offers to send a new code. On submit it either registers a new
 * customer or looks up an existing one by phone, and both requests carry the guid and the entered
 * code. Results go through EventBus: a successful GetCustomerResult is posted and handled here by
 * signing in with the returned token, and every error becomes an ErrorEvent shown in a dialog. The
 * activity registers with EventBus in onCreate and unregisters in onDestroy, and it cancels
 * pending calls and the timer there.
 */
package md.msoft.tips.activity;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

import md.msoft.tips.BuildConfig;
import md.msoft.tips.MainApplication;
import md.msoft.tips.R;
import md.msoft.tips.api.RestClient;
import md.msoft.tips.data.event.ErrorEvent;
import md.msoft.tips.data.model.RegistrationData;
import md.msoft.tips.data.request.GetCustomerByPhoneRequest;
import md.msoft.tips.data.request.RegisterUserRequest;
import md.msoft.tips.data.result.GetCustomerResult;
import md.msoft.tips.data.result.SendOTPResult;
import md.msoft.tips.repository.PreferenceRepository;
import md.msoft.tips.utils.AppUtils;
import md.msoft.tips.utils.CallbackErrorHandler;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import okhttp3.MultipartBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivationCodeActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Comes from the intent and is read only in the registration flow and, for its email, when a
     * new code is requested during registration.
     */
    private RegistrationData regData;
    /**
     * guid identifies the current code request and is replaced when a new code is sent; otp holds
     * the code typed at the last submit.
     */
    private String phone, guid, otp, verificationId, userAuthProvider;
    private TextView tvAutoActivationHeader;
    private TextView tvSeconds;
    private TextView tvNotAutoActivationText;
    private EditText edActivationCode;
    private ProgressBar progressBar;
    private Button btActivation;
    private Button btCodeNotRecieved;
    private CountDownTimer timer;
    private String card_number = null;
    /**
     * getBooleanExtra falls back to false, so this is never null.
     */
    private Boolean isRegistration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation_code);
        regData = getIntent().getParcelableExtra("regData");
        // getStringExtra returns null for a missing extra, and trim would then throw, so both
        // "phone" and "guid" must be in the intent.
        phone = getIntent().getStringExtra("phone").trim();
        guid = getIntent().getStringExtra("guid").trim();
        isRegistration = getIntent().getBooleanExtra("is_registration", false);
        userAuthProvider = getIntent().getStringExtra("authProvider");
        // Registered before any request starts, so the events that the callbacks post reach this
        // activity. Retrofit delivers callbacks on the main thread, so the handlers below can
        // touch views.
        EventBus.getDefault().register(this);

        tvAutoActivationHeader = findViewById(R.id.tvHeaderText);
        edActivationCode = findViewById(R.id.edActivationCode);
        tvSeconds = findViewById(R.id.tvSeconds);
        progressBar = findViewById(R.id.progressBar);
        tvNotAutoActivationText = findViewById(R.id.tvNotAutoActivationText);
        btCodeNotRecieved = findViewById(R.id.btCodeNotRecieved);
        btCodeNotRecieved.setOnClickListener(this);
        btActivation = findViewById(R.id.btActivation);
        btActivation.setOnClickListener(this);
        tvNotAutoActivationText.setVisibility(View.GONE);
        btCodeNotRecieved.setVisibility(View.GONE);

        // Makes Firebase Auth send its user-facing messages in the "RO" language.
        FirebaseAuth.getInstance().setLanguageCode("RO");

        startTimer();
        KeyboardVisibilityEvent.setEventListener(this,
                new KeyboardVisibilityEventListener() {
                    @Override
                    public void onVisibilityChanged(boolean isOpen) {
                    }
                });

    }

    @Override
    protected void onDestroy() {
        // Cancelling stops the countdown's onFinish from touching views after destroy, and stops
        // pending responses from reaching onResponse.
        if (timer != null) {
            timer.cancel();
        }
        if (callRegisterClient != null && !callRegisterClient.isCanceled()) {
            callRegisterClient.cancel();
            callRegisterClient = null;
        }
        if (callGetCustomerByPhone != null && !callGetCustomerByPhone.isCanceled()) {
            callGetCustomerByPhone.cancel();
            callGetCustomerByPhone = null;
        }
        // Unregistering must pair with the register in onCreate, so no event is delivered to a
        // destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btActivation:
                // A visible progress bar means a request is running, so a second tap does nothing.
                if (!progressBar.isShown()) {
                    if (edActivationCode.getText().toString().isEmpty()) {
                        // This ErrorEvent is handled by onEvent(ErrorEvent) below, so an empty
                        // submit also stops the countdown and shows the option to resend.
                        EventBus.getDefault().post(new ErrorEvent(getString(R.string.activation_code_required)));
                    } else {
                        otp = edActivationCode.getText().toString();
                        AppUtils.hideKeyboard(this);
                        // These controls stay locked until a callback or an ErrorEvent enables
                        // them again.
                        progressBar.setVisibility(View.VISIBLE);
                        btActivation.setEnabled(false);
                        edActivationCode.setEnabled(false);
                        if (isRegistration) {
                            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                            String localPhone = "";
                            try{
                               // With a null region, only numbers in international "+" form parse;
                               // for example "+1 650 253 0000" gives national number 6502530000.
                               // Any other format throws, and localPhone stays "".
                               Phonenumber.PhoneNumber phoneNumberProto =  phoneUtil.parse(phone, null);
                               localPhone = String.valueOf(phoneNumberProto.clearCountryCode().getNationalNumber());
                            }
                            catch (NumberParseException e){
                                e.printStackTrace();
                            }
                            RegisterUserRequest r = new RegisterUserRequest();
                            // Registration sends the Remote Config token, whereas the lookup below
                            // sends an empty auth.
                            r.auth = MainApplication.firebaseRemoteConfig.getString("api_auth_token");
                            r.lang = Locale.getDefault().getLanguage();
                            r.guid = guid;
                            r.otp = otp;
                            r.client.firstName = regData.first_name;
                            r.client.lastName = regData.last_name;
                            r.client.email = regData.email;
                            r.client.company = regData.company;
                            r.client.password = regData.password;
                            // The full number comes from regData.phone, not from the "phone" extra
                            // that was parsed above.
                            r.client.phoneNumber = regData.phone;
                            r.client.localPhoneNumber = localPhone;
                            r.device.appVersion = BuildConfig.VERSION_NAME;
                            r.device.osVersion = Build.VERSION.RELEASE;
                            // This sends the raw ANDROID_ID, not the device id that
                            // MainApplication stores in preferences.
                            r.device.deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
                            // The call is kept in a field so that onDestroy and
                            // onEvent(ErrorEvent) can cancel it; mRegisterResult handles the
                            // reply.
                            callRegisterClient = RestClient.apiInterface.registerCustomer(r);
                            callRegisterClient.enqueue(mRegisterResult);
                        }
                        else {
                            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                            Phonenumber.PhoneNumber phoneNumberProto = null;
                            try{
                                phoneNumberProto =  phoneUtil.parse(phone, null);
                            }
                            catch (NumberParseException e){
                                e.printStackTrace();
                            }
                            // A failed parse leaves the proto null, and the local number is then
                            // sent as "".
                            String localPhone = phoneNumberProto == null
                                    ? ""
                                    : String.valueOf(phoneNumberProto.clearCountryCode().getNationalNumber());
                            GetCustomerByPhoneRequest r = new GetCustomerByPhoneRequest();
                            r.auth = "";
                            r.lang = Locale.getDefault().getLanguage();
                            r.phone = phone;
                            r.localPhone = localPhone;
                            r.guid = guid;
                            r.otp = otp;
                            r.device.appVersion = BuildConfig.VERSION_NAME;
                            r.device.osVersion = Build.VERSION.RELEASE;
                            r.device.deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

                            // The reply goes to mCustomerByPhone, which sets authProvider to sms.
                            callGetCustomerByPhone =  RestClient.apiInterface.getCustomerByPhone(r);
                            callGetCustomerByPhone.enqueue(mCustomerByPhone);
                        }
                    }
                }
                break;
            case R.id.btCodeNotRecieved:
                // The dialog's OK button both restarts the countdown and sends the request for a
                // new code.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(getString(R.string.info));
                dialogBuilder.setMessage(getString(R.string.sms_resend));
                // This handler restarts the countdown, resets the controls and asks for a new code
                // as the first request did. Activation stays disabled until the new countdown
                // finishes.
                dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                       ActivationCodeActivity.this.startTimer();
                       tvSeconds.setVisibility(View.VISIBLE);
                       tvNotAutoActivationText.setVisibility(View.GONE);
                       btCodeNotRecieved.setVisibility(View.GONE);
                       tvAutoActivationHeader.setText(getString(R.string.auto_activation_header_1));
                       btActivation.setEnabled(false);

                       PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                       String localPhone = "", countryIso = "";
                       try {
                           Phonenumber.PhoneNumber number = phoneUtil.parse(phone, null);
                           // The country code maps to its main region, for example 44 to "GB"; on
                           // a parse failure countryIso stays "".
                           countryIso = phoneUtil.getRegionCodeForCountryCode(number.getCountryCode());
                           localPhone = String.valueOf(number.getNationalNumber());
                       } catch (NumberParseException e) {
                           e.printStackTrace();
                       }
                       MultipartBody.Builder body = new MultipartBody.Builder()
                               .setType(MultipartBody.FORM)
                               .addFormDataPart("auth", MainApplication.firebaseRemoteConfig.getString("api_auth_token"))
                               .addFormDataPart("local_phone", localPhone)
                               .addFormDataPart("phone", phone)
                               .addFormDataPart("is_register", String.valueOf(isRegistration))
                               .addFormDataPart("countryIso", countryIso)
                               .addFormDataPart("lang", PreferenceRepository.current().getLocaleCode());
                       // The email is added only when registering, since regData is used only in
                       // that flow.
                       if (isRegistration) {
                           body.addFormDataPart("email", regData.email);
                       }
                       // This call is not kept in a field, so onDestroy cannot cancel it. Its
                       // reply goes to mSendOTP.
                       RestClient.apiInterface.sendOTP(body.build()).enqueue(mSendOTP);
                    }
                });
                dialogBuilder.show();
                break;
        }

    }

    private void startTimer() {
        // Runs for 20000 ms and ticks every 1000 ms.
        timer = new CountDownTimer(20000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division shows whole seconds; for example, 19999 ms left shows "19".
                ActivationCodeActivity.this.tvSeconds.setText(String.valueOf(millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                // When the countdown ends, the code field and the activation button are enabled
                // and the option to resend appears.
                progressBar.setVisibility(View.GONE);
                edActivationCode.setEnabled(true);
                tvSeconds.setVisibility(View.GONE);
                tvNotAutoActivationText.setVisibility(View.VISIBLE);
                btCodeNotRecieved.setVisibility(View.VISIBLE);
                tvAutoActivationHeader.setText(getString(R.string.auto_activation_header_1));
                btActivation.setEnabled(true);
            }
        };
        timer.start();
    }

    /**
     * Each field is set when its request is enqueued and cleared in that request's onResponse,
     * whatever the outcome there.
     */
    Call<GetCustomerResult> callRegisterClient, callGetCustomerByPhone;
    private Callback<GetCustomerResult> mCustomerByPhone = new Callback<GetCustomerResult>() {
        @Override
        public void onResponse(Call<GetCustomerResult> call, Response<GetCustomerResult> response) {
            // Only HTTP 200 counts as a reply; any other code posts a generic service error. A
            // non-empty error in the body is shown here as a toast, and the inputs are enabled
            // again. The registration callback instead posts an ErrorEvent, which shows a dialog.
            if(response.code() == 200) {
                if(response.body().error != null &&!response.body().error.isEmpty()) {
                    Toast.makeText(ActivationCodeActivity.this, response.body().error, Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.GONE);
                    btActivation.setEnabled(true);
                    edActivationCode.setEnabled(true);
                } else {
                    GetCustomerResult r = response.body();
                    // A lookup is always tagged as sms sign-in before it is posted to
                    // onEvent(GetCustomerResult).
                    r.authProvider = GetCustomerResult.AuthProvider.sms;
                    EventBus.getDefault().post(r);
                }
            } else{
                EventBus.getDefault().post(new ErrorEvent(getString( R.string.error_service_error)));
            }
            callGetCustomerByPhone = null;

        }

        @Override
        public void onFailure(Call<GetCustomerResult> call, Throwable t) {
            // The bar is made INVISIBLE rather than GONE; this method does not enable the inputs
            // again. The throwable is passed to CallbackErrorHandler.
            progressBar.setVisibility(View.INVISIBLE);
            CallbackErrorHandler.ErrorHandler(t);
        }
    };

    /** The new code is checked under the guid of the new request. */
    private Callback<SendOTPResult> mSendOTP = new Callback<SendOTPResult>() {
        @Override
        public void onResponse(Call<SendOTPResult> call, Response<SendOTPResult> response) {
            // A non-200 code or a non-empty error text each become an ErrorEvent; otherwise the
            // returned guid replaces the old one.
            if (response.code() != 200) {
                EventBus.getDefault().post(new ErrorEvent(getString(R.string.error_service_error)));
            } else if (response.body().error != null && !response.body().error.isEmpty()) {
                EventBus.getDefault().post(new ErrorEvent(response.body().error));
            } else {
                guid = response.body().guid;
            }
        }

        @Override
        public void onFailure(Call<SendOTPResult> call, Throwable t) {
            CallbackErrorHandler.ErrorHandler(t);
        }
    };

    /**
     * Turns the intent's provider string into the enum. Null, empty or unknown values become sms:
     * "facebook" gives facebook, and any other string such as "email" gives sms.
     */
    private Callback<GetCustomerResult> mRegisterResult = new Callback<GetCustomerResult>() {
        @Override
        public void onResponse(Call<GetCustomerResult> call, Response<GetCustomerResult> response) {
            if(response.code() == 200) {
                if (response.body().error == null || response.body().error.isEmpty()) {
                    GetCustomerResult r = response.body();
                    if(userAuthProvider == null || userAuthProvider.isEmpty()) {
                        r.authProvider = GetCustomerResult.AuthProvider.sms;
                    }
                    else {
                        switch (userAuthProvider) {
                            case "twitter":
                                r.authProvider = GetCustomerResult.AuthProvider.twitter;
                                break;
                            case "facebook":
                                r.authProvider = GetCustomerResult.AuthProvider.facebook;
                                break;
                            case "google":
                                r.authProvider = GetCustomerResult.AuthProvider.google;
                                break;
                            default:
                                r.authProvider = GetCustomerResult.AuthProvider.sms;
                        }
                    }
                    // Goes to onEvent(GetCustomerResult) in this activity.
                    EventBus.getDefault().post(r);
                } else {
                    EventBus.getDefault().post(new ErrorEvent(response.body().error));
                }
            }
            else{
                EventBus.getDefault().post(new ErrorEvent(getString( R.string.error_service_error)));
            }
            callRegisterClient = null;
        }

        @Override
        public void onFailure(Call<GetCustomerResult> call, Throwable t) {
            progressBar.setVisibility(View.INVISIBLE);
            CallbackErrorHandler.ErrorHandler(t);
        }
    };

    @Subscribe
    public void onEvent(ErrorEvent e) {
        // Only the registration call is cancelled here, not the lookup call. The handler then
        // resets the inputs, stops the countdown (offering a new code, as its end does) and shows
        // the error text in a dialog.
        if (callRegisterClient != null && !callRegisterClient.isCanceled()) {
            callRegisterClient.cancel();
            callRegisterClient = null;
        }
        progressBar.setVisibility(View.GONE);
        tvSeconds.setVisibility(View.GONE);
        btActivation.setEnabled(true);
        edActivationCode.setEnabled(true);
        // onFinish does not clear timer, so after a finished countdown this block still runs and
        // shows the resend controls again.
        if (timer != null) {
            timer.cancel();
            timer = null;
            tvNotAutoActivationText.setVisibility(View.VISIBLE);
            btCodeNotRecieved.setVisibility(View.VISIBLE);
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getString(R.string.error));
        dialogBuilder.setMessage(e.errorText);
        // OK only closes the dialog; the inputs were already enabled above.
        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        dialogBuilder.show();
    }

    /**
     * Handles results from both callbacks. Because it listens on the default bus, any
     * GetCustomerResult posted anywhere while this activity is registered also arrives here.
     */
    @Subscribe
    public void onEvent(GetCustomerResult r) {
        AppUtils.signInWithCustomToken(this, r.fb_token, r.result, r.authProvider);
    }
}
