package com.bluetooth.le;

import java.util.ArrayList;

/**
 * Stand-in for the BLE library (not served): a GATT service and the characteristics to use on it.
 */
public class FioTBluetoothService {
    final String uuid;
    final ArrayList<FioTBluetoothCharacteristic> characteristics;

    public FioTBluetoothService(String uuid, ArrayList<FioTBluetoothCharacteristic> characteristics) {
        this.uuid = uuid;
        this.characteristics = characteristics;
    }
}
