/*
 * Requests a Tigo deposit redirect URL for a customer and amount from the backend and reports the
 * outcome to a listener. getTigoDepositUrl stores the listener, builds a fresh OkHttp client and
 * Retrofit instance, and enqueues a form-encoded POST with this object as the callback. onResponse
 * turns the server's "fail" into ERROR_INFO with the server message and "success" into SUCCESS
 * with the redirect URI. Any other result, and any exception while reading the body, goes through
 * onFailure, which reports ERROR_NETWORK.
 */
package co.belretor.m2m.activity.deposit;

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

public class TigoDepositManager implements Callback<TigoDepositManager.Result> {

    private final static String TAG = "TigoDepositManager";
    public final static String kServerPOSTToGetTokenLink = "https://backend.example";

    /**
     * Each request replaces this, so the latest caller's listener receives the outcome of any call
     * still pending on this instance.
     */
    private TigoDepositManagerListener listener;

    public TigoDepositManager() {
    }

    /**
     * This method to get tigo deposit url
     */
    public void getTigoDepositUrl(String customerId, long amount, TigoDepositManagerListener listener) {
        try {
            this.listener = listener;
            // Logging interceptor; the request body carries the customer id, so only request lines are logged
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
            // client timeout
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .readTimeout(20, TimeUnit.SECONDS)
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .addInterceptor(logging)
                    .build();
            // retrofit
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(kServerPOSTToGetTokenLink)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient)
                    .build();

            TigoDepositAPI tigoDepositAPI = retrofit.create(TigoDepositAPI.class);
            Call<Result> call = tigoDepositAPI.getTigoDepositUrl(customerId, amount);
            call.enqueue(this);
        } catch (Exception e) {
            // If building or enqueuing the request throws, the exception is only printed and the
            // listener gets no callback.
            e.printStackTrace();
        }

    }

    @Override
    public void onResponse(Call<Result> call, Response<Result> response) {
        Log.i(TAG, "onResponse: " + response.body());
        try {
            // A null body or null result field throws here and is caught below, so it reaches the
            // listener as ERROR_NETWORK. Matching ignores case, so "FAIL" also counts as a
            // failure.
            if (response.body().result.equalsIgnoreCase("fail")) {
                if (listener != null) {
                    listener.didGetTigoUrl(State.ERROR_INFO, null, response.body().message);
                }
            } else if (response.body().result.equalsIgnoreCase("success")) {
                listener.didGetTigoUrl(State.SUCCESS, response.body().redirect_uri, null);
            } else {
                // Any result string other than fail or success is handled like a transport
                // failure.
                onFailure(call, new IllegalStateException("Unknown result: " + response.body().result));
            }
        } catch (Exception e) {
            e.printStackTrace();
            onFailure(call, e);
        }
    }

    @Override
    public void onFailure(Call<Result> call, Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        Log.i(TAG, "onFailure: " + sw);
        if (listener != null) {
            listener.didGetTigoUrl(State.ERROR_NETWORK, null, null);
        }
    }

    /**
     * Gson fills these fields by name from the JSON reply, so redirect_uri must keep the server's
     * spelling.
     */
    class Result {
        public String result;
        public String message;
        public String redirect_uri;
    }

    interface TigoDepositAPI {
        @FormUrlEncoded
        @POST("/index.php/apis/credit/tigo")
        Call<Result> getTigoDepositUrl(@Field("customer_id") String customerId, @Field("amount") long amount);
    }

    public enum State {
        ERROR_NETWORK,
        ERROR_INFO,
        SUCCESS
    }

    /**
     * SUCCESS comes with a URL and a null message, ERROR_INFO with a null URL and the server's
     * message, and ERROR_NETWORK with both null.
     */
    public interface TigoDepositManagerListener {
        void didGetTigoUrl(State state, String fpnTigoRedirectUrl, String message);
    }
}
