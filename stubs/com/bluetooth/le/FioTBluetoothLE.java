package com.bluetooth.le;

/**
 * Stand-in for the BLE library (not served): holds the listener of the paced writes.
 */
public interface FioTBluetoothLE {

    interface SendListener {
        /** Called after each packet with the number of bytes written so far. */
        void sent(int bytes);
    }
}
