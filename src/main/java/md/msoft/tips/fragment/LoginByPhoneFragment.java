/*
 * Checks a phone number typed as a country code plus a local part, then asks the backend through
 * Retrofit to send a one-time login code. onClick normalises and validates the number with
 * libphonenumber, hides the button, shows the activity's progress bar and enqueues sendOTP. The
 * mSendOTP callback turns the reply into an ErrorEvent or a SendOTPEvent on the default EventBus.
 * This fragment's own @Subscribe handlers receive those events while it is started. callSendOTP
 * holds the request in flight so the error handler and onDestroy can cancel it.
 */
package md.msoft.tips.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import md.msoft.tips.MainApplication;
import md.msoft.tips.R;
import md.msoft.tips.activity.ActivationCodeActivity;
import md.msoft.tips.activity.RegisterActivity;
import md.msoft.tips.api.RestClient;
import md.msoft.tips.data.event.ErrorEvent;
import md.msoft.tips.data.event.SendOTPEvent;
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

public class LoginByPhoneFragment extends Fragment implements View.OnClickListener {
	Button btGetActivationCode;
	EditText edCountryCode;
	EditText edPhone;
	/**
	 * The pending request, or null. It is cleared when a response arrives and when an error or
	 * onDestroy cancels it.
	 */
	Call<SendOTPResult> callSendOTP;
	int activation_request_code = 2;
	/**
	 * The national part of the last accepted number, set in onClick and sent as the local_phone
	 * form field.
	 */
	String localPhone = "";
	
	public static LoginByPhoneFragment newInstance() {
		return new LoginByPhoneFragment();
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppUtils.forceSetLocale(getActivity());
		
		View view = inflater.inflate(R.layout.fragment_login_by_phone, container, false);
		
		btGetActivationCode = view.findViewById(R.id.btLogin);
		btGetActivationCode.setOnClickListener(this);
		
		edCountryCode = view.findViewById(R.id.edCountryCode);
		edPhone = view.findViewById(R.id.edPhone);
		
		return view;
	}
	
	@Override
	public void onStart() {
		// Registering in onStart and unregistering in onStop means the handlers below, which use
		// views and getActivity(), only run while the fragment is started. Events posted outside
		// that window are not delivered here.
		EventBus.getDefault().register(this);
		super.onStart();
	}
	
	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btLogin:
				// The '+' is needed because parse is given no default region and can then only
				// read the country from a leading '+'. Example: '44' and '7700900123' join to
				// '+447700900123'.
				String phone = edCountryCode.getText().toString() + edPhone.getText().toString();
				if (!phone.startsWith("+")) {
					phone = "+" + phone;
				}
				
				PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
				Phonenumber.PhoneNumber phoneNumber;
				try {
					phoneNumber = phoneUtil.parse(phone, null);
					PhoneNumberUtil.PhoneNumberType type = phoneUtil.getNumberType(phoneNumber);
					// Only MOBILE and FIXED_LINE_OR_MOBILE pass. Any other type, including
					// UNKNOWN, posts an error and sends no request.
					if (type != PhoneNumberUtil.PhoneNumberType.MOBILE && type != PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE) {
						EventBus.getDefault().post(new ErrorEvent(getString(R.string.phone_number_is_not_mobile)));
						return;
					}
					else {
						// The number is parsed again and its national number is taken as digits,
						// e.g. 7700900123 for '+447700900123'. Clearing the country code does not
						// change that value.
						localPhone = String.valueOf(phoneUtil.parse(phone, null).clearCountryCode().getNationalNumber());
					}
				}
				catch (NumberParseException e) {
					EventBus.getDefault().post(new ErrorEvent(getString(R.string.phone_number_incorrect)));
					return;
				}
				
				// From here the button stays hidden and the progress bar stays shown until the
				// ErrorEvent handler or onFailure restores them. A successful reply leaves them as
				// they are.
				btGetActivationCode.setVisibility(View.INVISIBLE);
				AppUtils.hideKeyboard(getActivity());
				
				getActivity().findViewById(R.id.progressBarLoginActivity).setVisibility(View.VISIBLE);
				
				// countryIso is the region of the parsed country code, e.g. 'GB' for 44. The auth
				// value is read from Firebase Remote Config.
				MultipartBody body = new MultipartBody.Builder()
					.setType(MultipartBody.FORM)
					.addFormDataPart("auth", MainApplication.firebaseRemoteConfig.getString("api_auth_token"))
					.addFormDataPart("local_phone", localPhone)
					.addFormDataPart("phone", phone)
					.addFormDataPart("is_register", "false")
					.addFormDataPart("lang", PreferenceRepository.current().getLocaleCode())
					.addFormDataPart("countryIso", phoneUtil.getRegionCodeForCountryCode(phoneNumber.getCountryCode()))
					.build();
				
				callSendOTP = RestClient.apiInterface.sendOTP(body);
				callSendOTP.enqueue(mSendOTP);
				break;
		}
	}
	
	@Subscribe
	public void onEvent(ErrorEvent errorEvent) {
		// A request that is still pending is cancelled so that a late reply is not also acted on.
		// Its onFailure then returns early.
		if (callSendOTP != null && (!callSendOTP.isCanceled())) {
			callSendOTP.cancel();
			callSendOTP = null;
		}
		
		getActivity().findViewById(R.id.progressBarLoginActivity).setVisibility(View.INVISIBLE);
		btGetActivationCode.setVisibility(View.VISIBLE);
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		alertDialog.setTitle(getString(R.string.error));
		alertDialog.setMessage(errorEvent.errorText);
		alertDialog.setPositiveButton("OK", null);
		alertDialog.show();
	}
	
	@Subscribe
	public void onEvent(SendOTPEvent sendOTPEvent) {
		btGetActivationCode.setVisibility(View.INVISIBLE);
		if (sendOTPEvent.getNeedBeRegistered() == true) {
			Intent registerActivity = new Intent(getActivity(), RegisterActivity.class);
			registerActivity.putExtra("countryCode", edCountryCode.getText().toString());
			registerActivity.putExtra("phone", edPhone.getText().toString());
			EventBus.getDefault().post(registerActivity);
		}
		else {
			Intent activationCodeActivity = new Intent(getActivity(), ActivationCodeActivity.class);
			// This is the raw join of the two fields, without the '+' that onClick may add.
			// RegisterActivity gets the two fields separately.
			activationCodeActivity.putExtra("phone", edCountryCode.getText().toString() + edPhone.getText().toString());
			activationCodeActivity.putExtra("is_registration", false);
			activationCodeActivity.putExtra("otp", sendOTPEvent.getOTP());
			activationCodeActivity.putExtra("guid", sendOTPEvent.getGuid());
			EventBus.getDefault().post(activationCodeActivity);
		}
	}
	
	@Override
	public void onDestroy() {
		if (callSendOTP != null && (!callSendOTP.isCanceled())) {
			callSendOTP.cancel();
			callSendOTP = null;
		}
		
		super.onDestroy();
	}
	
	private Callback<SendOTPResult> mSendOTP = new Callback<SendOTPResult>() {
		@Override
		public void onResponse(Call<SendOTPResult> call, Response<SendOTPResult> response) {
			// Only HTTP 200 bodies are read, and a non-empty error string takes precedence over
			// the result. Any other status posts the generic service error.
			if (response.code() == 200) {
				if (response.body().error != null && !response.body().error.isEmpty()) {
					EventBus.getDefault().post(new ErrorEvent(response.body().error));
				}
				else {
					EventBus.getDefault().post(new SendOTPEvent(response.body().result, response.body().guid, response.body().needBeRegistered));
				}
			}
			else {
				EventBus.getDefault().post(new ErrorEvent(getString(R.string.error_service_error)));
			}
			
			callSendOTP = null;
		}
		
		@Override
		public void onFailure(Call<SendOTPResult> call, Throwable t) {
			// A call cancelled in onDestroy or by an error is answered here too, when the screen may be gone.
			if (call.isCanceled()) {
				return;
			}
			// Restores the button, hides the progress bar and passes the throwable to
			// CallbackErrorHandler.
			getActivity().findViewById(R.id.progressBarLoginActivity).setVisibility(View.INVISIBLE);
			btGetActivationCode.setVisibility(View.VISIBLE);
			CallbackErrorHandler.ErrorHandler(t);
		}
	};
}
