/*
 * Sets up a new box from the main screen: the list of found boxes, the setup screen with a refused
 * serial and then an accepted one, and what the box, the phone's storage and the server hold
 * afterwards. A second test checks that the list screen asks once for a missing storage permission
 * and that its continue menu acts only once a serial is entered. BoxSupport's BOX_140 supplies the
 * box: its element 0 is the address given to SimulatedBox.find, element 1 the listed title and
 * element 2 the accepted serial. Each test begins with BoxSupport.freshPhone and allows overlays.
 */
package co.belretor.m2m;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import co.belretor.m2m.activity.mainscreen.Main;
import co.belretor.m2m.activity.setup.SetupDeviceActivity;
import co.belretor.m2m.activity.setup.SetupDevices;
import co.belretor.m2m.ble.STService;
import co.belretor.m2m.data.BuyTokenHistory;
import co.belretor.m2m.database.RealmDatabase;
import co.belretor.m2m.utils.Utils;

import com.bluetooth.le.SimulatedBox;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import static co.belretor.m2m.BoxSupport.BOX_140;
import static co.belretor.m2m.BoxSupport.tap;
import static co.belretor.m2m.TestSupport.app;
import static co.belretor.m2m.TestSupport.text;
import static co.belretor.m2m.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A new box set up from the main screen, against the box and server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SetupBoxTest {

    @Test
    public void setsUpANewBoxFromMain() throws Exception {
        BoxSupport.freshPhone();
        ShadowSettings.setCanDrawOverlays(true);
        // Storage is granted here, unlike the second test, so the list screen starts without a
        // permission request.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.line_setupnewdevices).performClick();

        // the boxes found are listed; picking one opens the setup screen for it
        SetupDevices found = Robolectric.buildActivity(SetupDevices.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The list screen is built from the intent Main started, so it runs as a user's tap would
        // open it.
        RecyclerView list = found.findViewById(R.id.recyclerview_devices);
        // Waits for three found boxes before rows are laid out.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        // An exact 480 by 1600 measure and layout make the RecyclerView create its row views;
        // without them getChildAt returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        // The second row (index 1) must carry BOX_140's title, and tapping its click view starts
        // the setup screen and finishes the list.
        View row = list.getChildAt(1);
        assertEquals(BOX_140[1], text(row, R.id.title));
        row.findViewById(R.id.click).performClick();
        Intent next = shadowOf(found).getNextStartedActivity();
        assertTrue(found.isFinishing());

        // The controller is kept so the setup screen's remaining lifecycle can be run at the end.
        ActivityController<SetupDeviceActivity> controller = Robolectric.buildActivity(SetupDeviceActivity.class, next).setup();
        SetupDeviceActivity setup = controller.get();
        EditText serial = setup.findViewById(R.id.tv_serial_number);
        View submit = setup.findViewById(R.id.textMenu);
        serial.setText("SB00000000");
        tap(submit);
        // A serial the server refuses shows this message, and the submit menu stays visible for
        // another try.
        waitFor(() -> text(setup, R.id.tv_get_token_status).equals("Serial number or Customer ID is invalid"));
        assertEquals(View.VISIBLE, submit.getVisibility());

        serial.setText(BOX_140[2]);
        tap(submit);
        // Up to 30 seconds for the whole setup to reach its success layout.
        waitFor(30, () -> setup.findViewById(R.id.ln_setup_success).getVisibility() == View.VISIBLE);
        SimulatedBox box = SimulatedBox.find(BOX_140[0]);
        // Setup must have written a token table and the time into the box.
        assertTrue(box.hasTokenTable());
        assertTrue(box.isTimeSet());
        assertTrue(Utils.hasSetup(app()));
        // The device id saved on the phone must equal this fixed value.
        assertEquals("84281096", Utils.getDeviceId(app()));
        // Counts only history entries whose day is "Free"; exactly two are expected, and entries
        // with any other day do not count.
        int free = 0;
        for (BuyTokenHistory bought : RealmDatabase.getInstance().getBuyTokenHistory()) {
            free += bought.realmGet$day().equals("Free") ? 1 : 0;
        }
        assertEquals(2, free);
        // Setup must start STService as its next service.
        assertEquals(STService.class.getName(), shadowOf(setup).getNextStartedService().getComponent().getClassName());
        // Quoted because toString on a JSON string value gives its JSON form, quotes included.
        String fcm = "\"" + FirebaseInstanceId.getInstance().getToken() + "\"";
        // Waits until the server's record of this customer holds the phone's current FCM token.
        waitFor(() -> fcm.equals(TestSupport.state().getAsJsonObject("customers").getAsJsonObject(BoxSupport.CUSTOMER).get("fcm_token").toString()));
        // Runs pause, stop and destroy so the setup screen's shutdown code runs within this test.
        controller.pause().stop().destroy();
    }

    @Test
    public void asksForWhatItChecksOnceAndContinueWaitsForASerial() throws Exception {
        BoxSupport.freshPhone();
        ShadowSettings.setCanDrawOverlays(true);
        // storage not yet granted
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE);
        SetupDevices found = Robolectric.buildActivity(SetupDevices.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(found).getLastRequestedPermission();
        // The request the screen makes on start must include the storage permission.
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        found.onRequestPermissionsResult(1, asked.requestedPermissions, denied);
        // The same request object means the denial was not followed by a second request.
        assertSame(asked, shadowOf(found).getLastRequestedPermission());

        // the continue menu does nothing while the serial number is empty
        tap(found.findViewById(R.id.textMenu));
        // With the serial empty, tapping continue leaves linear_update hidden; after a serial is
        // entered the same tap makes it visible.
        assertEquals(View.GONE, found.findViewById(R.id.linear_update).getVisibility());
        ((EditText) found.findViewById(R.id.tv_serial_number)).setText("SB70000001");
        tap(found.findViewById(R.id.textMenu));
        assertEquals(View.VISIBLE, found.findViewById(R.id.linear_update).getVisibility());
    }
}
