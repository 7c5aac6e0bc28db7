/*
 * Asks the server for a customer's token history and reports the outcome to a single listener.
 * getTransactionHistoy stores the listener, builds a Retrofit client and enqueues a form POST with
 * this object as the callback. onResponse copies result and transactions into transactionResult,
 * then picks ERROR_INFO, SUCCESS or, through onFailure, ERROR_NETWORK. transactionResult is
 * created once and each reply writes into it, and a second call replaces the listener that the
 * first call's reply will reach.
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

public class GetTransactionHistory implements Callback<GetTransactionHistory.TransactionResult> {
    private static final String TAG = "GetTransactionHistory";

    public static final String kServerPOSTToGetTokenLink = "https://service.example";

    /**
     * Created up front, so getTransactionResult never returns null; its fields stay null until a
     * reply is copied in, and message is never copied.
     */
    private TransactionResult transactionResult = new TransactionResult();

    public TransactionResult getTransactionResult() {
        return transactionResult;
    }

    private GetTransactionHistoryListener listener;

    public enum State {
        ERROR_NETWORK,
        ERROR_INFO,
        SUCCESS
    }

    /**
     * message carries the server's text with both ERROR_INFO and SUCCESS; ERROR_NETWORK passes
     * null.
     */
    public interface GetTransactionHistoryListener {
        void didGetTransactionHistory(State s, String message);
    }


    interface TransactionAPI {
        /**
         * Same host and form field as the deposit request, but this path resolves from the host
         * root to the token endpoint.
         */
        @FormUrlEncoded
        @POST("/index.php/apis/token/retrieve")
        Call<TransactionResult> getTransactionHistory(
                @Field("customer_id") String customer_id
        );
    }


    public void getTransactionHistoy(String customer_id, GetTransactionHistoryListener listener) {
        try {
            this.listener = listener;

            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            // Bodies carry the customer id and the token history, so only the request lines are logged
            interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
            // A new client and Retrofit instance are built on every call, with 20-second connect
            // and read timeouts.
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

            TransactionAPI api = retrofit.create(TransactionAPI.class);

            Call<TransactionResult> call = api.getTransactionHistory(
                    customer_id
            );

            call.enqueue(this);
        }catch (Exception e){
            // If building the request throws, only the stack trace is printed and the listener
            // gets no callback.
            e.printStackTrace();
        }

    }

    @Override
    public void onResponse(Call<TransactionResult> call, Response<TransactionResult> response) {
        Log.i(TAG, "onResponse: " + response.body());

        try {
            // Copied before the result check, so a "fail" reply also overwrites result and
            // transactions. A null body (an HTTP error) throws here and is reported as
            // ERROR_NETWORK, as onFailure reports it.
            transactionResult.result = response.body().result;
            transactionResult.transactions = response.body().transactions;

            // Matching ignores case. Any other value keeps the copied fields and is reported as
            // ERROR_NETWORK.
            if (transactionResult.result.equalsIgnoreCase("fail")) {
                if (listener != null) listener.didGetTransactionHistory(State.ERROR_INFO, response.body().message);
            } else if (transactionResult.result.equalsIgnoreCase("success")) {
                // The server's message goes to the listener with SUCCESS as well, because
                // transactionResult does not keep it.
                listener.didGetTransactionHistory(State.SUCCESS, response.body().message);


            } else {
                onFailure(call, new IllegalStateException("Unknown result: " + transactionResult.result));
            }
        }catch (Exception e){
            e.printStackTrace();
            onFailure(call, e);
        }

    }

    @Override
    public void onFailure(Call<TransactionResult> call, Throwable t) {
        StringWriter errors = new StringWriter();
        // Renders the stack trace to a string so it fits one Log.i entry; the listener then gets
        // ERROR_NETWORK with no message, also when onResponse routed a parse error or unknown
        // result here.
        t.printStackTrace(new PrintWriter(errors));
        Log.i(TAG, "onFailure: "+errors);
        if(listener != null) listener.didGetTransactionHistory(State.ERROR_NETWORK,null);
    }

    class TransactionResult {
        public String result; // success or fail
        public String message;
        public ArrayList<Transaction> transactions;
    }

}
