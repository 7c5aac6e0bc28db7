/*
 * Checks that the background jobs keep unsent work when the phone has no network and when the
 * servers are down. Each test stores a record and a log line, fires the alarms at their set times,
 * and then checks that the record's postStatus is 0, the log still holds the marker and nothing
 * reached the server. The second test also checks a GPS reading, the firmware check and the
 * log-upload failure broadcast, and restarts the server in finally for later tests.
 */
package co.belretor.m2m;

import android.os.Looper;

import co.belretor.m2m.Log.LogPost;
import co.belretor.m2m.alarm.AlarmPostData;
import co.belretor.m2m.alarm.AlarmPostLog;
import co.belretor.m2m.alarm.AlarmUpdateFirmware;
import co.belretor.m2m.data.SolarBoxData;
import co.belretor.m2m.database.RealmDatabase;
import co.belretor.m2m.gps.AlarmPostGPS;
import co.belretor.m2m.gps.GPSData;
import co.belretor.m2m.postdata.PostDataToServerService;

import org.junit.Test;
import org.robolectric.Robolectric;

import static co.belretor.m2m.DataUploadTest.at;
import static co.belretor.m2m.DataUploadTest.posted;
import static co.belretor.m2m.DataUploadTest.store;
import static co.belretor.m2m.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Offline the background jobs lose nothing: what was not sent waits for the next run. */
public class OfflineTest extends BackgroundSupport {

    /** No network on the phone: the data alarm and service and the log alarm send nothing. */
    @Test
    public void phoneOfflineSendsNothing() throws Exception {
        SolarBoxData record = store(DEVICE_ID, at(2024, 6, 1, 8)).get(0);
        LogPost.saveData(app(), "offline marker");
        // null sets no active network on the phone.
        BackgroundSupport.network(null);
        fire(alarm(AlarmPostData.class, 3, 15, 0));
        fire(alarm(AlarmPostLog.class, 4, 0, 0));
        Robolectric.buildService(PostDataToServerService.class).create().startCommand(0, 1);
        // Nothing can be waited for when the result is that nothing happens, so the test sleeps a
        // second and then runs the main looper's queued tasks.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, record.postStatus);
        assertNull(posted("2024-06-01"));
        assertTrue(readLog().contains("offline marker"));
        // No entry under "logs" means the log was not uploaded.
        assertNull(find("logs", "text", "offline marker"));
    }

    /** The servers down: records go back to unsent, GPS readings are kept marked 0, the log stays, the firmware check is only logged. */
    @Test
    public void serverDownKeepsEverythingForLater() throws Exception {
        SolarBoxData record = store(DEVICE_ID, at(2024, 7, 1, 8)).get(0);
        // Its status is checked below: 0 means the failed upload left the reading unsent.
        GPSData reading = RealmDatabase.getInstance().createGPSData("1710007200", -6.8, 39.3, "gps");
        LogPost.saveData(app(), "server down marker");
        TestSupport.stopServer();
        try {
            fire(alarm(AlarmPostData.class, 3, 15, 0));
            fire(alarm(AlarmPostGPS.class, 3, 0, 0));
            fire(alarm(AlarmPostLog.class, 4, 0, 0));
            fire(alarm(AlarmUpdateFirmware.class, 3, 30, 0));
            // Waits up to 30 seconds, since every job must reach its failure before all conditions
            // hold together.
            TestSupport.waitFor(30, () -> readLog().contains(", Send post network error") && record.postStatus == 0
                    && reading.status == 0 && readLog().contains(", Could not check firmware version  network error")
                    && shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> LogPost.ACTION_POST_LOG_FAIL.equals(i.getAction())));
            // The reading is kept, not deleted, after the failed upload.
            assertEquals(1, RealmDatabase.getInstance().getGPS().size());
            assertTrue(readLog().contains("server down marker"));
        } finally {
            // Restarts the server even if the wait times out.
            TestSupport.startServer();
        }
    }
}
