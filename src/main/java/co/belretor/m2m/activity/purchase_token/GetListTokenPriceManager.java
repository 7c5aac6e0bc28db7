/*
 * Fetches the token price list for a device. get sends the device id as a form POST and returns
 * immediately; this object, as the call's callback, later receives the JSON parsed into a Result
 * holding the prices and the remaining unlock amount. onResponse reports SUCCESS or ERROR_INFO to
 * the listener according to the server's result string. Every other outcome, including transport
 * errors, ends in onFailure as ERROR_NETWORK. Each get call replaces the listener field, so a
 * later call also receives the answer of an earlier one still in flight.
 */
package co.belretor.m2m.activity.purchase_token;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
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

public class GetListTokenPriceManager implements Callback<GetListTokenPriceManager.Result> {
    private static final String TAG = "GetListTokenPriceManager";
    public static final String kServerPOSTToGetTokenLink = "https://server.example";
    private GetListTokenPriceManagerListener listener;
    /**
     * Shared across calls. Only the result string is copied into it, so getResult reflects the
     * last result and never the price list.
     */
    private Result result = new Result();

    public Result getResult() {
        return result;
    }

    /**
     * Creates a new client per call with 20-second timeouts. Exceptions during setup are printed
     * and leave the listener uncalled.
     */
    public void get(String device_id, GetListTokenPriceManagerListener listener) {
        try {
            this.listener = listener;
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            // BODY logs full request and response bodies, so the device id and the whole price
            // list are written to the log.
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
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
            PurchaseTokenAPI purchaseTokenAPI = retrofit.create(PurchaseTokenAPI.class);
            Call<Result> data = purchaseTokenAPI.getListTokenPrice(device_id);
            data.enqueue(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(Call<Result> call, Response<Result> response) {
        Log.d(TAG, "onResponse: " + response.body());
        try {
            result.result = response.body().result;

            // "fail" and "success" are matched in any case. A null body (an HTTP error), a null
            // result or any other value is reported as ERROR_NETWORK, through onFailure.
            if (result.result.equalsIgnoreCase("fail")){
                if (listener != null){
                    listener.didGetListTokenPrice(State.ERROR_INFO, null, 0, response.body().message);
                }
            }else if (result.result.equalsIgnoreCase("success")){
                // On success the list is whatever Gson parsed from list_price, so it is null when
                // that key is absent.
                listener.didGetListTokenPrice(State.SUCCESS, response.body().list_price, response.body().unlock_remaining, response.body().message);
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

        // Error paths pass 0 for unlockRemaining, so callers have to check the State before
        // trusting that number.
        if (listener != null) listener.didGetListTokenPrice(State.ERROR_NETWORK, null, 0,null);
    }

    class Result {
        public String result;
        public String message;
        public List<TokenPrice> list_price;
        /**
         * A primitive int, so a missing or null unlock_remaining key leaves it at 0.
         */
        public int unlock_remaining;
    }

    /**
     * One price entry. day and price arrive as strings; the activity parses day as an integer and
     * price as a decimal. toString makes the list print readably in logs.
     */
    class TokenPrice {
        public String id;
        public String sku;
        public String day;
        public String price;

        @Override
        public String toString() {
            return "TokenPrice{" +
                    "id='" + id + '\'' +
                    ", sku='" + sku + '\'' +
                    ", day='" + day + '\'' +
                    ", price='" + price + '\'' +
                    '}';
        }
    }

    public interface GetListTokenPriceManagerListener {
        void didGetListTokenPrice(State result, List<TokenPrice> listPrice, int unlockRemaining, String message);
    }

    public enum State {ERROR_NETWORK, ERROR_INFO, SUCCESS}

    /**
     * A form-encoded POST carrying only device_id; the leading slash makes the path relative to
     * the host root.
     */
    interface PurchaseTokenAPI {
        @FormUrlEncoded
        @POST("/index.php/apis/token/purchase/get_list_token_price")
        Call<Result> getListTokenPrice(
                @Field("device_id") String device_id
        );
    }
}
