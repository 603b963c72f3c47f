/*
 * Collects registration details, validates them, and requests a one-time code before handing off
 * to the activation screen. onCreate fills the phone, country code, email and name fields from
 * intent extras. A register click checks the fields in order, normalises the phone with
 * libphonenumber and posts a multipart form through RestClient. Validation failures and server
 * replies become EventBus events that this same activity receives between onResume and onStop, so
 * dialogs and navigation happen only while it is visible. A successful code request starts
 * ActivationCodeActivity for a result, and an OK result from it closes this screen with OK too.
 */
package md.msoft.tips.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import md.msoft.tips.MainApplication;
import md.msoft.tips.R;
import md.msoft.tips.api.RestClient;
import md.msoft.tips.data.event.ErrorEvent;
import md.msoft.tips.data.event.SendOTPEvent;
import md.msoft.tips.data.model.RegistrationData;
import md.msoft.tips.data.result.SendOTPResult;
import md.msoft.tips.repository.PreferenceRepository;
import md.msoft.tips.utils.AppUtils;
import md.msoft.tips.utils.CallbackErrorHandler;

import okhttp3.MultipartBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterActivity extends AppCompatActivity implements View.OnClickListener {
    private ProgressBar       progressBar;
    private TextView          edCompany;
    private EditText          edFirstName;
    private EditText          edLastName;
    private TextView          edPhone;
    private EditText          edEmail;
    private EditText          edPassword;
    private Button            btRegister;
    private EditText          edCountryCode;
    /**
     * Request code for ActivationCodeActivity; onActivityResult matches on it to pass a successful
     * registration back.
     */
    int register_request = 3;


    private String userEmail;
    private String userName;
    private String userAuthProvider;
    private String phone;
    private String countryCode;
    private Boolean isMale;
    private long   date  = 0;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // Every extra is optional; a null value leaves the matching field as the layout defines
        // it.
        phone = getIntent().getStringExtra("phone");
        countryCode = getIntent().getStringExtra("countryCode");
        userEmail = getIntent().getStringExtra("email");
        userName = getIntent().getStringExtra("userName");
        userAuthProvider = getIntent().getStringExtra("authProvider");


        // Both views go to onClick, which switches on the view id.
        findViewById(R.id.lbSignIn).setOnClickListener(this);
        findViewById(R.id.btRegister).setOnClickListener(this);

        btRegister = findViewById(R.id.btRegister);
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);



        ((TextView) findViewById(R.id.cbAgreementText)).setText(Html.fromHtml(getString(R.string.agreement_text)));
        ((TextView) findViewById(R.id.cbAgreementText)).setMovementMethod(LinkMovementMethod.getInstance());

        ((TextView) findViewById(R.id.cbAgreementText)).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The terms link is read from Remote Config at click time, not cached when the
                // screen opens.
                String url = MainApplication.firebaseRemoteConfig.getString("url_condition");
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        edCountryCode = findViewById(R.id.edCountryCode);
        edPhone = findViewById(R.id.edPhone);

        edCompany = findViewById(R.id.edCompany);
        edEmail = findViewById(R.id.edEmail);
        edPassword = findViewById(R.id.edPassword);
        edFirstName = findViewById(R.id.edFirstName);
        edLastName = findViewById(R.id.edLastName);


        if (phone != null) {
            edPhone.setText(phone);
        }

        if (countryCode != null) {
            edCountryCode.setText(countryCode);
        }

        // A passed email locks the email field and splits the display name at its first space. For
        // example, "Ana Maria Popescu" has a space at index 3, giving first name "Ana" and last
        // name "Maria Popescu". A name with no space (index -1) or one starting with a space
        // (index 0) leaves both name fields empty.
        if (userEmail != null) {
            edEmail.setText(userEmail);
            edEmail.setEnabled(false);
            int findSpace = userName.indexOf(" ");
            if (findSpace > 0) {
                edFirstName.setText(userName.substring(0, findSpace).trim());
                edLastName.setText(userName.substring(findSpace).trim());
            }
        }


    }


    /**
     * Leaving by Back signs out of the Google client, the same as the sign-in link does.
     */
    @Override public void onBackPressed() {
        googleSignOut();
        super.onBackPressed();
    }

    @Override protected void onResume() {
        // Unregistering first keeps a repeated register call from failing if the activity is still
        // subscribed. onStop removes the subscription, so events posted while the screen is hidden
        // are not handled here.
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().register(this);
        super.onResume();
    }

    @Override protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // An OK from ActivationCodeActivity finishes this screen with OK. Any other result keeps
        // the form open for another try.
        if (requestCode == register_request) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override public void onClick(View v) {
        PhoneNumberUtil phoneUtil;
        PhoneNumberUtil.PhoneNumberType isMobile;
        phoneUtil = PhoneNumberUtil.getInstance();

        switch (v.getId()) {
            case R.id.lbSignIn:
                googleSignOut();
                finish();
                break;
            case R.id.btRegister:

                String phoneNumber = edCountryCode.getText().toString() + edPhone.getText().toString();

                // The checks run in this order, and only the first failure is reported, as an
                // ErrorEvent that onEvent shows as a dialog.
                if (!((CheckBox) findViewById(R.id.cbAgreement)).isChecked())
                    EventBus.getDefault().post(new ErrorEvent(getString(R.string.agree_conditions)));

                else if (edFirstName.getText().toString().isEmpty())
                    EventBus.getDefault().post(new ErrorEvent(getString(R.string.bad_firstname)));

                else if (edLastName.getText().toString().isEmpty())
                    EventBus.getDefault().post(new ErrorEvent(getString(R.string.bad_lastname)));

                else if (edEmail.getText().toString().isEmpty())
                    EventBus.getDefault().post(new ErrorEvent(getString(R.string.bad_email)));

                else if (edPhone.getText().toString().isEmpty())
                    EventBus.getDefault().post(new ErrorEvent(getString(R.string.bad_phone)));

                else if (edCompany.getText().toString().isEmpty())
                    EventBus.getDefault().post(new ErrorEvent(getString(R.string.bad_company)));

                else if (edPassword.getText().toString().isEmpty())
                    EventBus.getDefault().post(new ErrorEvent(getString(R.string.bad_password)));

                else {
                    String local_phone = "";
                    String countryIso = "MD";

                    // This is always true here because an empty phone was rejected above. The
                    // defaults for local_phone and countryIso only apply if that earlier check
                    // changes.
                    if (!edPhone.getText().toString().isEmpty()) {


                        try {
                            // No default region is given, so the combined text must begin with '+'
                            // and a country code; otherwise NumberParseException is thrown and
                            // reported. For example, "+373" followed by "69123456" parses to
                            // country code 373 and national number 69123456.
                            Phonenumber.PhoneNumber number = phoneUtil.parse(phoneNumber, null);


                            isMobile = phoneUtil.getNumberType(number);
                            // Only MOBILE or FIXED_LINE_OR_MOBILE pass. Any other type, including
                            // UNKNOWN, stops here before a request starts.
                            if (isMobile != PhoneNumberUtil.PhoneNumberType.MOBILE && isMobile != PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE) {
                                EventBus.getDefault().post(new ErrorEvent(getString(R.string.phone_number_is_not_mobile)));
                                return;
                            }


                            // The number is kept in a field because both the OTP request and the
                            // later RegistrationData read it; in the example above it is
                            // "+37369123456".
                            checkedPhoneNumber = String.format("+%s%s", number.getCountryCode(), number.getNationalNumber());

                            // local_phone is the national part alone ("69123456"), and countryIso
                            // is the region for the country code ("MD" for 373).
                            local_phone = String.valueOf(number.clearCountryCode().getNationalNumber());
                            countryIso = phoneUtil.getRegionCodeForCountryCode(phoneUtil.parse(phoneNumber, null).getCountryCode());

                        } catch (NumberParseException e) {
                            EventBus.getDefault().post(new ErrorEvent(getString(R.string.phone_number_incorrect)));
                            return;
                        }
                    }

                    // The progress bar stays visible until a callback answers.
                    progressBar.setVisibility(View.VISIBLE);
                    AppUtils.hideKeyboard(this);


                    // Both branches send the same fields and differ only in the order of the form
                    // parts. The auth value is read from Remote Config on each request.
                    if (userAuthProvider == null) {

                        MultipartBody requestBody = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("auth", MainApplication.firebaseRemoteConfig.getString("api_auth_token"))
                                .addFormDataPart("local_phone", local_phone)
                                .addFormDataPart("phone", checkedPhoneNumber)
                                .addFormDataPart("email", edEmail.getText().toString())
                                .addFormDataPart("is_register", "true")
                                .addFormDataPart("countryIso", countryIso)
                                .addFormDataPart("lang", PreferenceRepository.current().getLocaleCode())
                                .build();
                        // The pending call is kept in callSendOTP and cleared in onResponse.
                        callSendOTP = RestClient.apiInterface.sendOTP(requestBody);
                        callSendOTP.enqueue(mSendOTP);
                    } else {
                        MultipartBody requestBody = new MultipartBody.Builder()
                                .setType(MultipartBody.FORM)
                                .addFormDataPart("auth", MainApplication.firebaseRemoteConfig.getString("api_auth_token"))
                                .addFormDataPart("phone", checkedPhoneNumber)
                                .addFormDataPart("local_phone", local_phone)
                                .addFormDataPart("is_register", "true")
                                .addFormDataPart("countryIso", countryIso)
                                .addFormDataPart("email", edEmail.getText().toString())
                                .addFormDataPart("lang", PreferenceRepository.current().getLocaleCode())
                                .build();
                        callSendOTP = RestClient.apiInterface.sendOTP(requestBody);
                        callSendOTP.enqueue(mSendOTP);
                    }

                }

                break;
            default:
                break;
        }
    }


    private String    checkedPhoneNumber = "";
    Call<SendOTPResult> callSendOTP;
    /**
     * On Android, Retrofit delivers these callbacks on the main thread, so views are updated
     * directly.
     */
    private Callback<SendOTPResult> mSendOTP = new Callback<SendOTPResult>() {

        @Override
        public void onResponse(Call<SendOTPResult> call, Response<SendOTPResult> response) {
            // Only HTTP 200 counts as an answer. A body with non-empty error text is shown as an
            // error; otherwise the code and guid travel on in a SendOTPEvent. Any other status
            // shows a generic service error.
            if (response.code() == 200) {

                if (response.body().error != null && !response.body().error.isEmpty())
                    EventBus.getDefault().post(new ErrorEvent(response.body().error));
                else
                    EventBus.getDefault().post(new SendOTPEvent(response.body().result, response.body().guid, false));
            } else
                EventBus.getDefault().post(new ErrorEvent(getString(R.string.error_service_error)));
            progressBar.setVisibility(View.INVISIBLE);
            btRegister.setVisibility(View.VISIBLE);
            callSendOTP = null;
        }

        @Override
        public void onFailure(Call<SendOTPResult> call, Throwable t) {
            progressBar.setVisibility(View.INVISIBLE);
            btRegister.setVisibility(View.VISIBLE);
            // Transport failures go to the shared handler instead of a dialog here.
            CallbackErrorHandler.ErrorHandler(t);
        }
    };


    /**
     * Shows any validation or server error in a plain dialog, and only while the activity is
     * subscribed.
     */
    @Subscribe
    public void onEvent(ErrorEvent event) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getString(R.string.error));
        adb.setMessage(event.errorText);
        adb.setPositiveButton("OK", null);
        adb.show();
    }

    /**
     * Builds a client with the app's shared Google sign-in options and signs it out.
     */
    private void googleSignOut() {
        GoogleSignInClient client = GoogleSignIn.getClient(
                this,
                AppUtils.getGoogleSignInOptions()
        );
        client.signOut();
    }

    /**
     * The progress bar stays shown and the button hidden while the activation screen is open.
     * RegistrationData bundles the form values with the checked phone and a fixed byte 1, and the
     * otp, guid and provider are passed as separate extras.
     */
    @Subscribe
    public void onEvent(SendOTPEvent event) {
        progressBar.setVisibility(View.VISIBLE);
        btRegister.setVisibility(View.INVISIBLE);
        Intent intent = new Intent(this, ActivationCodeActivity.class);
        intent.putExtra("regData", new RegistrationData(edFirstName.getText().toString(),
                edLastName.getText().toString(),
                edEmail.getText().toString(),
                edCompany.getText().toString(),
                checkedPhoneNumber,
                (byte) 1,
                edPassword.getText().toString()));

        intent.putExtra("phone", checkedPhoneNumber);
        intent.putExtra("is_registration", true);
        intent.putExtra("otp", event.getOTP());
        intent.putExtra("guid", event.getGuid());
        intent.putExtra("authProvider", userAuthProvider);
        // The result returns to onActivityResult under register_request.
        startActivityForResult(intent, register_request);
    }
}
