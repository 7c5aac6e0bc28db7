/*
 * Schedules a single broadcast to this receiver at the next 04:00, and on delivery calls
 * LogPost.post. startAlarm combines makeCalendar, which gives the firing time, and makeIntent,
 * which gives a PendingIntent with request code 4, then registers it with the AlarmManager call
 * the API level supports.
 */
package co.belretor.m2m.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import co.belretor.m2m.Log.LogPost;
import co.belretor.m2m.utils.M2MTime;

import java.util.Calendar;

public class AlarmPostLog extends BroadcastReceiver {
    private static final String TAG = "AlarmPostLog";
    private static final int id = 4;
    private static final M2MTime time = new M2MTime(4, 0, 0);

    public AlarmPostLog() {
        Log.i(TAG, "AlarmPostLog: "+ id);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogPost.post(context);
    }

    private static Calendar makeCalendar(int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        // A time already past today moves to the same time tomorrow; for example, called at 05:00,
        // the alarm is set for 04:00 the next day.
        if (calendar.before(Calendar.getInstance())) {
            calendar.add(Calendar.DATE, 1);
        }
        return calendar;
    }

    private static PendingIntent makeIntent(Context context, int id){
        Intent intent = new Intent(context, AlarmPostLog.class);
        // FLAG_CANCEL_CURRENT replaces a pending broadcast with the same request code, so repeated
        // startAlarm calls leave one alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent,PendingIntent.FLAG_CANCEL_CURRENT);
        return pendingIntent;
    }

    public static void startAlarm(Context context){
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = makeCalendar(time.getHour(), time.getMinute(), time.getSecond());
        PendingIntent pendingIntent = makeIntent(context, id);

        // RTC, unlike RTC_WAKEUP, does not wake a sleeping device; delivery then waits until it
        // next wakes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            manager.setExact(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);

        } else {
            manager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);

        }
    }
}
