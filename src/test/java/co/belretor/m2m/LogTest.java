package co.belretor.m2m;

import android.os.Environment;

import co.belretor.m2m.Log.LogPost;
import co.belretor.m2m.alarm.AlarmPostLog;
import co.belretor.m2m.data.SolarBoxData;
import co.belretor.m2m.database.RealmDatabase;
import co.belretor.m2m.utils.ExceptionHandler;

import com.google.gson.JsonObject;

import org.junit.Test;

import java.io.File;
import java.util.regex.Pattern;

import static co.belretor.m2m.BoxSupport.BOX_140;
import static co.belretor.m2m.TestSupport.app;
import static co.belretor.m2m.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The log file solarbox_log.csv: written by LogPost.saveData and the crash handler, uploaded with the database. */
public class LogTest extends BackgroundSupport {

    /** saveData appends "time, message" lines; the 04:00 alarm uploads the log and the database, and the log goes once taken. */
    @Test
    public void alarmUploadsLogAndDatabase() throws Exception {
        LogPost.saveData(app(), "alarm marker, 1");
        assertTrue(Pattern.compile("\r\n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d, alarm marker  1").matcher(readLog()).find());
        SolarBoxData record = new SolarBoxData();
        record.startTime = 1712345678;
        RealmDatabase.getInstance().addSolarboxData(record);
        // the database copy for the upload stays in the app's own files folder
        RealmDatabase.getInstance().copyDatabaseFileToLogFolder(app());
        File copy = new File(app().getFilesDir(), "log/default.realm");
        assertTrue(copy.exists() && !new File(Environment.getExternalStorageDirectory(), "default.realm").exists());

        fire(alarm(AlarmPostLog.class, 4, 0, 0));
        waitFor(() -> find("logs", "text", "alarm marker  1") != null && find("logs", "text", "1712345678") != null);
        JsonObject log = find("logs", "text", "alarm marker  1");
        assertEquals("solarbox_log.csv", log.get("file_name").getAsString());
        assertTrue(log.get("text").getAsString().startsWith("Time, Message\r\n"));
        assertTrue(log.get("text").getAsString().contains(", Android app version: 3.0.3"));
        assertEquals(BOX_140[2], log.get("serial_number").getAsString());
        assertEquals("10001", log.get("customer_id").getAsString());
        assertEquals("" + BackgroundSupport.DEVICE_ID, log.get("device_id").getAsString());
        assertEquals("default.realm", find("logs", "text", "1712345678").get("file_name").getAsString());
        waitFor(() -> !readLog().contains("alarm marker") && !copy.exists());
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> LogPost.ACTION_POST_LOG_SUCCESS.equals(i.getAction())));
    }

    /** MyApplication's crash handler writes an uncaught exception to the log, then hands it to the handler that was there before. */
    @Test
    public void uncaughtExceptionIsLoggedAndHandedOn() throws Exception {
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler);
        CRASHES.clear();
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("box exploded");
        });
        thread.start();
        thread.join();
        assertTrue(readLog().contains(", Crash: java.lang.IllegalStateException: box exploded"));
        assertTrue(readLog().contains("at co.belretor.m2m.LogTest"));
        assertTrue(CRASHES.stream().anyMatch(e -> "box exploded".equals(e.getMessage())));
    }
}
