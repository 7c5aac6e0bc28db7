/*
 * Posts a device id and customer id as a form to a token unlock endpoint, and hands the outcome to
 * one Listener. post stores the listener, builds a fresh client and Retrofit instance with
 * 20-second timeouts, and enqueues the call with this object as the callback. A "fail" result
 * becomes ERROR_INFO with the server message, and "success" becomes SUCCESS with the token and
 * message. Anything else, including exceptions, goes through onFailure as ERROR_NETWORK with both
 * strings null.
 */
package co.belretor.m2m.activity.purchase_token;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public class UnlockDeviceManager implements Callback<UnlockDeviceManager.Result> {
    private final static String TAG = "GetTransactionHistory";

    public enum State {
        ERROR_NETWORK,
        ERROR_INFO,
        SUCCESS
    }

    /**
     * Gson maps JSON keys onto these fields by name; keys with no matching field are ignored.
     */
    class Result {
        public String result;
        public String token;
        public String message;

    }

    /**
     * Only result.result is assigned, in onResponse; token and message here stay null.
     */
    public Result getResult() {
        return result;
    }

    private Result result;

    private Listener listener;
    public static final String kServerPOSTToGetTokenLink = "https://api.example";

    public UnlockDeviceManager() {
        result = new Result();
    }

    public interface Listener {
        /**
         * token is non-null only with SUCCESS, and message is null with ERROR_NETWORK.
         */
        void didpost(State state, String token, String message);
    }

    public void post(String customerId, String device_id, Listener listener) {
        try {
            this.listener = listener;
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            // Bodies carry unlock tokens, so only the request lines are logged
            interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .readTimeout(20, TimeUnit.SECONDS)
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .addInterceptor(interceptor)
                    .build();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(kServerPOSTToGetTokenLink)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(okHttpClient)
                    .build();
            API api = retrofit.create(API.class);
            // device_id comes first because the API method declares its fields in that order.
            Call<Result> call = api.post(device_id, customerId);
            call.enqueue(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(Call<Result> call, Response<Result> response) {
        Log.i(TAG, "onResponse: " + response.body());
        try {
            result.result = response.body().result;
            // The comparison ignores case. Result values other than "fail" or "success", or a
            // missing body (an HTTP error), are reported as ERROR_NETWORK, through onFailure.
            if (result.result.equalsIgnoreCase("fail")) {

                if (listener != null) {
                    listener.didpost(State.ERROR_INFO, null, response.body().message);
                }
            } else if (result.result.equalsIgnoreCase("success")) {
                listener.didpost(State.SUCCESS, response.body().token, response.body().message);
            } else {
                onFailure(call, new IllegalStateException("Unknown result: " + result.result));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // This also catches exceptions thrown from inside didpost, so the listener can be
            // called again with ERROR_NETWORK after a SUCCESS or ERROR_INFO call.
            onFailure(call, e);
        }
    }

    @Override
    public void onFailure(Call<Result> call, Throwable t) {
        StringWriter errors = new StringWriter();
        // The full stack trace is written into a string so it goes into a single log entry.
        t.printStackTrace(new PrintWriter(errors));
        Log.i(TAG, "onFailure: " + errors);
        if (listener != null) {
            listener.didpost(State.ERROR_NETWORK, null, null);
        }
    }

    interface API {
        @FormUrlEncoded
        @POST("/index.php/apis/token/unlock")
        Call<Result> post(@Field("device_id") String deviceId, @Field("customer_id") String customerId);
    }
}
