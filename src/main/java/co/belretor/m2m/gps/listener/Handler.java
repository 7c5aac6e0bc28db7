package co.belretor.m2m.gps.listener;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import co.belretor.m2m.utils.Utils;

public class Handler {

    private static final String TAG = "BluetoothHandler";

    public static void handle(Context context, boolean locationEnable) {
        handle(context, locationEnable, Utils.hasSetup(context));
    }

    /**
     * Only a set-up device reacts. Location on stops Locker, location off starts it, and a device
     * that is not set up is left alone.
     */
    private static void handle(Context context, boolean locationEnable, boolean setup) {
        if (setup && locationEnable) {
            Log.d(TAG, "handle: unlock");
            context.stopService(new Intent(context, Locker.class));
        } else if (setup && !locationEnable) {
            Log.d(TAG, "handle: lock");
            context.startService(new Intent(context, Locker.class));
        } else {
            Log.d(TAG, "handle: ignore due to device is not setup");
        }
    }
}
