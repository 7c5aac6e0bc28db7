/*
 * Asks the server for a customer's deposit history and reports the outcome to a single listener.
 * getDeposit stores the listener, builds a Retrofit client and enqueues a form POST with this
 * object as the callback. onResponse keeps the parsed body in result only when its result field is
 * "success"; every other outcome goes through onFailure. The listener, the stored result and both
 * callbacks share this instance, so a second getDeposit call replaces the listener that the first
 * call's reply will reach.
 */
package co.belretor.m2m.activity.transaction_history;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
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

public class GetDeposit implements Callback<GetDeposit.Result> {
    private static final String TAG = "TigoDepositManager";

    public static final String kServerPOSTToGetTokenLink = "https://service.example";

    /**
     * Null until a reply with result "success" arrives; a later "fail" reply leaves the earlier
     * value in place.
     */
    private Result result;

    private GetDepositListener listener;


    public Result getResult() {
        return result;
    }

    public enum State {
        ERROR_NETWORK,
        ERROR_INFO,
        SUCCESS
    }

    /**
     * message carries the server's text only with ERROR_INFO; SUCCESS and ERROR_NETWORK pass null.
     */
    public interface GetDepositListener {
        void didGetDeposit(State s, String message);
    }


    interface DepositAPI {
        /**
         * The path starts with a slash, so Retrofit resolves it from the host root of the base
         * URL; customer_id is sent as a form field.
         */
        @FormUrlEncoded
        @POST("/index.php/apis/credit/retrieve")
        Call<Result> getDeposit(
                @Field("customer_id") String customer_id
        );
    }


    public void getDeposit(String customer_id, GetDepositListener listener) {
        try {

            this.listener = listener;

            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            // Bodies carry the customer id and the deposit history, so only the request lines are logged
            interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
            // A new client and Retrofit instance are built on every call, each with 20-second
            // connect and read timeouts.
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .readTimeout(20, TimeUnit.SECONDS)
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .addInterceptor(interceptor)
                    .build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(kServerPOSTToGetTokenLink)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient)
                    .build();

            DepositAPI api = retrofit.create(DepositAPI.class);

            Call<GetDeposit.Result> call = api.getDeposit(
                    customer_id
            );

            call.enqueue(this);
        }catch (Exception e){
            // If building the request throws, only the stack trace is printed and the listener is
            // never called.
            e.printStackTrace();
        }

    }

    @Override
    public void onResponse(Call<Result> call, Response<Result> response) {
        Log.i(TAG, "onResponse: " + response.body());

        // A null body (an HTTP error), a body without result, or a result other than "fail" or
        // "success" reaches the listener as ERROR_NETWORK, as onFailure reports it.
        try {
            if (response.body().result.equalsIgnoreCase("fail")) {
                if (listener != null) listener.didGetDeposit(State.ERROR_INFO, response.body().message);
            } else if (response.body().result.equalsIgnoreCase("success")) {
                result = response.body();

                listener.didGetDeposit(State.SUCCESS, null);


            } else {
                onFailure(call, new IllegalStateException("Unknown result: " + response.body().result));
            }
        }catch (Exception e){
            e.printStackTrace();
            onFailure(call, e);
        }

    }

    @Override
    public void onFailure(Call<Result> call, Throwable t) {
        StringWriter errors = new StringWriter();
        // The stack trace is rendered into a string so the whole trace fits into one Log.i entry.
        t.printStackTrace(new PrintWriter(errors));
        Log.i(TAG, "onFailure: "+errors);
        if(listener != null) listener.didGetDeposit(State.ERROR_NETWORK,null);
    }

    class Result {
        public String result; // success or fail
        public String message;
        public ArrayList<TransactionDepositHistory> transactions;
    }
}
