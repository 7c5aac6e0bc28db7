package co.belretor.m2m;

import co.belretor.m2m.utils.Constant;
import co.belretor.m2m.utils.Utils;

import com.bluetooth.le.SimulatedBox;

import java.io.DataInputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static co.belretor.m2m.BoxSupport.BOX_70;
import static co.belretor.m2m.TestSupport.app;
import static co.belretor.m2m.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

/** The box asks for a flash, then for an update; the app sends header and body, the box checks them. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareRequestTest {

    @Test
    public void sendsTheFirmwareTheBoxAsksFor() throws Exception {
        BoxSupport.freshPhone();
        BoxSupport.setUpPhone(BOX_70);
        BoxSupport.link();
        SimulatedBox box = SimulatedBox.find(BOX_70[0]);

        // flash: FlashFirmware's header (length, sum, version 1) and body; the box runs version 1 and says so
        box.requestFlash();
        waitFor(30, () -> box.getFirmware() == 1 && Utils.getSolarBoxDeviceVersion(app()) == 1);

        // update: the box asks for the default firmware; UpdateDefaultFirmware sends its body
        byte[] image;
        try (InputStream raw = app().getResources().openRawResource(R.raw.solarboxfw)) {
            image = new byte[raw.available()];
            new DataInputStream(raw).readFully(image);
        }
        byte[] other = image.clone();
        other[100]++;
        // a body whose sum is not the one the box expects is refused, and the app sets the time again
        box.requestUpdate(other, Constant.VERSION_DEFAULT_FIRMWARE);
        waitFor(() -> BoxSupport.setupEvent("Setting time ..."));
        assertEquals(1, box.getFirmware());

        box.requestUpdate(image, Constant.VERSION_DEFAULT_FIRMWARE);
        waitFor(30, () -> box.getFirmware() == Constant.VERSION_DEFAULT_FIRMWARE
                && Utils.getSolarBoxDeviceVersion(app()) == Constant.VERSION_DEFAULT_FIRMWARE);
    }
}
