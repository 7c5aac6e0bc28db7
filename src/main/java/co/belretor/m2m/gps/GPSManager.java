package co.belretor.m2m.gps;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import co.belretor.m2m.utils.M2MTime;

import java.util.Calendar;

/**
 * Manage alarms to get GPS and post GPS to server
 */

public class GPSManager {

    private static final M2MTime time1 = new M2MTime(10, 00, 00);
    private static final M2MTime time2 = new M2MTime(12, 00, 00);
    private static final M2MTime time3 = new M2MTime(0, 00, 00);
    private static final M2MTime time4 = new M2MTime(2, 00, 00);
    private static final M2MTime time5 = new M2MTime(3, 00, 00);
    /**
     * time5 is left out of this array on purpose: it drives the single post alarm, while each
     * entry here becomes a get alarm whose array index (0..3) is its request code.
     */
    private static final M2MTime times[] = {time1, time2, time3, time4};

    private Context context;

    /**
     * Alarms are scheduled as soon as an instance exists; building another one replaces the same
     * four plus one alarms rather than adding more.
     */
    public GPSManager(Context context) {
        this.context = context;
        createAlarm();
    }

    private Calendar makeCalendar(int hour, int minute, int second) {
        //next occurrence of the given time of day
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        // If the time has already passed today, it rolls to tomorrow. For example, at 11:00 the
        // 10:00 alarm moves to tomorrow, but 12:00 stays today.
        if (calendar.before(Calendar.getInstance())) {
            calendar.add(Calendar.DATE, 1);
        }
        return calendar;
    }

    private PendingIntent makeIntent(int id) {
        Intent intent = new Intent(context, AlarmGetGPS.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, 0);
        return pendingIntent;
    }

    private void createAlarm() {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        for (int i = 0; i < times.length; i++) {
            Calendar calendar = makeCalendar(times[i].getHour(), times[i].getMinute(), times[i].getSecond());
            // A distinct request code per index keeps the four PendingIntents apart; a shared code
            // would make each set() overwrite the previous alarm.
            PendingIntent pendingIntent = makeIntent(i);
            // RTC fires on wall-clock time without waking the device, and set() is one-shot, so
            // each alarm fires once per scheduling.
            manager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
        }

        Calendar calendar = makeCalendar(time5.getHour(), time5.getMinute(), time5.getSecond());
        Intent intent = new Intent(context, AlarmPostGPS.class);
        // Code 10 stays outside the 0..3 range used by the get alarms.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 10, intent, 0);
        manager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
    }
}
