package com.bluetooth.le;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * Stand-in for the BLE library (not served): a characteristic the app registers; writes and
 * notifications keep its last value in {@link #characteristic}. Notifications reach the app only
 * for characteristics registered with notify true.
 */
public class FioTBluetoothCharacteristic {
    public BluetoothGattCharacteristic characteristic;
    final boolean notify;

    public FioTBluetoothCharacteristic(String uuid, boolean notify) {
        this.notify = notify;
        int properties = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                | (notify ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : 0);
        characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    public UUID getUuid() {
        return characteristic.getUuid();
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }
}
