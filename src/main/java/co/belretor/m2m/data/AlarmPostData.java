/*
 * Schedules a one-shot alarm for the next 03:15:00 local time. When it fires, a new PostManager
 * uploads every unsent record in the database.
 */
package co.belretor.m2m.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import co.belretor.m2m.utils.M2MTime;

import java.util.Calendar;

public class AlarmPostData extends BroadcastReceiver {
	private static final String TAG = "AlarmPostData";
	private static final M2MTime time = new M2MTime(3, 15, 0);
	/**
	 * Request code of the PendingIntent; the same code and intent give the same PendingIntent, so
	 * calling startAlarm again replaces the pending alarm rather than adding one.
	 */
	private static final int id = 101;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceive: alarm");
		// Each alarm gets a fresh PostManager, so its single-record queue starts empty and the
		// bulk pass is not skipped.
		PostManager postManager = new PostManager();
		postManager.postDataToServer(context);
	}

	public static void startAlarm(Context context) {
		Calendar calendarPostData = Calendar.getInstance();
		calendarPostData.set(Calendar.HOUR_OF_DAY, time.getHour());
		calendarPostData.set(Calendar.MINUTE, time.getMinute());
		calendarPostData.set(Calendar.SECOND, time.getSecond());

		// If the time has already passed today, schedule for the next day
		if (calendarPostData.before(Calendar.getInstance())) {
			// At 10:00 today's 03:15 has passed, so the alarm moves to 03:15 tomorrow; at 01:00 it
			// stays today.
			calendarPostData.add(Calendar.DATE, 1);
		}

		Intent intentPostData = new Intent(context, AlarmPostData.class);
		PendingIntent pendingIntentPostData = PendingIntent.getBroadcast(context, id,
				intentPostData, 0);

		// Set alarm event
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC does not wake the device; an alarm due while it sleeps is delivered when it next
		// wakes.
		alarmManager.set(AlarmManager.RTC, calendarPostData.getTimeInMillis(), pendingIntentPostData);
	}
}
