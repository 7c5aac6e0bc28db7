package co.belretor.m2m.activity;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import co.belretor.m2m.Log.LogPost;
import co.belretor.m2m.activity.purchase_token.CheckDeviceUnlock;
import co.belretor.m2m.ble.FioTBluetoothManager;
import co.belretor.m2m.utils.Utils;

import java.math.BigDecimal;

public class LockManager {
    private static final String TAG = "LockManager";
    private Context context;

    public LockManager(Context context) {
        this.context = context;
    }

    public void lock() {
        // Locks only while no Bluetooth link is connected. When connected, it only writes a log
        // entry.
        if (FioTBluetoothManager.getInstance() == null || !FioTBluetoothManager.getInstance().isConnected()) {
            Log.i(TAG, "lock phone");
            LogPost.saveData(context, "lock phone");

            // Receivers must match this exact action string. unlock sends ACTION_ENABLE_USE_APP
            // unconditionally.
            Intent intent = new Intent("ACTION_DISABLE_USE_APP");
            context.sendBroadcast(intent);
        } else {
            Log.i(TAG, "no lock phone");
            LogPost.saveData(context, "no lock phone");
        }

    }

    public void unlock() {
        Log.i(TAG, "unlock phone");
        LogPost.saveData(context, "unlock phone");
        Intent intent = new Intent("ACTION_ENABLE_USE_APP");
        context.sendBroadcast(intent);
    }

    /**
     * Asks the server for the box's unlock quote and keeps whether nothing is left to pay.
     */
    public void checkDeviceStatus() {
        new CheckDeviceUnlock().post(Utils.getCustomerId(context), Utils.getDeviceId(context), new CheckDeviceUnlock.Listener() {
            @Override
            public void didCheckDeviceUnlock(CheckDeviceUnlock.State result, String quote, String message) {
                Log.i(TAG, "didCheckDeviceUnlock: " + result + ", " + quote + ", " + message);
                if (result == CheckDeviceUnlock.State.SUCCESS) {
                    Utils.saveUnlocked(context, new BigDecimal(quote).signum() <= 0);
                }
            }
        });
    }
}
