/*
 * Fetches a customer's profile and balance from the backend's info endpoint and hands it to a
 * GetCustomerInfoListener. getCustomerInfo saves the listener, builds a fresh client and Retrofit
 * instance, and enqueues the form POST with this object as callback. onResponse copies the reply's
 * result string into the retained Result. It then reports SUCCESS with the CustomerInformation or
 * ERROR_INFO with the server message, or it routes unknown results and exceptions to onFailure,
 * which reports ERROR_NETWORK.
 */
package co.belretor.m2m.activity.mainscreen;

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

public class GetCustomerInfo implements Callback<GetCustomerInfo.Result> {

    private final static String TAG = "GetTransactionHistory";
    public final static String kServerPOSTToGetTokenLink = "https://backend.example";

    private GetCustomerInfoListener listener;
    /**
     * Kept across calls. Only its result string is ever set, from the latest reply, so its message
     * and info stay null.
     */
    private Result result = new Result();

    /**
     * Callers needing the profile should use the listener, because this object carries only the
     * last result string, which is null before any reply.
     */
    public Result getResult() {
        return result;
    }

    public GetCustomerInfo() {
    }

    /**
     * This method to get customer information
     */
    public void getCustomerInfo(String customerId, GetCustomerInfoListener listener) {
        try {
            this.listener = listener;
            // Logging interceptor; the bodies carry the customer id and details, so only request lines are logged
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

            GetCustomerInfoAPI getCustomerInfoAPI = retrofit.create(GetCustomerInfoAPI.class);
            Call<Result> call = getCustomerInfoAPI.getCustomerInfo(customerId);
            call.enqueue(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(Call<Result> call, Response<Result> response) {
        // Logs only the info object and guards against a null body, which Retrofit returns for an
        // unsuccessful HTTP status.
        Log.d(TAG, "onResponse: " + (response.body() != null ? response.body().info : null));
        try {
            // A null body throws here before the copy, which leaves the previous result string in
            // place, and the catch reports ERROR_NETWORK.
            result.result = response.body().result;
            if (result.result.equalsIgnoreCase("fail")) {
                if (listener != null) {
                    listener.didGetCustomerInfo(State.ERROR_INFO, null, response.body().message);
                }
            } else if (result.result.equalsIgnoreCase("success")) {
                // An exception thrown by the listener itself is also caught below and produces a
                // second callback, with ERROR_NETWORK.
                listener.didGetCustomerInfo(State.SUCCESS, response.body().info, null);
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
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        Log.i(TAG, "onFailure: " + sw);
        if (listener != null) {
            listener.didGetCustomerInfo(State.ERROR_NETWORK, null, null);
        }
    }

    class Result {
        public String result;
        public String message;
        public CustomerInformation info;
    }

    /**
     * Same fields as LoginInformation. balance stays a String for callers to parse.
     */
    public class CustomerInformation {
        public String name;
        public String address;
        public String avatar;
        public String subcounty;
        public String balance;
    }

    interface GetCustomerInfoAPI {
        @FormUrlEncoded
        @POST("/index.php/apis/customer/info/")
        Call<Result> getCustomerInfo(@Field("customer_id") String customerId);
    }

    public enum State {
        ERROR_NETWORK,
        ERROR_INFO,
        SUCCESS
    }

    public interface GetCustomerInfoListener {
        void didGetCustomerInfo(State state, CustomerInformation customerInfo, String message);
    }
}
