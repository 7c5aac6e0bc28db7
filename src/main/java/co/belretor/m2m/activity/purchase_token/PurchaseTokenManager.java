/*
 * Sends a form-encoded POST with a device id, customer id and token type to a token purchase
 * endpoint, and reports the outcome to one listener. purchaseToken builds a new OkHttp client with
 * 20-second timeouts and a new Retrofit instance on each call, then enqueues the request with this
 * object as the callback. onResponse turns the server's "result" field into SUCCESS or ERROR_INFO,
 * and sends every other outcome through onFailure, which reports ERROR_NETWORK. The listener is an
 * instance field, so a second call made before the first answers replaces the listener that both
 * responses report to.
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

public class PurchaseTokenManager implements Callback<PurchaseTokenManager.Result> {
    private final static String TAG = "GetTransactionHistory";

    public enum State {
        ERROR_NETWORK,
        ERROR_INFO,
        SUCCESS
    }

    /**
     * Gson fills these fields by matching their names to the JSON keys, so a renamed field is left
     * null.
     */
    class Result {
        public String result;
        public String token;
        public String message;
        public String award_message;
        public String award;
    }

    /**
     * Only the result field of this shared object is ever written, by onResponse; token, message
     * and award go straight to the listener and stay null here.
     */
    public Result getResult() {
        return result;
    }

    private Result result;

    private PurchaseTokenListener listener;
    /**
     * The endpoint path in PurchaseTokenAPI starts with a slash, so Retrofit resolves it against
     * the host root and drops any path added to this base URL.
     */
    public static final String kServerPOSTToGetTokenLink = "https://api.example";

    public PurchaseTokenManager() {
        result = new Result();
    }

    public interface PurchaseTokenListener {
        void didPurchaseToken(State state, String token, String message,String award);
    }

    /**
     * Returns at once, and the outcome arrives later through onResponse or onFailure. If building
     * the client or the call throws, the exception is only printed and the listener is never
     * called.
     */
    public void purchaseToken(String customerId, String device_id, String token_type, PurchaseTokenListener listener) {
        try {
            this.listener = listener;
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            // Bodies carry purchased tokens, so only the request lines are logged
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
            PurchaseTokenAPI api = retrofit.create(PurchaseTokenAPI.class);
            Call<Result> call = api.purchaseToken(
                    device_id, customerId, token_type);
            call.enqueue(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(Call<Result> call, Response<Result> response) {
        Log.d(TAG, "onResponse: " + response.body());
        try {
            result.result = response.body().result;
            // The result is compared ignoring case. Any other value, a missing result or a missing
            // body (an HTTP error) is reported as ERROR_NETWORK, through onFailure.
            if (result.result.equalsIgnoreCase("fail")) {

                if (listener != null) {
                    listener.didPurchaseToken(State.ERROR_INFO, null, response.body().message,null);
                }
            } else if (result.result.equalsIgnoreCase("success")) {
                listener.didPurchaseToken(State.SUCCESS, response.body().token, response.body().message,response.body().award);
            } else {
                onFailure(call, new IllegalStateException("Unknown result: " + result.result));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions thrown by the listener itself are caught here too, so a listener can be
            // called a second time, with ERROR_NETWORK.
            onFailure(call, e);
        }
    }

    @Override
    public void onFailure(Call<Result> call, Throwable t) {
        StringWriter errors = new StringWriter();
        t.printStackTrace(new PrintWriter(errors));
        Log.i(TAG, "onFailure: " + errors);
        if (listener != null) {
            listener.didPurchaseToken(State.ERROR_NETWORK, null, null,null);
        }
    }

    interface PurchaseTokenAPI {
        @FormUrlEncoded
        @POST("/index.php/apis/token/purchase")
        Call<Result> purchaseToken(@Field("device_id") String deviceId, @Field("customer_id") String customerId, @Field("token_type") String token_type);
    }
}
