/*
 * Checks the three lock overlays that cover the phone once setup is saved: Bluetooth off, GPS
 * location off, and three days without the box. Each lock has to show a single TYPE_PHONE overlay
 * while its condition holds and go away when the condition ends or its button is pressed. The
 * Bluetooth and location buttons also recheck and lock again if the condition is still there.
 * Helpers toggle Bluetooth with a state broadcast, restart the process with location on or off,
 * and assert that exactly one overlay holds a given view.
 */
package co.belretor.m2m;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import co.belretor.m2m.ble.FioTBluetoothManager;
import co.belretor.m2m.ble.STService;
import co.belretor.m2m.bluetooth.BluetoothLocker;
import co.belretor.m2m.database.RealmDatabase;
import co.belretor.m2m.disable_ui.DisconnectCounter;
import co.belretor.m2m.disable_ui.DisconnectTime;
import co.belretor.m2m.gps.listener.Locker;
import co.belretor.m2m.utils.PanelDisableUseAppService;
import co.belretor.m2m.utils.Utils;

import com.bluetooth.le.SimulatedBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lock overlays: Bluetooth off, location off, three days without the box. */
@RunWith(RobolectricTestRunner.class)
public class LocksTest extends Phone {
    private static final String BOX = "C0:FF:EE:00:00:01";
    /**
     * 259200 seconds.
     */
    private static final int THREE_DAYS = 86400 * 3;

    @Test
    public void bluetoothOffLocksSetUpPhoneUntilOn() throws Exception {
        Utils.saveHasSetup(app);
        bluetooth(false);
        View lock = onlyOverlay(R.id.bt_enbale_bluetooth);
        assertEquals(WindowManager.LayoutParams.TYPE_PHONE, ((WindowManager.LayoutParams) lock.getLayoutParams()).type);
        bluetooth(true);
        assertTrue(Phone.overlays().isEmpty());
        // Once Bluetooth is back on, the overlay is gone and BluetoothLocker is stopped.
        assertFalse(Phone.isRunning(BluetoothLocker.class));

        bluetooth(false);
        // The button opens the Bluetooth settings and takes the overlay down at once.
        onlyOverlay(R.id.bt_enbale_bluetooth).findViewById(R.id.bt_enbale_bluetooth).performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(Phone.overlays().isEmpty());
    }

    @Test
    public void bluetoothTurningOffThenOffLocksOnceAndOnUnlocks() throws Exception {
        Utils.saveHasSetup(app);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Both TURNING_OFF and OFF are broadcast, yet onlyOverlay below requires a single overlay.
        for (int state : new int[]{BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF}) {
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        }
        Phone.runServices();
        onlyOverlay(R.id.bt_enbale_bluetooth);
        bluetooth(true);
        assertTrue(Phone.overlays().isEmpty());
    }

    @Test
    public void locationOffLocksSetUpPhoneUntilOn() throws Exception {
        Utils.saveHasSetup(app);
        startAppWithLocation(false);
        onlyOverlay(R.id.bt_enable_location).findViewById(R.id.bt_enable_location).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        assertTrue(Phone.overlays().isEmpty());
        // the user turns location on; the button's re-check 10 s later stops the lock
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The recheck comes 10 s after the click, so up to 15 s are allowed.
        Phone.waitFor(15, () -> !Phone.isRunning(Locker.class));
        assertTrue(Phone.overlays().isEmpty());
    }

    @Test
    public void threeDaysWithoutBoxLockTheAppUntilItConnects() throws Exception {
        Utils.saveHasSetup(app);
        Utils.saveChoseSolarBox("SOLAR-70-0001", BOX, app);
        // 30 s short of three days counted so far; the box is away (all are, so that no link left
        // by an earlier test reconnects meanwhile)
        RealmDatabase.getInstance().setDisconnectCounter(new DisconnectCounter(), THREE_DAYS - 30);
        for (String box : new String[]{BOX, "C0:FF:EE:00:00:02", "C0:FF:EE:00:00:03"}) {
            Phone.outOfRange(box);
        }
        app.startService(new Intent(app, STService.class));
        Phone.waitFor(45, () -> Phone.isRunning(PanelDisableUseAppService.class));
        // The counter stops at exactly THREE_DAYS rather than going past it.
        assertEquals(THREE_DAYS, RealmDatabase.getInstance().getDisconnectCounter().get(0).realmGet$counter());
        View panel = onlyOverlay(R.id.tv_lock_app);
        assertEquals(WindowManager.LayoutParams.TYPE_PHONE, ((WindowManager.LayoutParams) panel.getLayoutParams()).type);

        // Once the box is back in range and connects, the panel goes and its service stops.
        SimulatedBox.find(BOX).setInRange(true);
        Phone.waitFor(15, () -> Phone.overlays().isEmpty());
        assertFalse(Phone.isRunning(PanelDisableUseAppService.class));
    }

    /** Clearing the disconnect times leaves the three-day counter alone. */
    @Test
    public void clearingDisconnectTimesKeepsTheCounter() {
        DisconnectTime time = new DisconnectTime();
        time.time = "2024-05-01 10:00:00";
        RealmDatabase.getInstance().addTime(time);
        RealmDatabase.getInstance().setDisconnectCounter(new DisconnectCounter(), 120);
        RealmDatabase.getInstance().clearDisconnectTimeData();
        assertEquals(0, RealmDatabase.getInstance().getDisconnectTime().size());
        assertEquals(120, RealmDatabase.getInstance().getDisconnectCounter().get(0).realmGet$counter());
    }

    @Test
    public void nothingLocksBeforeSetup() throws Exception {
        // Setup is never saved here, so neither Bluetooth off nor location off may lock.
        bluetooth(false);
        startAppWithLocation(false);
        assertTrue(Phone.overlays().isEmpty());
    }

    @Test
    public void lockButtonsRecheckAndLockAgainWhileStillOff() throws Exception {
        Utils.saveHasSetup(app);
        bluetooth(false);
        startAppWithLocation(false);
        // The Bluetooth overlay comes first (index 0) and the location overlay second, in the
        // order the test turned them off.
        assertEquals(2, Phone.overlays().size());
        Phone.overlays().get(1).findViewById(R.id.bt_enable_location).performClick();
        Phone.overlays().get(0).findViewById(R.id.bt_enbale_bluetooth).performClick();
        assertTrue(Phone.overlays().isEmpty());
        // Both conditions still hold, so each button's recheck puts its overlay back within 15 s.
        Phone.waitFor(15, () -> Phone.overlays().size() == 2);
    }

    @Test
    public void lockBroadcastOnlyWithoutOldStackLink() throws Exception {
        Utils.saveHasSetup(app);
        RealmDatabase.getInstance().setDisconnectCounter(new DisconnectCounter(), THREE_DAYS);
        // no old-stack manager: LockManager.lock broadcasts (no NullPointerException); Bluetooth
        // is off meanwhile, so the new stack does not scan and only the old stack links below
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        app.startService(new Intent(app, STService.class));
        Phone.runServices();
        // With the counter already at three days, the service start sends exactly one lock
        // broadcast.
        assertEquals(1, lockBroadcasts());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        FioTBluetoothManager old = FioTBluetoothManager.createInstance(app);
        old.connect("C0:FF:EE:00:00:02", "SOLAR-140-0002");
        // connecting unlocks and clears the count: three days stored again, the service starts anew
        Phone.waitFor(5, () -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "ACTION_ENABLE_USE_APP".equals(i.getAction())));
        Phone.runServices();
        // The counter is set back to three days and the service restarted; with the old-stack
        // manager present, no second lock broadcast may be sent.
        RealmDatabase.getInstance().setDisconnectCounter(new DisconnectCounter(), THREE_DAYS);
        app.stopService(new Intent(app, STService.class));
        Phone.runServices();
        app.startService(new Intent(app, STService.class));
        Phone.runServices();
        assertEquals(1, lockBroadcasts());
        // That second start writes "no lock phone" to the log file in external storage.
        String log = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "solarbox_log.csv").toPath()), "UTF-8");
        assertTrue(log.contains("no lock phone"));
    }

    private long lockBroadcasts() {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> "ACTION_DISABLE_USE_APP".equals(i.getAction())).count();
    }

    /**
     * The shadow adapter's state is set first and then broadcast, so receivers that query the
     * adapter see the same state.
     */
    private void bluetooth(boolean on) throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        Phone.runServices();
    }

    /** The process starts (MyApplication.onCreate) with location on or off. */
    private void startAppWithLocation(boolean on) throws Exception {
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        // onCreate is called again on the same application object to act as a process start.
        app.onCreate();
        Phone.runServices();
    }

    /**
     * Fails unless exactly one overlay is shown and it contains the given view; otherwise returns
     * that overlay.
     */
    private static View onlyOverlay(int viewId) {
        assertEquals(1, Phone.overlays().size());
        View view = Phone.overlays().get(0);
        assertTrue(view.findViewById(viewId) != null);
        return view;
    }
}
