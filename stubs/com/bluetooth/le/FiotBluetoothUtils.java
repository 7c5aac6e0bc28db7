/*
 * Wraps the default Bluetooth adapter and ignores every context argument; state listeners hear
 * only the off and on states.
 */
package com.bluetooth.le;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

/**
 * Stand-in for the BLE library (not served): the phone's Bluetooth adapter.
 */
public class FiotBluetoothUtils {

    public interface FioTBluetoothStateListener {
        void onBluetoothOff();

        void onBluetoothOn();
    }

    public static void listenBluetoothState(Context context, final FioTBluetoothStateListener listener) {
        new FiotBluetoothAdapterState().startListener(context, new FiotBluetoothAdapterState.FiotBluetoothAdapterStateListener() {
            @Override
            public void onStateChanged(int state) {
                if (state == 0) {
                    listener.onBluetoothOff();
                } else if (state == 2) {
                    listener.onBluetoothOn();
                }
            }
        });
    }

    public static boolean isBluetoothEnabled(Context context) {
        return BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    public static boolean enableBluetooth(Context context) {
        return BluetoothAdapter.getDefaultAdapter().enable();
    }

    public static boolean disableBluetooth(Context context) {
        return BluetoothAdapter.getDefaultAdapter().disable();
    }
}
