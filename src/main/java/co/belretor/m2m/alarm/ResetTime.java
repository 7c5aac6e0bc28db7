/*
 * Schedules one broadcast to ResetBleConnection at the next 05:00, as soon as a ResetTime is
 * constructed. createAlarm takes the time, request code and receiver class, builds the firing time
 * with makeCalendar and the PendingIntent with makeIntent, then registers it with the AlarmManager
 * call the API level supports.
 */
package co.belretor.m2m.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import co.belretor.m2m.ble.task.ResetBleConnection;
import co.belretor.m2m.utils.M2MTime;

import java.util.Calendar;

public class ResetTime {
    private static final String TAG = "ResetTime";

    private static final M2MTime resetBleConnectionTime = new M2MTime(5, 0, 0);

    private Context context;

    public ResetTime(Context con) {
        context = con;
        // Request code 1024 differs from the codes of the other alarms, so this alarm does not
        // replace them.
        createAlarm(resetBleConnectionTime, 1024, ResetBleConnection.class);
    }

    private Calendar makeCalendar(int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);

        // Constructed at 06:00, today's 05:00 has passed, so the alarm moves to 05:00 tomorrow.
        if (calendar.before(Calendar.getInstance())) {
            calendar.add(Calendar.DATE, 1);
        }

        return calendar;
    }

    private PendingIntent makeIntent(int id, Class<?> clazz) {
        Intent intent = new Intent(context, clazz);
        // The target class must be a BroadcastReceiver, since the intent is sent with
        // getBroadcast.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        return pendingIntent;
    }

    private void createAlarm(M2MTime time, int id, Class<?> clazz) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Calendar calendar = makeCalendar(time.getHour(), time.getMinute(), time.getSecond());
        PendingIntent pendingIntent = makeIntent(id, clazz);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            manager.setExact(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);

        } else {
            manager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);

        }
    }
}
