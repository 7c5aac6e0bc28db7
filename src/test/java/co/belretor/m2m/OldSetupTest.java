/*
 * Tests the older SetupDeviceActivity against the simulated box at BOX; Phone resets the BLE
 * singletons between tests and runs the services the app starts. A valid customer and serial lead
 * to a token table and the time written to the box, the ids being stored and, after the dialog is
 * dismissed, TokenActivity opening. A refused serial and an unreachable server each show their
 * message and leave the phone not set up. The firmware update check of both BLE managers must save
 * the downloaded file in the app's files folder.
 */
package co.belretor.m2m;

import android.content.Intent;
import android.widget.EditText;

import co.belretor.m2m.activity.SetupDeviceActivity;
import co.belretor.m2m.activity.TokenActivity;
import co.belretor.m2m.ble.FioTBluetoothManager;
import co.belretor.m2m.ble.FioTTestBluetoothManager;
import co.belretor.m2m.utils.Utils;

import com.bluetooth.le.SimulatedBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older setup screen (activity.SetupDeviceActivity) on the old BLE stack (FioTBluetoothManager). */
@RunWith(RobolectricTestRunner.class)
public class OldSetupTest extends Phone {
    /**
     * Passed as the ADDRESS extra, and used to look the simulated box up after setup.
     */
    private static final String BOX = "C0:FF:EE:00:00:01";

    @Test
    public void setupGetsTablesSetsUpBoxAndOpensTokens() throws Exception {
        SetupDeviceActivity setup = submit("10001", "SB70000001");
        // token table (about 40 s at the old stack's pace), then time, then its 10 s wait
        Phone.waitFor(110, () -> "Setup success".equals(Phone.latestMessage()));
        SimulatedBox box = SimulatedBox.find(BOX);
        assertTrue(box.hasTokenTable());
        assertTrue(box.isTimeSet());
        assertTrue(Utils.hasSetup(app));
        // The device id is stored as a decimal string.
        assertEquals("16909060", Utils.getDeviceId(app));
        assertEquals("SB70000001", Utils.getSerialNumber(app));
        assertEquals("10001", Utils.getCustomerId(app));

        // TokenActivity is expected only after the dialog is dismissed and the services have run.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        Phone.runServices();
        assertEquals(TokenActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
        assertTrue(setup.isFinishing());
    }

    @Test
    public void refusedSerialAndNetworkErrorAreShown() throws Exception {
        // The server refuses this serial number.
        submit("10001", "SB00000000");
        Phone.waitFor(10, () -> "Serial number or Customer ID is invalid".equals(Phone.latestMessage()));
        // the server setting points at a host that does not answer
        Utils.saveServer(app, "https://nowhere.example");
        submit("10001", "SB70000001");
        Phone.waitFor(10, () -> "Network error. Please try again".equals(Phone.latestMessage()));
        // Neither failure may store the set-up flag.
        assertFalse(Utils.hasSetup(app));
    }

    @Test
    public void updateCheckKeepsTheDownloadedFirmwareInTheAppsOwnFolder() throws Exception {
        // a box on version 0: the server offers version 4
        String kept = new File(app.getFilesDir(), "solarbox_4.bin").getPath();
        FioTBluetoothManager link = FioTBluetoothManager.createInstance(app);
        // Runs on its own thread so that this thread can poll versionServer.
        new Thread(link::updateFirmware).start();
        Phone.waitFor(10, () -> link.versionServer == 4);
        assertEquals(kept, link.path_firmware);
        // The downloaded file must be 1024 bytes.
        assertEquals(1024, new File(kept).length());
        // Deleting it makes the second manager's check write its own file, so the length check
        // below cannot pass on the first download.
        assertTrue(new File(kept).delete());
        FioTTestBluetoothManager test = FioTTestBluetoothManager.createInstance(app);
        new Thread(test::updateFirmware).start();
        Phone.waitFor(10, () -> test.versionServer == 4);
        assertEquals(kept, test.path_firmware);
        assertEquals(1024, new File(kept).length());
    }

    /**
     * Fills both fields and presses setup; returns the screen so that the caller can check what it
     * started.
     */
    private SetupDeviceActivity submit(String customerId, String serial) {
        Intent start = new Intent(app, SetupDeviceActivity.class).putExtra("ADDRESS", BOX).putExtra("NAME", "SOLAR-70-0001");
        SetupDeviceActivity setup = Robolectric.buildActivity(SetupDeviceActivity.class, start).setup().get();
        ((EditText) setup.findViewById(R.id.edCustomerId)).setText(customerId);
        ((EditText) setup.findViewById(R.id.edSerialNumber)).setText(serial);
        setup.findViewById(R.id.btn_setup).performClick();
        return setup;
    }

}
