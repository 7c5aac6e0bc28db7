package co.belretor.m2m;

import android.app.AlarmManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import co.belretor.m2m.application.MyApplication;
import co.belretor.m2m.ble.ClockService;
import co.belretor.m2m.database.RealmDatabase;
import co.belretor.m2m.updatefirmware.UpdateFirmware;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static co.belretor.m2m.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the background-job tests: the app as a new process starts it, on a phone set up with
 * BoxSupport.BOX_140; and their shared steps: the app's alarms, the network, the server's records.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BackgroundSupport.App.class)
public abstract class BackgroundSupport {
    /** The device id of BoxSupport.BOX_140. */
    static final long DEVICE_ID = 84281096;
    /** Exceptions the app's crash handler handed on: the handler that was there before the app started. */
    static final List<Throwable> CRASHES = new CopyOnWriteArrayList<>();

    /**
     * MyApplication as a new process starts it: the singletons its start-up uses are dropped first
     * (earlier tests of this JVM left them holding their finished apps).
     */
    public static class App extends MyApplication {
        @Override
        public void onCreate() {
            for (Class<?> c : new Class<?>[]{ClockService.class, UpdateFirmware.class, RealmDatabase.class}) {
                ReflectionHelpers.setStaticField(c, "instance", null);
            }
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> CRASHES.add(e));
            super.onCreate();
        }
    }

    @Before
    public void setUpPhone() throws Exception {
        BoxSupport.freshPhone();
        BoxSupport.setUpPhone(BoxSupport.BOX_140);
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** The app's wall-clock alarm for the receiver at h:m:s, checked as the next such moment. */
    static ScheduledAlarm alarm(Class<?> receiver, int h, int m, int s) {
        long now = System.currentTimeMillis();
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())
                    && at.get(Calendar.HOUR_OF_DAY) == h && at.get(Calendar.MINUTE) == m && at.get(Calendar.SECOND) == s) {
                assertEquals(AlarmManager.RTC, alarm.type);
                assertTrue(alarm.triggerAtTime > now - 60000 && alarm.triggerAtTime <= now + 86400000);
                return alarm;
            }
        }
        throw new AssertionError("no alarm for " + receiver.getSimpleName() + " at " + h + ":" + m + ":" + s);
    }

    /** The alarm goes off: its receiver runs. */
    static void fire(ScheduledAlarm alarm) {
        alarms().fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets the phone's network (null: offline); returns the one it had. */
    static NetworkInfo network(NetworkInfo network) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo had = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(network);
        return had;
    }

    /** The first of the server's records of that kind (data, gps, logs) whose field holds the text, or null. */
    static JsonObject find(String kind, String field, String text) throws Exception {
        for (JsonElement record : TestSupport.state().getAsJsonArray(kind)) {
            JsonElement value = record.getAsJsonObject().get(field);
            if (value != null && !value.isJsonNull() && value.toString().contains(text)) {
                return record.getAsJsonObject();
            }
        }
        return null;
    }

    static String readLog() throws Exception {
        File log = new File(Environment.getExternalStorageDirectory(), "solarbox_log.csv");
        return log.exists() ? new String(Files.readAllBytes(log.toPath()), "UTF-8") : "";
    }
}
