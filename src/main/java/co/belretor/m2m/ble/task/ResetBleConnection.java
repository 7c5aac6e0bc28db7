/*
 * Broadcast receiver that restarts the Bluetooth connection on any intent it receives, but only
 * when a connection manager exists and reports itself connected.
 */
package co.belretor.m2m.ble.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import co.belretor.m2m.Log.LogPost;
import co.belretor.m2m.ble.ConnectionManager;

public class ResetBleConnection extends BroadcastReceiver {
    private static final String TAG = "ResetBleConnection";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Reset device time");
        LogPost.saveData("Reset device time");

        if (ConnectionManager.getInstance() != null && ConnectionManager.getInstance().isConnected()) {
            ConnectionManager.shareInstance(context).stopAndRestart();
        }
    }
}
