/*
 * Starts or stops the BluetoothLocker overlay service according to the Bluetooth state, but only
 * after Utils.hasSetup reports the device as set up; before that, every call just logs and changes
 * nothing.
 */
package co.belretor.m2m.bluetooth;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import co.belretor.m2m.utils.Utils;

public class BluetoothHandler {
	private static final String TAG = "BluetoothHandler";

	/**
	 * Reads the setup flag again on every call, so a device that is set up later is handled from
	 * the next Bluetooth change.
	 */
	public static void handle(Context context, boolean isBluetoothEnable) {
		handle(context, isBluetoothEnable, Utils.hasSetup(context));
	}

	/**
	 * Bluetooth on stops the lock service and Bluetooth off starts it; starting it while it
	 * already runs delivers another onStartCommand.
	 */
	private static void handle(Context context, boolean isBluetoothEnable, boolean isHasSetup) {
		if (isHasSetup && isBluetoothEnable) { // stop lock service
			Log.d(TAG, "handle: unlock");
			context.stopService(new Intent(context, BluetoothLocker.class));
		} else if (isHasSetup && !isBluetoothEnable) { // start lock service
			Log.d(TAG, "handle: lock");
			context.startService(new Intent(context, BluetoothLocker.class));
		} else {
			Log.d(TAG, "handle: ignore due to device is not setup");
		}
	}
}
