package co.belretor.m2m;

import co.belretor.m2m.alarm.AlarmPostLog;
import co.belretor.m2m.alarm.AlarmUpdateFirmware;
import co.belretor.m2m.ble.ConnectionManager;
import co.belretor.m2m.ble.task.ResetBleConnection;
import co.belretor.m2m.gps.AlarmGetGPS;
import co.belretor.m2m.gps.AlarmPostGPS;
import co.belretor.m2m.updatefirmware.UpdateFirmware;
import co.belretor.m2m.utils.Utils;

import com.bluetooth.le.SimulatedBox;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;

import static co.belretor.m2m.BoxSupport.BOX_140;
import static co.belretor.m2m.BoxSupport.setupEvent;
import static co.belretor.m2m.TestSupport.app;
import static co.belretor.m2m.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The box's daily alarms: the link reset (ResetTime, 05:00) and the firmware check (AlarmUpdateFirmware, 03:30). */
public class BoxMaintenanceTest extends BackgroundSupport {

    /** ResetBleConnection drops the connected link; the link service scans again ten seconds later and finds the box set up. */
    @Test
    public void dailyResetRestartsTheConnectedLink() throws Exception {
        ScheduledAlarm reset = alarm(ResetBleConnection.class, 5, 0, 0);
        BoxSupport.link();
        EventBus.getDefault().removeAllStickyEvents();
        fire(reset);
        assertFalse(ConnectionManager.getInstance().isConnected());
        waitFor(30, () -> setupEvent("Set time success") && ConnectionManager.getInstance().isConnected());
    }

    /** With no link the reset is only logged. */
    @Test
    public void resetWithoutLinkDoesNothing() throws Exception {
        fire(alarm(ResetBleConnection.class, 5, 0, 0));
        assertNull(ConnectionManager.getInstance());
        assertTrue(readLog().contains(", Reset device time"));
    }

    /** UpdateFirmware in ALARM mode: the server has a newer version, bin_url is downloaded and the linked box asked to update. */
    @Test
    public void newerFirmwareIsDownloadedAndTheBoxAsked() throws Exception {
        ScheduledAlarm check = alarm(AlarmUpdateFirmware.class, 3, 30, 0);
        BoxSupport.link();
        SimulatedBox box = SimulatedBox.find(BOX_140[0]);
        EventBus.getDefault().removeAllStickyEvents();
        fire(check);
        // the box answers the update request by asking to be flashed, and the app flashes it
        waitFor(30, () -> setupEvent("Flashing firmware ...") && box.getFirmware() == 1);
        UpdateFirmware update = UpdateFirmware.shareInstance(app());
        assertEquals(4, update.getServerVersion());
        assertEquals("http://firmware.example/firmware/solarbox_4.bin", update.getServerFirmwareUrl());
        File file = new File(update.getFirmwareLocalPath());
        assertEquals(new File(app().getFilesDir(), "solarbox_4.bin"), file);
        assertEquals(1024, file.length());
    }

    /** A box already at the server's version gets nothing: the check is only logged. */
    @Test
    public void upToDateBoxGetsNothing() throws Exception {
        UpdateFirmware.shareInstance(app()).reset();
        File file = new File(app().getFilesDir(), "solarbox_4.bin");
        file.delete();
        Utils.saveSolarBoxDeviceVersion(app(), 4);
        fire(alarm(AlarmUpdateFirmware.class, 3, 30, 0));
        waitFor(() -> readLog().contains(", No new firmware"));
        assertNull(UpdateFirmware.shareInstance(app()).getFirmwareLocalPath());
        assertFalse(file.exists());
    }

    /** A firmware that cannot be written (a folder holds its name) is logged as a failed download, not handed on. */
    @Test
    public void unwritableFirmwareIsLoggedAsAFailedDownload() throws Exception {
        assertTrue(new File(app().getFilesDir(), "solarbox_4.bin").mkdirs());
        fire(alarm(AlarmUpdateFirmware.class, 3, 30, 0));
        waitFor(() -> readLog().contains(", Could not download firmware"));
    }

    /** The daily alarms (link reset, firmware check, log upload, GPS reads and post) may go off while the phone idles. */
    @Test
    public void dailyAlarmsAreAllowedWhileIdle() {
        assertTrue(alarm(ResetBleConnection.class, 5, 0, 0).allowWhileIdle);
        assertTrue(alarm(AlarmUpdateFirmware.class, 3, 30, 0).allowWhileIdle);
        assertTrue(alarm(AlarmPostLog.class, 4, 0, 0).allowWhileIdle);
        assertTrue(alarm(AlarmPostGPS.class, 3, 0, 0).allowWhileIdle);
        for (int hour : new int[]{10, 12, 0, 2, 15, 3}) {
            assertTrue(alarm(AlarmGetGPS.class, hour, 0, 0).allowWhileIdle);
        }
    }
}
