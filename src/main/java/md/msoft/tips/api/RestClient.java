/*
 * Builds the single ApiInterface implementation when init runs; apiInterface stays null until
 * then, so init must come before any connector creates a call. The Gson instance parses dates in
 * one fixed pattern and sends PaymentType values through PaymentTypeDeserializer.
 */
package md.msoft.tips.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import md.msoft.tips.data.model.PaymentType;
import md.msoft.tips.deserializer.PaymentTypeDeserializer;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestClient {
    public static ApiInterface apiInterface;

    public static void init() {
        OkHttpClient okHttpClient = new OkHttpClient.Builder().build();

        GsonBuilder gsonBuilder = new GsonBuilder();
        // The pattern has no fractional seconds and no zone suffix, so timestamps must arrive in
        // exactly this form to parse.
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        gsonBuilder.registerTypeAdapter(PaymentType.class, new PaymentTypeDeserializer());
        Gson gson = gsonBuilder.create();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ApiConstants.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(okHttpClient)
                .build();

        apiInterface = retrofit.create(ApiInterface.class);
    }

    /**
     * BODY level logs headers together with full request and response bodies.
     */
    private static Interceptor prepareLoggingInterceptor() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();

        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        return logging;
    }

    /**
     * All members are static, so the private constructor keeps instances from being created.
     */
    private RestClient() {}
}
