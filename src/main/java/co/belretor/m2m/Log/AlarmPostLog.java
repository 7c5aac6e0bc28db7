package co.belretor.m2m.Log;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import co.belretor.m2m.utils.M2MTime;

import java.util.Calendar;

/**
 * Lớp cài thời gian để post file log về cloud.
 */
public class AlarmPostLog extends BroadcastReceiver {
    private static final String TAG = "AlarmPostLog";
    private static final M2MTime time = new M2MTime(4, 0, 0);
    private static final int id = 301;

    @Override
    public void onReceive(Context context, Intent intent) {
        LogPost.post(context);
    }

    /**
     * Returns today at the given time, or the same time tomorrow if that moment has passed. For
     * example, called at 05:10 with 4:00:00 it gives 04:00:00 tomorrow. Milliseconds are kept from
     * the current instant.
     */
    private static Calendar makeCalendar(int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        if (calendar.before(Calendar.getInstance())) {
            // Add them vao ngay mai
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return calendar;
    }

    private static PendingIntent makeIntent(Context context, int id) {
        Intent intent = new Intent(context, AlarmPostLog.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, 0);
        return pendingIntent;
    }

    /**
     * Cài thời gian
     *
     * @param context context của Activity hoặc Service ...
     */
    public static void startAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = makeCalendar(time.getHour(), time.getMinute(), time.getSecond());
        PendingIntent intent = makeIntent(context, id);
        // This is a one-shot RTC alarm, so it does not wake a sleeping device. Calling again with
        // the same request code and intent replaces the earlier alarm.
        alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), intent);
    }

}
