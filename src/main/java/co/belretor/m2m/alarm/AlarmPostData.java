/*
 * Schedules a single broadcast to this receiver at the next 03:15; on delivery PostManager posts
 * data to the server. startAlarm works out the firing time, wraps this class in a PendingIntent
 * with request code 2 and registers it with the AlarmManager call the API level supports.
 */
package co.belretor.m2m.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import co.belretor.m2m.data.PostManager;
import co.belretor.m2m.utils.M2MTime;

import java.util.Calendar;

public class AlarmPostData extends BroadcastReceiver {
    private static final String TAG = "AlarmPostData";
    /**
     * Request code for the PendingIntent; it differs from the codes the other alarms use, so this
     * alarm does not replace theirs.
     */
    private static final int id = 2;
    private static final M2MTime time = new M2MTime(3, 15, 0);

    public AlarmPostData() {
        Log.i(TAG, "AlarmPostData: "+id);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive: alarm");
        PostManager manager = new PostManager();
        manager.postDataToServer(context);
    }

    public static void startAlarm(Context context){
        Calendar calendarPostData = Calendar.getInstance();
        calendarPostData.set(Calendar.HOUR_OF_DAY, time.getHour());
        calendarPostData.set(Calendar.MINUTE, time.getMinute());
        calendarPostData.set(Calendar.SECOND, time.getSecond());

        // Rolls a past time to tomorrow: called at 10:00, today's 03:15 has passed, so the alarm
        // is set for 03:15 the next day. Milliseconds are not cleared and carry over from the
        // current time.
        if (calendarPostData.before(Calendar.getInstance())) {
            calendarPostData.add(Calendar.DATE, 1);
        }

        Intent intentPostData = new Intent(context, AlarmPostData.class);
        // FLAG_CANCEL_CURRENT cancels a pending broadcast with the same request code and intent,
        // so calling startAlarm again replaces the earlier alarm.
        PendingIntent pendingIntentPostData = PendingIntent.getBroadcast(context, id, intentPostData, PendingIntent.FLAG_CANCEL_CURRENT);

        // setExactAndAllowWhileIdle from M, setExact from KitKat where set may be deferred, plain
        // set before that; RTC does not wake a sleeping device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC, calendarPostData.getTimeInMillis(), pendingIntentPostData);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.setExact(AlarmManager.RTC, calendarPostData.getTimeInMillis(), pendingIntentPostData);
        } else {
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC, calendarPostData.getTimeInMillis(), pendingIntentPostData);
        }

    }



}
