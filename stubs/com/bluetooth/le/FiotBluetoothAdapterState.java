package com.bluetooth.le;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Stand-in for the BLE library (not served): reports the adapter's state changes as
 * 0 off, 1 turning on, 2 on, 3 turning off.
 */
public class FiotBluetoothAdapterState {

    public interface FiotBluetoothAdapterStateListener {
        void onStateChanged(int state);
    }

    public void startListener(Context context, final FiotBluetoothAdapterStateListener listener) {
        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listener.onStateChanged(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) - BluetoothAdapter.STATE_OFF);
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }
}
