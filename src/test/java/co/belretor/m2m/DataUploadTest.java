/*
 * Checks that stored usage records reach the data server grouped by day, both through the
 * AlarmPostData receiver and through PostDataToServerService, which Main starts only once setup is
 * saved. Each test stores SolarBoxData rows with store(), triggers an upload, then polls the rows'
 * postStatus (0 not sent, 1 pending, 2 sent) through statuses(), and reads what the server kept
 * for a date with posted(). The service tests also use reflection to read its private executor and
 * scheduled future, to check the hourly schedule and its shutdown.
 */
package co.belretor.m2m;

import android.content.Intent;

import co.belretor.m2m.activity.mainscreen.Main;
import co.belretor.m2m.alarm.AlarmPostData;
import co.belretor.m2m.data.SolarBoxData;
import co.belretor.m2m.database.RealmDatabase;
import co.belretor.m2m.postdata.PostDataToServerService;
import co.belretor.m2m.utils.Utils;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static co.belretor.m2m.TestSupport.app;
import static co.belretor.m2m.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The stored usage records go to the data server by day: the daily alarm and the hourly service. */
public class DataUploadTest extends BackgroundSupport {

    @Test
    public void dailyAlarmPostsRecordsByDay() throws Exception {
        // Two records fall on March 1 and one on March 2, so the upload has to make two separate
        // day posts.
        List<SolarBoxData> records = store(DEVICE_ID, at(2024, 3, 1, 8), at(2024, 3, 1, 10), at(2024, 3, 2, 9));
        fire(alarm(AlarmPostData.class, 3, 15, 0));
        // The upload runs off the test thread, so the test polls until all three rows read 2
        // (sent).
        waitFor(() -> statuses(records).equals(Arrays.asList(2L, 2L, 2L)));
        JsonObject first = posted("2024-03-01");
        assertEquals(2, first.getAsJsonArray("data").size());
        // Within a day the records keep their order: item 1 is the 10:00 record, and its start is
        // compared as a string of epoch seconds.
        assertEquals("" + at(2024, 3, 1, 10), first.getAsJsonArray("data").get(1).getAsJsonObject().get("time_start").getAsString());
        assertEquals(1, posted("2024-03-02").getAsJsonArray("data").size());
    }

    @Test
    public void setUpMainStartsHourlyServiceThatPosts() throws Exception {
        // Setup is cleared first so the first Main shows that nothing starts the upload service
        // before setup.
        Utils.clearSetup(app());
        Robolectric.buildActivity(Main.class).setup();
        // started() consumes the queue of started services, so the check after the second Main
        // sees only what that start added.
        assertNull("not set up: no upload service", started(PostDataToServerService.class));
        Utils.saveHasSetup(app());
        List<SolarBoxData> records = store(DEVICE_ID, at(2024, 4, 1, 8));
        Robolectric.buildActivity(Main.class).setup();
        // The service is built from the very intent Main started, then given onCreate and
        // onStartCommand with start id 1.
        PostDataToServerService service = Robolectric.buildService(PostDataToServerService.class,
                started(PostDataToServerService.class)).create().startCommand(0, 1).get();
        waitFor(() -> statuses(records).equals(Arrays.asList(2L)));
        assertNotNull(posted("2024-04-01"));
        // The field holds the next scheduled run; a delay of 59 or 60 whole minutes means it
        // repeats hourly, with 59 allowed because getDelay truncates once some time has passed.
        ScheduledFuture<?> next = ReflectionHelpers.getField(service, "trackingConfiguredSchedule");
        assertTrue(next.getDelay(TimeUnit.MINUTES) >= 59 && next.getDelay(TimeUnit.MINUTES) <= 60);
    }

    /** A second start replaces the hourly schedule and destroy ends it: no earlier pool is left posting. */
    @Test
    public void restartAndDestroyEndTheHourlySchedule() {
        // The field "service" is read after each start, so the first and second executors can be
        // compared.
        ServiceController<PostDataToServerService> controller = Robolectric.buildService(PostDataToServerService.class).create().startCommand(0, 1);
        ScheduledExecutorService first = ReflectionHelpers.getField(controller.get(), "service");
        ScheduledExecutorService second = ReflectionHelpers.getField(controller.startCommand(0, 2).get(), "service");
        assertTrue(first.isShutdown() && !second.isShutdown());
        // Destroying the service must shut down the executor that the second start left running.
        controller.destroy();
        assertTrue(second.isShutdown());
    }

    /** A day the server refuses goes back to 0 and is posted again next time; pending (1) and sent (2) records are left alone. */
    @Test
    public void statusFollowsTheServersAnswer() throws Exception {
        // 999 is not the box's device id, so the server refuses that day.
        List<SolarBoxData> refused = store(999, at(2024, 5, 1, 8));
        List<SolarBoxData> accepted = store(DEVICE_ID, at(2024, 5, 2, 8));
        List<SolarBoxData> pendingAndSent = store(DEVICE_ID, at(2024, 5, 3, 8), at(2024, 5, 4, 8));
        // These rows are marked pending and sent by hand, so the upload has to skip both.
        pendingAndSent.get(0).postStatus = 1;
        pendingAndSent.get(1).postStatus = 2;
        fire(alarm(AlarmPostData.class, 3, 15, 0));
        waitFor(() -> statuses(accepted).equals(Arrays.asList(2L)));
        assertEquals(Arrays.asList(0L), statuses(refused));
        assertNull(posted("2024-05-01"));
        assertNull(posted("2024-05-03"));
        assertNull(posted("2024-05-04"));
        assertEquals(Arrays.asList(1L, 2L), statuses(pendingAndSent));

        // With the right id the receiver is called by an explicit broadcast instead of its alarm,
        // and the day that came back to 0 is posted.
        refused.get(0).deviceId = DEVICE_ID;
        app().sendBroadcast(new Intent(app(), AlarmPostData.class));
        waitFor(() -> statuses(refused).equals(Arrays.asList(2L)));
        assertNotNull(posted("2024-05-01"));
    }

    /** Epoch seconds of a local date and hour. */
    static long at(int year, int month, int day, int hour) {
        // clear() zeroes minutes, seconds and milliseconds. The date is read in the default time
        // zone, and month - 1 is needed because Calendar months count from 0: at(2024, 3, 1, 8) is
        // 1 March 2024 08:00 local, returned in seconds.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, 0);
        return c.getTimeInMillis() / 1000;
    }

    /** Usage records as the link service stores them: ten minutes of port 2 each. */
    static List<SolarBoxData> store(long deviceId, long... starts) {
        List<SolarBoxData> list = new ArrayList<>();
        for (long start : starts) {
            SolarBoxData data = new SolarBoxData();
            data.deviceId = deviceId;
            data.startTime = start;
            // Each record lasts 600 s, ten minutes.
            data.stopTime = start + 600;
            data.port = 2;
            RealmDatabase.getInstance().addSolarboxData(data);
            list.add(data);
        }
        return list;
    }

    static List<Long> statuses(List<SolarBoxData> records) {
        return records.stream().map(data -> data.postStatus).collect(Collectors.toList());
    }

    /** What the data server holds for the box's day, or null. */
    static JsonObject posted(String date) throws Exception {
        // A day entry stored for another device counts as not posted, so null is returned for it
        // as well.
        JsonObject day = BackgroundSupport.find("data", "date", date);
        return day != null && day.get("device_id").getAsString().equals("" + DEVICE_ID) ? day : null;
    }

    /**
     * The queue is drained until a matching intent turns up; any other intents read on the way are
     * dropped from it.
     */
    private static Intent started(Class<?> service) {
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(service.getName())) {
                return i;
            }
        }
        return null;
    }
}
