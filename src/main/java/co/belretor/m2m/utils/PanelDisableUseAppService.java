/*
 * Shows a full-screen, dimmed, translucent panel inflated from layout_lock_app above app windows
 * when the service is started, and removes it when the service is destroyed. The lockView field is
 * non-null exactly while the panel is attached, and show and onDestroy both check it.
 */
package co.belretor.m2m.utils;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import co.belretor.m2m.R;

/**
 * Covers the screen with a panel saying the app is locked while the service runs.
 */
public class PanelDisableUseAppService extends Service {
    private static final String TAG = "PanelDisableUseApp";

    private WindowManager windowManager;
    private RelativeLayout lockView;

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
        // A repeated start command must not add a second panel, so show returns while one is
        // already attached.
        if (lockView != null) {
            return;
        }
        Log.d(TAG, "show");
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        lockView = (RelativeLayout) inflater.inflate(R.layout.layout_lock_app, null);

        // TYPE_PHONE makes the panel a system window that sits above apps; FLAG_DIM_BEHIND darkens
        // whatever lies under it.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_DIM_BEHIND, PixelFormat.TRANSLUCENT);
        windowManager.addView(lockView, layoutParams);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "hide");
        // The null check covers a service destroyed before show ever ran; clearing the field
        // afterwards stops a second removal of the same view.
        if (lockView != null) {
            windowManager.removeViewImmediate(lockView);
            lockView = null;
        }
    }
}
