/*
 * Loads one page of the user's payments and reports the result on the default EventBus: a
 * PaymentListResult marked successful, or an ErrorEvent carrying a message. forceLoad gets its
 * call from createCall, which also stores it in the call field, then enqueues it with this object
 * as the callback; destroy cancels a pending call. The request is a multipart form holding the
 * user id, the device language, the page number, and an auth token and row count read from
 * Firebase Remote Config.
 */
package md.msoft.tips.connector;

import java.util.ArrayList;
import java.util.Locale;

import md.msoft.tips.MainApplication;
import md.msoft.tips.api.ApiError;
import md.msoft.tips.api.RestClient;
import md.msoft.tips.data.event.ErrorEvent;
import md.msoft.tips.data.model.PaymentInfo;
import md.msoft.tips.data.result.PaymentListResult;
import md.msoft.tips.repository.PreferenceRepository;

import okhttp3.MultipartBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PaymentListConnector implements Callback<PaymentListResult> {
    private Call<PaymentListResult> call;

    public void destroy() {
        if (call != null && !call.isCanceled()) {
            call.cancel();
            call = null;
        }
    }

    public void forceLoad(int page) {
        try {
            call = createCall(page);
            call.enqueue(this);
        }catch (Exception ex){
            postErrorResult(ApiError.createServiceError());
        }
    }

    @Override
    public void onResponse(Call<PaymentListResult> call, Response<PaymentListResult> response) {
        if (response != null && response.isSuccessful()) {
            // A 2xx response can still carry an error string in its body; a non-empty one is
            // posted as it is, without going through ApiError.
            if (response.body().error != null && !response.body().error.isEmpty()){
                EventBus.getDefault().post(new ErrorEvent(response.body().error));
            }else {
                postSuccessResult(response.body().getResult());
            }
        } else {
            // Any non-2xx status, or a null response, is reported as no response.
            postErrorResult(ApiError.createNoResponse());
        }
    }

    @Override
    public void onFailure(Call<PaymentListResult> call, Throwable t) {
        // Picks the category by simple class name: a null throwable or UnknownHostException means
        // no connection, SocketTimeoutException means no response, and any other failure is a
        // service error.
        if (t != null && !ApiError.UNKNOWN_HOST_EXCEPTION.equals(t.getClass().getSimpleName())) {
            if (ApiError.SOCKET_TIMEOUT_EXCEPTION.equals(t.getClass().getSimpleName())) {
                postErrorResult(ApiError.createNoResponse());
            } else {
                postErrorResult(ApiError.createServiceError());
            }
        } else {
            postErrorResult(ApiError.createNoInternetConnectionError());
        }
    }


    private void postErrorResult(ApiError error) {
        EventBus.getDefault().post(new ErrorEvent(error.errorMessage));
    }

    private void postSuccessResult(ArrayList<PaymentInfo> data) {
        EventBus.getDefault().post(createLoadResult(data));
    }

    public Call<PaymentListResult> createCall(int page) {
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("userId", PreferenceRepository.current().getUserExternalId())
                .addFormDataPart("lang", Locale.getDefault().getLanguage())
                .addFormDataPart("auth", MainApplication.firebaseRemoteConfig.getString("api_auth_token"))
                .addFormDataPart("page", String.valueOf(page))
                .addFormDataPart("rowCount", String.valueOf(MainApplication.firebaseRemoteConfig.getLong("fetch_row_count")))
                .build();

        // Storing the call here lets destroy cancel it even when createCall is used directly.
        call = RestClient.apiInterface.getUserPayments(requestBody);

        return call;
    }

    public PaymentListResult createLoadResult(ArrayList<PaymentInfo> data) {
        PaymentListResult result = new PaymentListResult(data);
        // The success flag is set here because this result is built on the client from data
        // already parsed.
        result.success = true;

        return result;
    }
}
