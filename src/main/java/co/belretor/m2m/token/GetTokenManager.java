package co.belretor.m2m.token;

import android.content.Context;
import android.util.Log;

import co.belretor.m2m.activity.setup.SetupEvent;
import co.belretor.m2m.data.BuyTokenHistory;
import co.belretor.m2m.database.RealmDatabase;
import co.belretor.m2m.utils.Utils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Fetches the box's token tables (kept in a static field for the token tasks) and its free tokens.
 */
public class GetTokenManager {
    private static final String TAG = "GetTokenManager";
    private static PostTokenResponse tokenResponse;
    private Context context;
    private TokenWebAPI api;

    public interface GetTokenManagerListener {
        // 0 = token received, 1 = invalid serial number or customer id, 2 = network error
        void onGetToken(int result);
    }

    public GetTokenManager(Context context) {
        this.context = context;
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // Bodies carry token tables, so only the request lines are logged
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(20, TimeUnit.SECONDS)
                .connectTimeout(20, TimeUnit.SECONDS)
                .addInterceptor(interceptor)
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Utils.getServer(context))
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build();
        api = retrofit.create(TokenWebAPI.class);
    }

    public static PostTokenResponse getTokenResponse() {
        return tokenResponse;
    }

    public void getToken(String serialNumber, String customerId, final GetTokenManagerListener listener) {
        api.getToken(serialNumber, customerId).enqueue(new Callback<PostTokenResponse>() {
            @Override
            public void onResponse(Call<PostTokenResponse> call, Response<PostTokenResponse> response) {
                PostTokenResponse body = response.body();
                if (body != null && "success".equalsIgnoreCase(body.result)) {
                    tokenResponse = body;
                    listener.onGetToken(0);
                } else {
                    listener.onGetToken(1);
                }
            }

            @Override
            public void onFailure(Call<PostTokenResponse> call, Throwable t) {
                Log.i(TAG, "getToken onFailure: " + t);
                listener.onGetToken(2);
            }
        });
    }

    public void getFreeToken(String deviceId) {
        api.getFreeToken(deviceId).enqueue(new Callback<PostTokenResponse>() {
            @Override
            public void onResponse(Call<PostTokenResponse> call, Response<PostTokenResponse> response) {
                PostTokenResponse body = response.body();
                if (body != null && "success".equalsIgnoreCase(body.result)) {
                    String time = System.currentTimeMillis() / 1000 + "";
                    for (Token table : body.list_token) {
                        for (String token : table.list_token) {
                            BuyTokenHistory history = new BuyTokenHistory();
                            history.realmSet$token(token);
                            history.realmSet$time(time);
                            history.realmSet$day("Free");
                            RealmDatabase.createInstance(context).addBuyTokenHistoryData(history);
                        }
                    }
                }
                EventBus.getDefault().postSticky(new SetupEvent("Get free token done"));
            }

            @Override
            public void onFailure(Call<PostTokenResponse> call, Throwable t) {
                Log.i(TAG, "getFreeToken onFailure: " + t);
                EventBus.getDefault().postSticky(new SetupEvent("Get free token done"));
            }
        });
    }
}
