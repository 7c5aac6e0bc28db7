/*
 * Handshake task whose single attempt writes a fixed four-byte frame to the date-time
 * characteristic and then waits for an outside response call.
 */
package co.belretor.m2m.ble.task;

import android.content.Context;
import android.util.Log;

import co.belretor.m2m.Log.LogPost;
import co.belretor.m2m.ble.ConnectionIO;
import co.belretor.m2m.ble.SolarBoxDevice;

public class HandShakeTask extends BluetoothTask {
    private static final String TAG = "HandShakeTask";

    public HandShakeTask(String taskName, Context context, ConnectionIO connectionIO, BluetoothTaskListener bluetoothTaskListener) {
        super(taskName, context, connectionIO, bluetoothTaskListener);
        // With no retry timer, the task stays Running until responseSuccess() or responseFailed()
        // is called.
        enableSchedule = false;
    }

    @Override
    public void impl() {
        Log.i(TAG, "handShaking ...");
        LogPost.saveData(context, "handShaking ...");
        connectionIO.clearWriteQueue(SolarBoxDevice.DATETIME_CHARACTERISTICS);
        connectionIO.write(SolarBoxDevice.DATETIME_CHARACTERISTICS, new byte[]{(byte) 0xff, (byte) 0x5a, (byte) 0xa5, (byte) 0xff});
    }
}
