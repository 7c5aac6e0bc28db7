/*
 * Broadcast receiver that, for whatever intent it receives, reads whether Bluetooth is enabled and
 * passes that to BluetoothHandler to lock or unlock. The action is only logged, never checked.
 */
package co.belretor.m2m.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bluetooth.le.FiotBluetoothUtils;

public class BluetoothListener extends BroadcastReceiver {
	private static final String TAG = "BluetoothListener";

	public BluetoothListener() {
		Log.d(TAG, "BluetoothListener: ");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive: " + intent.getAction());
		BluetoothHandler.handle(context, FiotBluetoothUtils.isBluetoothEnabled(context));
	}
}
