/*
 * Declares the backend endpoints as a Retrofit service; RestClient.init builds the shared
 * implementation and resolves each relative path against the base URL. Each method returns a Call
 * that has not started, and the caller must execute or enqueue it. Methods that take RequestBody
 * send a body built by the caller, such as the multipart form in PaymentListConnector, while
 * methods that take request objects have them turned into JSON by the Gson converter.
 */
package md.msoft.tips.api;

import md.msoft.tips.data.request.GetCustomerByEmailRequest;
import md.msoft.tips.data.request.GetCustomerByGoogleTokenRequest;
import md.msoft.tips.data.request.GetCustomerByPhoneRequest;
import md.msoft.tips.data.request.RegisterUserRequest;
import md.msoft.tips.data.result.EmptyResult;
import md.msoft.tips.data.result.GetCustomerResult;
import md.msoft.tips.data.result.GetSaldoResult;
import md.msoft.tips.data.result.PaymentListResult;
import md.msoft.tips.data.result.SendOTPResult;
import md.msoft.tips.data.result.UpdateUserResult;
import md.msoft.tips.data.result.WithDrawalsResult;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.PUT;

public interface ApiInterface {
  @POST("authentication/bysms")
  Call<SendOTPResult> sendOTP(@Body RequestBody request);

  @POST("user/register")
  Call<GetCustomerResult> registerCustomer(@Body RegisterUserRequest request);

  @POST("authentication/getcustomerbyemail")
  Call<GetCustomerResult> getCustomerByEmail(@Body GetCustomerByEmailRequest request);

  @POST("authentication/getcustomerbyphone")
  Call<GetCustomerResult> getCustomerByPhone(@Body GetCustomerByPhoneRequest request);

  @POST("authentication/getcustomerbygoogletoken")
  Call<GetCustomerResult> getCustomerByGoogleToken(@Body GetCustomerByGoogleTokenRequest request);

  /**
   * Profile updates go out as PUT, while the password change below uses POST, yet both parse the
   * same UpdateUserResult.
   */
  @PUT("user/update-profile")
  Call<UpdateUserResult> updateCustomer(@Body RequestBody request);

  @POST("user/changepwd")
  Call<UpdateUserResult> updateCustomerPwd(@Body RequestBody request);

  /**
   * Transfers to another user and withdrawals both parse their responses into WithDrawalsResult.
   */
  @POST("payment/transfer-to-user")
  Call<WithDrawalsResult> transferToUser(@Body RequestBody request);

  @POST("payment/list")
  Call<PaymentListResult> getUserPayments(@Body RequestBody request);

  @POST("payment/current-saldo")
  Call<GetSaldoResult> getCurrentSaldo(@Body RequestBody request);

  @POST("payment/withdrawals")
  Call<WithDrawalsResult> withdrawals(@Body RequestBody request);

  @PUT("user/last-active")
  Call<EmptyResult> setLastActive(@Body RequestBody request);
}
