/*
 * Schedules the GPS alarms as soon as a GPSManager is constructed. createAlarm registers six
 * one-shot broadcasts to AlarmGetGPS, pairing times and ids by index, and one broadcast to
 * AlarmPostGPS at the time in time6. makeCalendar gives each next occurrence, and makeIntent wraps
 * AlarmGetGPS with a given request code.
 */
package co.belretor.m2m.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import co.belretor.m2m.gps.AlarmGetGPS;
import co.belretor.m2m.gps.AlarmPostGPS;
import co.belretor.m2m.utils.M2MTime;

import java.util.Calendar;

public class GPSManager {

    private static final M2MTime time1 = new M2MTime(10, 0, 0);
    private static final M2MTime time2 = new M2MTime(12, 0, 0);
    private static final M2MTime time3 = new M2MTime(0, 0, 0);
    private static final M2MTime time4 = new M2MTime(2, 0, 0);
    private static final M2MTime time5 = new M2MTime(15, 0, 0);
    private static final M2MTime time6 = new M2MTime(3, 0, 0);
    private static final M2MTime[] times = {time1, time2, time3, time4, time5, time6};
    /**
     * Paired with times by index, so both arrays must keep the same order, and a shorter ids array
     * would throw ArrayIndexOutOfBoundsException in the loop. Each code differs from the others,
     * so the six PendingIntents stay separate instead of replacing each other.
     */
    private static final int[] ids = {16, 32, 64, 128, 256, 512};

    private Context context;

    public GPSManager(Context con) {
        context = con;
        createAlarm();
    }

    private Calendar makeCalendar(int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);

        // Constructed at 11:00, the 10:00, 00:00, 02:00 and 03:00 alarms move to tomorrow while
        // 12:00 and 15:00 stay today.
        if (calendar.before(Calendar.getInstance())) {
            calendar.add(Calendar.DATE, 1);
        }

        return calendar;
    }

    private PendingIntent makeIntent(int id) {
        Intent intent = new Intent(context, AlarmGetGPS.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        return pendingIntent;
    }

    private void createAlarm() {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        for (int i = 0; i < times.length; i++) {
            Calendar calendar = makeCalendar(times[i].getHour(), times[i].getMinute(), times[i].getSecond());
            int id = ids[i];
            PendingIntent pendingIntent = makeIntent(id);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                manager.setExactAndAllowWhileIdle(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                manager.setExact(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);

            } else {
                manager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);

            }
        }

        // Fires at 03:00, the same time as the last AlarmGetGPS alarm; nothing here orders the two
        // deliveries.
        Calendar calendar = makeCalendar(time6.getHour(), time6.getMinute(), time6.getSecond());
        Intent intent = new Intent(context, AlarmPostGPS.class);
        // Request code 10 with flags 0 reuses any matching existing PendingIntent rather than
        // cancelling it, and setting an alarm with an equal PendingIntent replaces the one already
        // scheduled.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 10, intent, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            manager.setExact(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);

        } else {
            manager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);

        }
    }
}
