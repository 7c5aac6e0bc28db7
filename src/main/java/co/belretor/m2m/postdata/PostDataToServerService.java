package co.belretor.m2m.postdata;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;

import co.belretor.m2m.data.PostManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PostDataToServerService extends Service {

    private static final String TAG = "PostDataToServerService";

    private ScheduledExecutorService service;
    private ScheduledFuture trackingConfiguredSchedule;

    /**
     * The unit is minutes and must match the TimeUnit passed to scheduleAtFixedRate.
     */
    public static final int TIME_LOOP_TRACKING = 60; // minute

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate: ");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: ");
        postDataToServerdSchedule();
        // START_STICKY has the system restart the service after it is killed, and onStartCommand
        // may then receive a null intent.
        return START_STICKY;
    }

    public void postDataToServerdSchedule() {
        if (service != null) service.shutdownNow();
        service = Executors.newScheduledThreadPool(3);

        // The first run is immediate, then one every 60 minutes at a fixed rate. An exception
        // thrown from run() cancels all later runs.
        trackingConfiguredSchedule = service.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run: postDataToServerSchedule");
                if (isNetworkConnectedOrConnecting(getApplicationContext())) {
                    // Only the connectivity check runs on the pool thread; PostManager is called
                    // on the main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            //post data to server
                            new PostManager().postDataToServer(getApplicationContext());
                        }
                    });
                }

            }
        }, 0, TIME_LOOP_TRACKING, TimeUnit.MINUTES);

    }

    //Check if network is available
    public boolean isNetworkConnectedOrConnecting(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo != null) {
            Log.d(TAG, "isNetworkConnectedOrConnecting: currentState: " + networkInfo.getState());
        }

        // The result is false when there is no active network. A link that is still connecting
        // counts as available, so a post may start before it is usable.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    @Override
    public void onDestroy() {
        if (service != null) service.shutdownNow();
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");
    }
}
