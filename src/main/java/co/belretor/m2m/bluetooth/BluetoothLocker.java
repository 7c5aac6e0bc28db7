/*
 * Service that covers the screen with a lock overlay while Bluetooth is off. Each start command
 * builds the overlay on the main thread. Its button removes the overlay, opens Bluetooth settings
 * and, after ten seconds, re-runs BluetoothHandler, which shows the overlay again if Bluetooth is
 * still off. Destroying the service cancels that recheck and removes the overlay.
 */
package co.belretor.m2m.bluetooth;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import co.belretor.m2m.R;

import com.bluetooth.le.FiotBluetoothUtils;

import java.util.Timer;
import java.util.TimerTask;

public class BluetoothLocker extends Service {
	private static final String TAG = "BluetoothLocker";

	/**
	 * windowManager and lockView are shared by showImpl and hide; lockView stays set after
	 * removal, so attachment, not null, tells whether it is showing.
	 */
	private WindowManager windowManager;
	private RelativeLayout lockView;
	/**
	 * Holds the single pending recheck started by the button.
	 */
	private Timer timer;

	@Override
	public IBinder onBind(Intent intent) {
		// Only started, never bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		show();

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Window views are added on the main looper, so showImpl runs there after onStartCommand has
	 * returned.
	 */
	private void show() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				showImpl();
			}
		});
	}

	private void showImpl() {
		Log.d(TAG, "showIpl: " + Thread.currentThread().getName());
		// Bluetooth turning off and then off start the service twice: one overlay only, which hide removes.
		if (lockView != null && lockView.isAttachedToWindow()) {
			return;
		}
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent; the window manager supplies the layout params when the view is
		// added.
		lockView = (RelativeLayout) inflater.inflate(R.layout.layout_lock_bluetooth, null);

		Button enableBluetooth = (Button) lockView.findViewById(R.id.bt_enbale_bluetooth);
		enableBluetooth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Hides first so the settings screen is visible, then cancels any earlier timer so
				// only one recheck is ever pending.
				hide();
				if (timer != null) {
					timer.cancel();
				}
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						BluetoothHandler.handle(getApplicationContext(), FiotBluetoothUtils
								.isBluetoothEnabled(getApplicationContext()));
					}
				}, 10000L);
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
				startActivity(intent);
			}
		});

		// Full width, content height, phone-type window that dims everything behind it.
		WindowManager.LayoutParams layout_params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_DIM_BEHIND, PixelFormat.TRANSLUCENT);
		layout_params.gravity = Gravity.LEFT;
		layout_params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
		windowManager.addView(lockView, layout_params);
	}

	/**
	 * Removes the overlay only when it is attached, so a repeated hide or a hide before any show
	 * does nothing.
	 */
	private void hide() {
		Log.d(TAG, "hide: ");
		if (lockView != null && lockView.isAttachedToWindow()) {
			windowManager.removeViewImmediate(lockView);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling here keeps a pending recheck from starting the service again after it was
		// stopped.
		if (timer != null) {
			timer.cancel();
		}
		hide();
	}
}
