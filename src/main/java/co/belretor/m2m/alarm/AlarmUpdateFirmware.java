/*
 * Registers one alarm with request code 8 and, when it fires, hands the work to the shared
 * UpdateFirmware instance. startAlarm uses makeCalendar for the next 03:30, rolling to tomorrow
 * once that time has passed today, and makeIntent for a PendingIntent that targets this class.
 */
package co.belretor.m2m.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import co.belretor.m2m.updatefirmware.UpdateFirmware;
import co.belretor.m2m.utils.M2MTime;

import java.util.Calendar;

/**
 * Schedules one firing at 03:30. onReceive has UpdateFirmware (ALARM mode) check the firmware
 * version, download a newer one and ask the linked box to update; the box then asks for what it takes.
 */
public class AlarmUpdateFirmware extends BroadcastReceiver {
    private static final String TAG = "AlarmUpdateFirmware";
    private static final int id = 8;
    private static final M2MTime time = new M2MTime(3, 30, 0);

    public AlarmUpdateFirmware() {
        Log.i(TAG, "AlarmUpdateFirmware: "+ id);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive: ");
        // Passes the application context, which outlives this receiver, to the shared instance.
        UpdateFirmware.shareInstance(context.getApplicationContext()).updateFirmware(UpdateFirmware.MODE.ALARM);
    }

    private static Calendar makeCalendar(int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        // Called at 04:00, today's 03:30 has passed, so one day is added and the alarm falls on
        // 03:30 tomorrow; seconds are set but milliseconds keep the current value.
        if (calendar.before(Calendar.getInstance())) {
            calendar.add(Calendar.DATE, 1);
        }
        return calendar;
    }

    private static PendingIntent makeIntent(Context context, int id){
        Intent intent = new Intent(context, AlarmUpdateFirmware.class);
        // FLAG_CANCEL_CURRENT replaces an earlier pending broadcast with request code 8, so only
        // the latest startAlarm call stays scheduled.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        return pendingIntent;
    }

    public static void startAlarm(Context context){
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = makeCalendar(time.getHour(), time.getMinute(), time.getSecond());
        PendingIntent pendingIntent = makeIntent(context, id);

        // Uses the most exact call the device offers: setExactAndAllowWhileIdle from M, setExact
        // from KitKat, set before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            manager.setExact(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);

        } else {
            manager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);

        }
    }
}
