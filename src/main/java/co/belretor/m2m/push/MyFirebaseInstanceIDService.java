package co.belretor.m2m.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import co.belretor.m2m.utils.Utils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

/**
 * Sends the push messaging token of this phone to the server, tied to the customer id.
 */
public class MyFirebaseInstanceIDService extends Service {

    private static final String TAG = "MyFirebaseIIDService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sendFCMTokenToServer(this);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void sendFCMTokenToServer(Context context) {
        String token = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "sendFCMTokenToServer: " + token);
        Utils.saveFCMToken(context, token);

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("customer_id", Utils.getCustomerId(context));
        params.put("fcm_token", token);
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.i(TAG, "onSuccess: " + new String(responseBody));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.i(TAG, "onFailure: " + statusCode + ", " + error);
            }
        };
        handler.setUsePoolThread(true);
        client.post(context, "https://backend.example/index.php/apis/customer/fcm_token", params, handler);
    }
}
