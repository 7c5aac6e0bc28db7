package co.belretor.m2m.lock;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import co.belretor.m2m.ble.UseAppReceiver;

/**
 * While it runs, the lock broadcasts (ACTION_DISABLE_USE_APP / ACTION_ENABLE_USE_APP) show or
 * remove the lock panel through UseAppReceiver.
 */
public class LockService extends Service {
    private static final String TAG = "LockService";
    private UseAppReceiver useAppReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        useAppReceiver = new UseAppReceiver(this);
        IntentFilter filter = new IntentFilter("ACTION_DISABLE_USE_APP");
        filter.addAction("ACTION_ENABLE_USE_APP");
        registerReceiver(useAppReceiver, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(useAppReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
