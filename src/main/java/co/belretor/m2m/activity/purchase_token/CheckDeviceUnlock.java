/*
 * Asks the server for the quote to unlock a device. post builds an HTTP client, sends the device
 * and customer ids as a form POST and returns at once; this object is the call's callback and
 * receives the answer later. onResponse maps the server's result string to a State and hands the
 * quote and message to the listener. onFailure turns transport errors and unusable answers into
 * ERROR_NETWORK. The listener is a field that each post replaces, so a second post on the same
 * instance also takes over the answers of the first.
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

public class CheckDeviceUnlock implements Callback<CheckDeviceUnlock.Result> {
    private static final String TAG = "GetTransactionHistory";
    public static final String kServerPOSTToGetTokenLink = "https://server.example";
    /**
     * Set by post and read by both callbacks; it may be null, which the fail branch and onFailure
     * check.
     */
    private Listener listener;
    /**
     * Kept across calls. onResponse copies only the result string into it, so getResult shows the
     * last result received, or null before any response.
     */
    private Result result = new Result();

    public Result getResult() {
        return result;
    }

    /**
     * Builds a fresh OkHttp client and Retrofit instance on every call, with 20-second connect and
     * read timeouts. It then enqueues the request, so the outcome arrives on the callbacks rather
     * than as a return value. An exception while building is only printed, and the listener then
     * never hears back.
     */
    public void post(String customerId, String device_id, Listener listener) {
        try {
            this.listener = listener;
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            // The request body carries the customer id, so only the request lines are logged
            interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .readTimeout(20, TimeUnit.SECONDS)
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .addInterceptor(interceptor).build();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(kServerPOSTToGetTokenLink)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(okHttpClient)
                    .build();

            //create service
            API API = retrofit.create(API.class);
            // The interface takes device_id first, so the arguments are in the reverse order of
            // this method's own parameters.
            Call<Result> data = API.post(device_id, customerId);
            data.enqueue(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(Call<Result> call, Response<Result> response) {
        Log.i(TAG, "onResponse: " + response.body());
        try {
            result.result = response.body().result;

            // "fail" and "success" are matched in any case. Any other value, a null body (an HTTP
            // error) or a null result field is reported as ERROR_NETWORK, through onFailure.
            if (result.result.equalsIgnoreCase("fail")) {
                if (listener != null) {
                    // A fail result passes no quote, only the server's message: a body with result
                    // "FAIL" and a message reaches the listener as ERROR_INFO, null, message.
                    listener.didCheckDeviceUnlock(State.ERROR_INFO, null, response.body().message);
                }
            }else if (result.result.equalsIgnoreCase("success")){

                listener.didCheckDeviceUnlock(State.SUCCESS, response.body().quote, response.body().message);
            } else {
                onFailure(call, new IllegalStateException("Unknown result: " + result.result));
            }
        } catch (Exception e) {
            e.printStackTrace();
            onFailure(call, e);
        }
    }

    @Override
    public void onFailure(Call<Result> call, Throwable t) {
        StringWriter errors = new StringWriter();
        t.printStackTrace(new PrintWriter(errors));
        Log.i(TAG, "onFailure: " + errors);
        // Reached on timeouts (20 s each for connect and read), lost connections, unreadable
        // bodies and, from onResponse, error statuses and unknown results. No quote or message is
        // available here.
        if (listener != null) listener.didCheckDeviceUnlock(State.ERROR_NETWORK, null, null);
    }

    /**
     * Gson fills these fields by name from the JSON keys result, message and quote; a missing key
     * stays null.
     */
    class Result {
        public String result;
        public String message;
        public String quote;
    }

    public interface Listener {
        void didCheckDeviceUnlock(State result, String quote, String message);
    }

    public enum State {ERROR_NETWORK, ERROR_INFO, SUCCESS}

    /**
     * The path starts with a slash, so Retrofit resolves it against the host root of the base URL.
     * Both fields are form-encoded into the POST body.
     */
    interface API {
        @FormUrlEncoded
        @POST("/index.php/apis/token/unlock/quote")
        Call<Result> post(
                @Field("device_id") String device_id,
                @Field("customer_id") String customer_id
        );
    }
}
