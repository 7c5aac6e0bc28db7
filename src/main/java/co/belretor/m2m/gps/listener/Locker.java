package co.belretor.m2m.gps.listener;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import co.belretor.m2m.R;
import co.belretor.m2m.phong.utils.GPSUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Service that covers the screen with an overlay while location is off; Handler stops it when
 * location is on.
 */
public class Locker extends Service {
    private static final String TAG = "Locker";

    private WindowManager windowManager;
    private RelativeLayout lockView;
    private Timer timer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        show();
        return super.onStartCommand(intent, flags, startId);
    }

    private void show() {
        if (lockView != null) {
            return;
        }
        Log.d(TAG, "show");
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        lockView = (RelativeLayout) inflater.inflate(R.layout.layout_lock_location, null);

        Button enableLocation = (Button) lockView.findViewById(R.id.bt_enable_location);
        enableLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The overlay is removed so the settings screen can be used; 10 s later the state
                // is checked again, which shows the lock again if location is still off.
                hide();
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Handler.handle(getApplicationContext(), GPSUtils.isGPSEnabled(getApplicationContext()));
                    }
                }, 10000L);
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_DIM_BEHIND, PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.LEFT;
        windowManager.addView(lockView, layoutParams);
    }

    private void hide() {
        Log.d(TAG, "hide");
        if (lockView != null) {
            windowManager.removeViewImmediate(lockView);
            lockView = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
        hide();
    }
}
