/*
 * Reconnect task that does nothing on start and reports success on the first timer tick, one
 * TIMEOUT_MILLISECOND after starting.
 */
package co.belretor.m2m.ble.task;

import android.content.Context;

import co.belretor.m2m.ble.ConnectionIO;

public class ReconnectTask extends BluetoothTask {
    public ReconnectTask(String taskName, Context context, ConnectionIO connectionIO, BluetoothTaskListener bluetoothTaskListener) {
        super(taskName, context, connectionIO, bluetoothTaskListener);
    }

    @Override
    public void impl() {
        // numTry is 0 during start() and 1 on the first retry tick.
        if (numTry == 1) {
            responseSuccess();
        }
    }
}
