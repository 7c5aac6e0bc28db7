/*
 * Asks a web service for the status of a device, identified by its serial number, and reports the
 * outcome to a listener. getDeviceInfo() stores the listener, builds an OkHttp client and a
 * Retrofit service, and enqueues a form POST with this object as the callback. Retrofit then calls
 * onResponse() or onFailure(), which turn the result into a State and pass it on. The listener and
 * the last response are held in fields, so a second request replaces the listener of the first.
 */
package co.belretor.m2m.ble.task;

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

public class GetDeviceInfoManager implements Callback<GetDeviceInfoManager.Result> {
    private static final String TAG = "TigoDepositManager";
    public static final String kServerPOSTToGetTokenLink = "https://devicehub.example";
    /**
     * Last response given to onResponse(), even when its result was "fail". It stays null until
     * the first response, and onFailure() leaves it unchanged.
     */
    private              Response<GetDeviceInfoManager.Result> response;

    public Response<Result> getResponse() {
        return response;
    }

    /**
     * ERROR_NETWORK is also used for unreadable bodies and for unknown result values, not only for
     * transport errors.
     */
    public enum State {
        ERROR_NETWORK,
        ERROR_INFO,
        SUCCESS
    }


    public interface GetDeviceInfoListener {
        void didGetDeviceInfo(State state, String text);
    }


    private GetDeviceInfoListener listener;


    public GetDeviceInfoManager() {
    }


    public class Result {
        public String result;
        public String message;
        public Info info;
    }

    /**
     * Gson fills these fields by matching field names to JSON keys, so renaming a field stops it
     * from being filled.
     */
    public class Info {
        public String serial_number;
        public String token_end_date;
        public String amount_paid;
        public int time;
        public String status;
        public String cycle_count;
        public String num_days_paid;
        public String num_days_expired;
        public int remain_days;
        public int used_days;

    }

    /**
     * The POST path is resolved against the base URL, and deviceId is sent as the form field
     * device_id.
     */
    interface API {
        @FormUrlEncoded
        @POST("index.php/apis/device/info")
        Call<Result> getDeviceInfo(@Field("device_id") String deviceId);
    }


    /**
     * A new client and Retrofit instance are built on every call. The BODY logging level writes
     * full request and response bodies to the log. An exception while building is only printed,
     * and the listener gets no callback.
     */
    public void getDeviceInfo(String serialNumber, GetDeviceInfoListener listener) {
        try {
            this.listener = listener;
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .readTimeout(20, TimeUnit.SECONDS)
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .addInterceptor(logging)
                    .build();
            final Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(kServerPOSTToGetTokenLink)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(okHttpClient)
                    .build();
            final API api = retrofit.create(API.class);
            final Call<Result> call = api.getDeviceInfo(serialNumber);
            call.enqueue(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onResponse(Call<Result> call, Response<Result> response) {
        Log.i(TAG, "onResponse: " + response.body());
        this.response = response;
        try {
            // A null body or a null result throws here, and the catch reports it as onFailure does.
            if (response.body().result.equalsIgnoreCase("fail")) {
                if (listener != null) {
                    // The server's message is passed as the text; on success the text is null, and
                    // the Info can be read through getResponse().
                    listener.didGetDeviceInfo(State.ERROR_INFO, response.body().message);
                }
            } else if (response.body().result.equalsIgnoreCase("success")) {
                listener.didGetDeviceInfo(State.SUCCESS, null);
            } else {
                // A result other than fail or success is reported as onFailure does too.
                onFailure(call, new IllegalStateException("result: " + response.body().result));
            }
        } catch (Exception e) {
            e.printStackTrace();
            onFailure(call, e);
        }
    }

    @Override
    public void onFailure(Call<Result> call, Throwable t) {
        // The stack trace is collected into a string so that it can be logged in one entry.
        final StringWriter errors = new StringWriter();
        t.printStackTrace(new PrintWriter(errors));

        Log.i(TAG, "onFailure: " + errors);
        if (listener != null) {
            // Every failure reaches the listener as ERROR_NETWORK with null text.
            listener.didGetDeviceInfo(State.ERROR_NETWORK, null);
        }
    }
}
