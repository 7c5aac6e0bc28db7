/*
 * Runs once when the app process starts and sets up the shared services in a fixed order. It
 * initialises Hawk, then installs the crash handler so failures later in this method are caught by
 * it, then creates the Realm database. Next it schedules the post-data, post-log and
 * firmware-update alarms, starts the GPS and time-reset helpers and the local clock fetch, and
 * last registers a listener fed with the current GPS-enabled state.
 */
package co.belretor.m2m.application;

import android.app.Application;
import android.util.Log;

import co.belretor.m2m.alarm.AlarmPostData;
import co.belretor.m2m.alarm.AlarmPostLog;
import co.belretor.m2m.alarm.AlarmUpdateFirmware;
import co.belretor.m2m.alarm.GPSManager;
import co.belretor.m2m.alarm.ResetTime;
import co.belretor.m2m.ble.ClockService;
import co.belretor.m2m.database.RealmDatabase;
import co.belretor.m2m.gps.listener.Handler;
import co.belretor.m2m.phong.utils.GPSUtils;
import co.belretor.m2m.utils.ExceptionHandler;

import com.orhanobut.hawk.Hawk;

public class MyApplication extends Application {
    private static final String TAG = "MyApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate application");

        // Init Hawk (SharedPreferences)
        Hawk.init(this).build();

        // Handle Crash Logger
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

        // create realm database
        try {
            // A failure here is only printed, so startup goes on and the alarms and services below
            // still start without a database.
            RealmDatabase.createInstance(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // post data to server
        AlarmPostData.startAlarm(getApplicationContext());
        AlarmPostLog.startAlarm(getApplicationContext());
        AlarmUpdateFirmware.startAlarm(getApplicationContext());

        // inital gnss
        new GPSManager(getApplicationContext());

        // reset time task
        new ResetTime(getApplicationContext());

        // setup clock run on local
        ClockService.shareInstance(getApplicationContext()).startGetTimeTask();

        // setup gpsEnable listener
        Handler.handle(this, GPSUtils.isGPSEnabled(this));

    }
}
