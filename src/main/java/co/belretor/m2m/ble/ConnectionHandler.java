/*
 * Wraps one scanned Bluetooth LE device as a SolarBoxDevice and opens or ends a FioTManager link
 * to it. Every call to open builds a new manager, and close ends only the manager from the last
 * open.
 */
package co.belretor.m2m.ble;

import android.content.Context;

import com.bluetooth.le.FioTBluetoothDevice;
import com.bluetooth.le.FioTManager;

public class ConnectionHandler {

    private SolarBoxDevice solarBoxDevice;
    private FioTManager ble;

    public ConnectionHandler (FioTBluetoothDevice bluetoothDevice) {
        solarBoxDevice = new SolarBoxDevice(bluetoothDevice);
    }

    public FioTManager open (Context context, FioTManager.FioTConnectManagerListener fioTBleServiceListener) {
        int error;
        // The listener is attached only after connect() has been called. The manager is kept even
        // when connect returns non-zero, so close can still end it, but the caller gets null in
        // that case.
        ble = new FioTManager(context, solarBoxDevice.getFiotBluetoothDevice(), solarBoxDevice.getService());
        error = ble.connect();
        ble.setFioTConnectManagerListener(fioTBleServiceListener);
        return (error == 0) ? ble : null;
    }

    public void close () {
        if (ble != null)
            ble.end();
    }

    public SolarBoxDevice getSolarBoxDevice() {
        return solarBoxDevice;
    }
}
