/*
 * Screen for moving a user's balance out, either as a withdrawal to a bank account given by IBAN
 * or as a transfer to another user's code; a spinner picks which form is shown. When the view is
 * created, it requests the current balance from the REST API, then reads the saved IBAN, fiscal
 * code and beneficiary name from the user's node in the Firebase database to prefill the card
 * form. Each Retrofit callback posts its result or an ErrorEvent to the default EventBus, and the
 * @Subscribe methods below update the views, so this fragment is both publisher and subscriber.
 * Pressing the withdraw button validates the active form and asks for confirmation before sending
 * a request. onDestroy cancels pending calls and unregisters from the bus.
 */
package md.msoft.tips.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.Locale;

import md.msoft.tips.MainApplication;
import md.msoft.tips.R;
import md.msoft.tips.api.ApiConstants;
import md.msoft.tips.api.RestClient;
import md.msoft.tips.data.event.ErrorEvent;
import md.msoft.tips.data.result.GetSaldoResult;
import md.msoft.tips.data.result.WithDrawalsResult;
import md.msoft.tips.repository.PreferenceRepository;
import md.msoft.tips.utils.AppUtils;
import md.msoft.tips.utils.CallbackErrorHandler;

import okhttp3.MultipartBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WithdrawalFragment extends Fragment implements View.OnClickListener, View.OnContextClickListener {

    /**
     * View references are assigned in onCreateView and stay null before it runs, so the listeners
     * and subscribers below depend on the view having been created.
     */
    TextInputEditText edAmountToCard;
    TextInputEditText edUserNumber;
    TextInputEditText edCardNumber;
    TextInputEditText edBeneficiarName;
    TextInputEditText edCodeFiscal;
    TextInputEditText edAmountToUser;
    CheckBox cbfisc;
    Spinner spinner;
    View progressBar;
    CheckBox savecard;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_withdrawal, container, false);
        view.findViewById(R.id.btWithdraw).setOnClickListener(this);
        edAmountToCard = view.findViewById(R.id.edAmountToCard);
        edUserNumber = view.findViewById(R.id.edUserNumber);
        edAmountToUser = view.findViewById(R.id.edAmountToUser);
        progressBar = view.findViewById(R.id.progressBar);
        cbfisc = view.findViewById(R.id.cbfisc);
        spinner = view.findViewById(R.id.spinner);
        edCardNumber = view.findViewById(R.id.edCardNumber);
        edBeneficiarName = view.findViewById(R.id.edBeneficiarName);
        edCodeFiscal = view.findViewById(R.id.edCodeFiscal);

        // Filters run in array order. AllCaps uppercases typed letters first, and LengthFilter
        // trims the insertion to at most 24 characters in total, so ibanFilter sees the already
        // uppercased and trimmed source.
        edCardNumber.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(24), ibanFilter});
        // The fiscal code gets the same uppercasing and is capped at 13 characters, but its
        // content is not checked.
        edCodeFiscal.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(13)});

        String[] data = getResources().getStringArray(R.array.withdrawal_type_array);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, data);
        spinner.setAdapter(dataAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                // Position 0 of withdrawal_type_array is the card (IBAN) form, and any other
                // position shows the transfer-to-user form; onClick branches on the same index.
                if (position == 0) {
                    view.findViewById(R.id.toUserContainer).setVisibility(View.GONE);
                    view.findViewById(R.id.toCardContainer).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.toUserContainer).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.toCardContainer).setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Only the card amount has a live commission preview; the transfer amount field has none.
        edAmountToCard.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    // The field takes digits only, read as a double, so amounts beyond int range
                    // are read too. Commission is 10% of the amount, and the rest is shown as the sum
                    // for transfer. For example, 100 gives 10.00 lei commission and 90.00 lei to
                    // transfer. "%.2f" uses the default locale, so the decimal separator may be a
                    // comma.
                    double sum = Double.valueOf(s.toString());
                    double com = sum * 0.1;
                    ((TextView) getView().findViewById(R.id.fortransfer)).setText(String.format("%.2f", sum - com) + " lei");
                    ((TextView) getView().findViewById(R.id.comission)).setText(String.format("%.2f", com) + " lei");
                } else {
                    ((TextView) getView().findViewById(R.id.fortransfer)).setText("0.00 lei");
                    ((TextView) getView().findViewById(R.id.comission)).setText("0.00 lei");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Registration happens before the balance call is queued, so the GetSaldoResult or
        // ErrorEvent posted from mGetSaldo finds this fragment as a subscriber.
        EventBus.getDefault().register(this);
        view.findViewById(R.id.currentSaldo).setVisibility(View.GONE);
        view.findViewById(R.id.saldoProgressbar).setVisibility(View.VISIBLE);
        // Every request in this class carries the same three form parts: the stored external user
        // id, the two-letter language of the default locale, and the auth token read from Firebase
        // Remote Config.
        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("userId", PreferenceRepository.current().getUserExternalId())
                .addFormDataPart("lang", Locale.getDefault().getLanguage())
                .addFormDataPart("auth", MainApplication.firebaseRemoteConfig.getString("api_auth_token"))
                .build();
        // The call is kept in getSaldo so onDestroy can cancel it while it is still pending.
        getSaldo = RestClient.apiInterface.getCurrentSaldo(body);
        getSaldo.enqueue(mGetSaldo);


        DatabaseReference myIbanRef = MainApplication.database
                .getReference("users")
                .child(PreferenceRepository.current().getUserExternalId())
                .child("iban");

        // A single-value listener reads the node once and then detaches. getValue returns null
        // when the node does not exist, so a first-time user simply sees an empty field, and a
        // cancelled read is ignored.
        myIbanRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    String cardNumber = dataSnapshot.getValue(String.class);
                    if (cardNumber != null) {
                        edCardNumber.setText(cardNumber);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        DatabaseReference myIdnpRef = MainApplication.database
                .getReference("users")
                .child(PreferenceRepository.current().getUserExternalId())
                .child("idnp");

        // Same one-time prefill as the IBAN, from the user's idnp node into the fiscal code field.
        myIdnpRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    String codeFiscal = dataSnapshot.getValue(String.class);
                    if (codeFiscal != null) {
                        edCodeFiscal.setText(codeFiscal);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        DatabaseReference myNameRef = MainApplication.database
                .getReference("users")
                .child(PreferenceRepository.current().getUserExternalId())
                .child("beneficiarName");

        // Same one-time prefill, from the beneficiarName node.
        myNameRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    String beneficiarName = dataSnapshot.getValue(String.class);
                    if (beneficiarName != null) {
                        edBeneficiarName.setText(beneficiarName);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        // Opens the help video URL with ACTION_VIEW, letting the system pick a browser or video
        // app.
        view.findViewById(R.id.ibanVbVideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = ApiConstants.VIDEO_VB_IBAN_URL;
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });


        view.findViewById(R.id.ibanMicbVideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = ApiConstants.VIDEO_MICB_IBAN_URL;
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });


        return view;
    }

    /**
     * Each call field is non-null only while its request is pending; the callbacks null it on a
     * response, so onDestroy cancels only calls still in flight.
     */
    Call<GetSaldoResult> getSaldo;
    Call<WithDrawalsResult> transferOrWithdrawals;

    @Override
    public void onDestroy() {
        // Retrofit reports a cancelled call through onFailure with isCanceled() true, and
        // mGetSaldo returns early in that case, after the views are gone.
        if (getSaldo != null && !getSaldo.isCanceled()) {
            getSaldo.cancel();
            getSaldo = null;
        }

        if (transferOrWithdrawals != null && !transferOrWithdrawals.isCanceled()) {
            transferOrWithdrawals.cancel();
            transferOrWithdrawals = null;
        }

        // Unregistering last stops any event still posted from reaching subscribers that call
        // getView().
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


    /**
     * A 200 response can still carry an application error in body.error: a non-empty string is
     * shown as "???" and posted as an ErrorEvent; otherwise the body itself is posted. Any other
     * HTTP code posts the generic service error.
     */
    private Callback<GetSaldoResult> mGetSaldo = new Callback<GetSaldoResult>() {
        @Override
        public void onResponse(Call<GetSaldoResult> call, Response<GetSaldoResult> response) {
            // Retrofit delivers these callbacks on the Android main thread, and EventBus's default
            // posting mode calls the subscribers on that same thread, so they may touch views
            // directly.
            if (response.code() == 200) {
                if (response.body().error != null && !response.body().error.isEmpty()) {
                    ((TextView) getView().findViewById(R.id.currentSaldo)).setText("???");
                    EventBus.getDefault().post(new ErrorEvent(response.body().error));
                } else {
                    EventBus.getDefault().post(response.body());
                }
            } else {
                ((TextView) getView().findViewById(R.id.currentSaldo)).setText("???");
                EventBus.getDefault().post(new ErrorEvent(getString(R.string.error_service_error)));
            }
            getSaldo = null;
        }

        @Override
        public void onFailure(Call<GetSaldoResult> call, Throwable t) {
            // onDestroy's cancel is answered here too, once the views are gone.
            if (call.isCanceled()) {
                return;
            }
            ((TextView) getView().findViewById(R.id.currentSaldo)).setText("???");
            CallbackErrorHandler.ErrorHandler(t);
        }
    };


    /**
     * Shared by both the withdrawal and the transfer request, because both return
     * WithDrawalsResult; success or error is routed through the bus the same way as the balance
     * callback.
     */
    private Callback<WithDrawalsResult> mTransferOrWithDrawals = new Callback<WithDrawalsResult>() {
        @Override
        public void onResponse(Call<WithDrawalsResult> call, Response<WithDrawalsResult> response) {
            if (response.code() == 200) {
                if (response.body().error != null && !response.body().error.isEmpty()) {
                    EventBus.getDefault().post(new ErrorEvent(response.body().error));
                } else {
                    EventBus.getDefault().post(response.body());
                }
            } else {
                EventBus.getDefault().post(new ErrorEvent(getString(R.string.error_service_error)));
            }
            transferOrWithdrawals = null;
        }

        @Override
        public void onFailure(Call<WithDrawalsResult> call, Throwable t) {
            CallbackErrorHandler.ErrorHandler(t);
        }
    };


    /**
     * Receives both server errors and the validation errors posted from onClick. It hides both
     * progress indicators and shows the balance text again, whether that is a value or "???".
     */
    @Subscribe
    public void onEvent(ErrorEvent event) {
        progressBar.setVisibility(View.GONE);
        getView().findViewById(R.id.currentSaldo).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.saldoProgressbar).setVisibility(View.GONE);
    }

    /**
     * Clearing the amount fields also fires the TextWatcher with an empty string, which resets the
     * commission and transfer labels to 0.00 lei.
     */
    @Subscribe
    public void onEvent(WithDrawalsResult result) {
        edAmountToCard.setText("");
        edAmountToUser.setText("");
        progressBar.setVisibility(View.GONE);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getString(R.string.warning));
        alertDialogBuilder
                .setPositiveButton("OK", null);
        alertDialogBuilder.setMessage(getString(R.string.withdrawals_order_placed));
        alertDialogBuilder.show();
    }

    /**
     * Java's formatter rounds half up with no decimals, so a saldo of 152.5 shows as "153 lei";
     * the default locale applies.
     */
    @Subscribe
    public void onEvent(GetSaldoResult result) {
        getView().findViewById(R.id.currentSaldo).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.saldoProgressbar).setVisibility(View.GONE);
        ((TextView) getView().findViewById(R.id.currentSaldo)).setText(String.format("%.0f lei", result.saldo));
    }

    @Override
    public void onClick(View view) {
        // Only btWithdraw is registered with this listener, so only that case is handled.
        switch (view.getId()) {
            case R.id.btWithdraw: {
                AppUtils.hideKeyboard(getActivity());

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle(getString(R.string.warning));
                // A null listener on the negative button just dismisses the dialog, so nothing is
                // sent.
                alertDialogBuilder.setNegativeButton(getString(R.string.no), null);

                // Checks run in order and stop at the first failure, which is posted as an
                // ErrorEvent; the dialog is not shown until every check passes. In card mode, a
                // filled amount with the fiscal checkbox unchecked reports fiscError before the
                // IBAN is even checked.
                if (spinner.getSelectedItemPosition() == 0) {
                    if (edAmountToCard.getText().toString().isEmpty()) {
                        EventBus.getDefault().post(new ErrorEvent(getString(R.string.amount_need_set)));
                        return;
                    }
                    if (!cbfisc.isChecked()) {
                        EventBus.getDefault().post(new ErrorEvent(getString(R.string.fiscError)));
                        return;
                    }

                    if (edCardNumber.getText().toString().isEmpty()) {
                        EventBus.getDefault().post(new ErrorEvent(getString(R.string.card_number_need_set)));
                        return;
                    }

                    alertDialogBuilder.setMessage(getString(R.string.withdraw_confirm));
                } else {
                    if (edAmountToUser.getText().toString().isEmpty()) {
                        EventBus.getDefault().post(new ErrorEvent(getString(R.string.amount_need_set)));
                        return;
                    }
                    if (edUserNumber.getText().toString().isEmpty()) {
                        EventBus.getDefault().post(new ErrorEvent(getString(R.string.user_number_need_set)));
                        return;
                    }
                    alertDialogBuilder.setMessage(getString(R.string.transfer_confirm));
                }

                alertDialogBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The spinner is read again when Yes is pressed, not taken from the
                        // validation above.
                        progressBar.setVisibility(View.VISIBLE);
                        if (spinner.getSelectedItemPosition() == 0) {

                            DatabaseReference myIbanRef = MainApplication.database
                                    .getReference("users")
                                    .child(PreferenceRepository.current().getUserExternalId())
                                    .child("iban");
                            // The IBAN, fiscal code and beneficiary name are written to the user's
                            // database node as typed, before the request is sent, so the reads in
                            // onCreateView prefill them on the next visit.
                            myIbanRef.setValue(edCardNumber.getText().toString());

                            DatabaseReference myIdnpRef = MainApplication.database
                                    .getReference("users")
                                    .child(PreferenceRepository.current().getUserExternalId())
                                    .child("idnp");
                            myIdnpRef.setValue(edCodeFiscal.getText().toString());

                            DatabaseReference myNameRef = MainApplication.database
                                    .getReference("users")
                                    .child(PreferenceRepository.current().getUserExternalId())
                                    .child("beneficiarName");
                            myNameRef.setValue(edBeneficiarName.getText().toString());

                            MultipartBody body = new MultipartBody.Builder()
                                    .setType(MultipartBody.FORM)
                                    .addFormDataPart("userId", PreferenceRepository.current().getUserExternalId())
                                    .addFormDataPart("lang", Locale.getDefault().getLanguage())
                                    .addFormDataPart("auth", MainApplication.firebaseRemoteConfig.getString("api_auth_token"))
                                    .addFormDataPart("cardNumber", edCardNumber.getText().toString())
                                    .addFormDataPart("beneficiarName", edBeneficiarName.getText().toString())
                                    .addFormDataPart("codeFiscal", edCodeFiscal.getText().toString())
                                    .addFormDataPart("amount", edAmountToCard.getText().toString())
                                    .build();
                            // The amount is sent as the raw field text; the commission shown on
                            // screen is not subtracted here.
                            transferOrWithdrawals = RestClient.apiInterface.withdrawals(body);
                            transferOrWithdrawals.enqueue(mTransferOrWithDrawals);
                        } else {
                            MultipartBody body = new MultipartBody.Builder()
                                    .setType(MultipartBody.FORM)
                                    .addFormDataPart("userId", PreferenceRepository.current().getUserExternalId())
                                    .addFormDataPart("lang", Locale.getDefault().getLanguage())
                                    .addFormDataPart("auth", MainApplication.firebaseRemoteConfig.getString("api_auth_token"))
                                    .addFormDataPart("toUserCode", edUserNumber.getText().toString().replace(" ", ""))
                                    .addFormDataPart("amount", edAmountToUser.getText().toString())
                                    .build();
                            transferOrWithdrawals = RestClient.apiInterface.transferToUser(body);
                            transferOrWithdrawals.enqueue(mTransferOrWithDrawals);
                        }
                    }
                });
                alertDialogBuilder.show();
            }
            break;
        }
    }

    /**
     * Validates the text as it would look after the edit by splicing the new characters into the
     * current text. Returning null accepts the edit, "" rejects the inserted characters, and "MD"
     * replaces the insertion. Because of the 2-character rule, typing "A" into an empty field
     * yields "MD"; from "MD", typing "2" gives "MD2" and is accepted, while "X" gives "MDX" and is
     * rejected.
     */
    InputFilter ibanFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // When the source equals the empty string, as when text is deleted, the edit is
            // accepted unchanged, so the field can still be cleared.
            if (source.equals("")) {
                return null;
            }

            //prepare sb for modified text
            StringBuilder sb = new StringBuilder(dest);

            sb.replace(dstart, dend, source.subSequence(start, end).toString());

            String tryToFormat = sb.toString();

            // Whatever first character is typed, a result shorter than 2 characters becomes the
            // country prefix.
            if (tryToFormat.length() < 2) {
                return "MD";
            }

            // positions 2-3 must be digits, 4-5 letters, the rest letters or digits
            for(int index = 2 ; index < 4 ; index++){
                // Only positions that already exist are checked, so partial input such as "MD2"
                // passes while it is still being typed.
                if(tryToFormat.length() > index){
                    if(!Character.isDigit(tryToFormat.charAt(index))){
                        return "";
                    }
                }
            }

            for(int index = 4 ; index < 6 ; index++){
                if(tryToFormat.length() > index){
                    if(!Character.isAlphabetic(tryToFormat.charAt(index))){
                        return "";
                    }
                }
            }

            // From position 6 on, every character is checked, so pasting text with a space or a
            // dash anywhere past the bank code rejects the whole paste.
            for(int index = 6 ; index < tryToFormat.length() ; index++){
                if(!Character.isDigit(tryToFormat.charAt(index)) && !Character.isAlphabetic(tryToFormat.charAt(index))){
                    return "";
                }
            }

            return null;
        }
    };

    /**
     * Returning false leaves the context click unconsumed, so default handling goes on.
     */
    @Override
    public boolean onContextClick(View v) {
        return false;
    }
}
