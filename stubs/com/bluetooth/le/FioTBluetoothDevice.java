package com.bluetooth.le;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

/**
 * Stand-in for the BLE library (not served): a device found by a scan.
 */
public class FioTBluetoothDevice {
    private static final String TAG = "FioTBluetoothDevice";
    private final BluetoothDevice device;

    FioTBluetoothDevice(String address, String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // The phone's Bluetooth stack learns the advertised name; here that stack is Robolectric's shadow.
        try {
            Object shadow = Class.forName("org.robolectric.shadow.api.Shadow").getMethod("extract", Object.class).invoke(null, device);
            shadow.getClass().getMethod("setName", String.class).invoke(shadow, name);
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, "advertised name not passed on: " + e);
        }
    }

    public BluetoothDevice getBluetoothDevice() {
        return device;
    }
}
