/*
 * Drives, under Robolectric, the first-run path against the simulated box at TEST_BOX, and the
 * scan screen's gating on Bluetooth and permissions. The first test walks the introduction, the
 * scan list, the firmware test screen's loop-back and the loss of the box, each screen built from
 * the intent its predecessor started. The second test feeds the enable-Bluetooth result and the
 * permission answers back by hand, checking the Scan/Stop button after each step.
 * echoThreadWaiting checks the JVM's live threads, and rowNamed finds a list row by its title.
 */
package co.belretor.m2m;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import co.belretor.m2m.activity.IntroductionActivity;
import co.belretor.m2m.activity.ScanDeviceActivity;
import co.belretor.m2m.activity.TestFirmwareActivity;
import co.belretor.m2m.ble.FioTTestBluetoothManager;

import com.bluetooth.le.SimulatedBox;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older first-run path: introduction, scan, and the firmware test's loop-back with a box. */
@RunWith(RobolectricTestRunner.class)
public class ScanAndTestFirmwareTest extends Phone {
    /**
     * Address of the simulated box; it must come back as the ADDRESS extra of the intent the scan
     * screen starts, and it is the key for SimulatedBox.find.
     */
    private static final String TEST_BOX = "C0:FF:EE:00:00:03";
    /**
     * Granted up front in the first test; in the second, granted only after a denial, and answered
     * by three zeros, each PERMISSION_GRANTED, one per entry.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE};

    @Before
    public void overlaysAllowed() {
        // Runs before each test, so Settings.canDrawOverlays reports true to any screen that
        // checks it.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @Test
    public void introductionScanAndLoopBackWithTestBox() throws Exception {
        // Granted before the introduction is built, so the scan screen it leads to starts without
        // asking for permissions.
        shadowOf(app).grantPermissions(PERMISSIONS);
        // TestSupport.launcher fails with an AssertionError unless the manifest lists
        // IntroductionActivity as a launcher entry.
        Intent launch = TestSupport.launcher(IntroductionActivity.class);
        IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class, launch).setup().get();
        intro.findViewById(R.color.wallet_link_text_light).performClick();
        assertTrue(intro.isFinishing());
        // getNextStartedActivity hands over the intent the introduction started, so the scan
        // screen gets the same extras a real start would give it.
        ScanDeviceActivity scan = Robolectric.buildActivity(ScanDeviceActivity.class, shadowOf(intro).getNextStartedActivity()).setup().get();
        RecyclerView list = scan.findViewById(R.id.recyclerView);
        // Three rows are expected; the test box is then picked by title, not by position.
        Phone.waitFor(5, () -> list.getAdapter().getItemCount() == 3);
        rowNamed(list, "SOLAR-TEST-0003").performClick();

        Intent toTest = shadowOf(scan).getNextStartedActivity();
        assertEquals(TEST_BOX, toTest.getStringExtra("ADDRESS"));
        TestFirmwareActivity test = Robolectric.buildActivity(TestFirmwareActivity.class, toTest).setup().get();
        TextView status = test.findViewById(R.color.wallet_secondary_text_holo_dark);
        // the box sends the test header and 200 bytes; the screen writes them back, the box compares
        Phone.waitFor(20, () -> ("Sent 200 bytes\nRemain 1800 bytes").equals(Phone.latestMessage()));
        // Compared with Boolean.TRUE, so a null result (no comparison made yet) fails just as
        // false does.
        assertEquals(Boolean.TRUE, SimulatedBox.find(TEST_BOX).getLoopbackPassed());
        assertEquals("CONNECTED", status.getText().toString());
        // writing the bytes back ends the manager's echo thread
        Phone.waitFor(5, () -> !echoThreadWaiting());

        // Once the box goes out of range, the status is expected to turn to DISCONNECTED and a
        // dialog to show.
        Phone.outOfRange(TEST_BOX);
        Phone.waitFor(5, () -> "DISCONNECTED".equals(status.getText().toString()));
        AlertDialog lost = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Device disconnected", shadowOf(lost).getMessage().toString());
        // Confirming the dialog, then running services, must leave the test screen finishing.
        lost.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.runServices();
        assertTrue(test.isFinishing());
    }

    @Test
    public void scanWaitsForBluetoothAndPermissionsAndStops() throws Exception {
        // Bluetooth is off before the screen is built, so its setup asks to enable it instead of
        // scanning.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ScanDeviceActivity scan = Robolectric.buildActivity(ScanDeviceActivity.class).setup().get();
        Intent enable = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());

        // Bluetooth now on, but permissions missing: they are asked for, no scan yet
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Feeds RESULT_OK back for the same enable intent, as the system would after the user
        // agreed.
        shadowOf(scan).receiveResult(enable, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest asked = shadowOf(scan).getLastRequestedPermission();
        assertNotNull(asked);
        Button button = scan.findViewById(R.id.scanButton);
        assertEquals("Scan", button.getText().toString());
        // denied: not asked again until Scan is pressed
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        scan.onRequestPermissionsResult(1, asked.requestedPermissions, denied);
        // The same request object means the denial started no new request.
        assertSame(asked, shadowOf(scan).getLastRequestedPermission());

        shadowOf(app).grantPermissions(PERMISSIONS);
        scan.onRequestPermissionsResult(1, PERMISSIONS, new int[]{0, 0, 0});
        // The grant answer alone starts the scan, shown by the button turning to Stop.
        assertEquals("Stop", button.getText().toString());
        button.performClick();
        assertEquals("Scan", button.getText().toString());
        // The 1.5 s pause lets late scan results arrive; the list must still be empty, so nothing
        // was kept after Stop.
        Thread.sleep(1500);
        Phone.runServices();
        assertEquals(0, ((RecyclerView) scan.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    /** Whether a thread still waits for packets in FioTTestBluetoothManager's echo loop. */
    private static boolean echoThreadWaiting() {
        // True when one thread's stack holds both a frame named take and a frame of a nested or
        // anonymous class of FioTTestBluetoothManager (name plus "$"); the two need not be the
        // same frame.
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack).anyMatch(f -> f.getMethodName().equals("take"))
                && Arrays.stream(stack).anyMatch(f -> f.getClassName().startsWith(FioTTestBluetoothManager.class.getName() + "$")));
    }

    private static View rowNamed(RecyclerView list, String name) {
        // Lays the list out first, since a RecyclerView has child views only for rows that layout
        // has bound.
        Phone.layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.color.wallet_primary_text_holo_light)).getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        // Rows that are not laid out cannot match, so a name beyond the laid-out rows ends here
        // too.
        throw new AssertionError("no row " + name);
    }
}
