/*
 * Describes the box's GATT layout and builds the FioT service and characteristic descriptors for
 * it. The UUID strings are shared with other code, such as the firmware writes in ConnectionIO
 * calls. There are two builders. The static factory fills the public fields with one set of
 * instances and no device. getService builds a fresh one-service list on every call. In both, the
 * boolean constructor argument is true only for the post and log characteristics.
 */
package co.belretor.m2m.ble;

import com.bluetooth.le.FioTBluetoothCharacteristic;
import com.bluetooth.le.FioTBluetoothDevice;
import com.bluetooth.le.FioTBluetoothService;

import java.util.ArrayList;
import java.util.Arrays;

public class SolarBoxDevice {

    /**
     * Callers pass these strings unchanged to ConnectionIO writes and FioT constructors, so
     * editing one changes which characteristic every user of it addresses.
     */
    public static final String SOLAR_BOX_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String FIRMWARE_CHARACTERISTICS = "0000fff8-0000-1000-8000-00805f9b34fb";
    public static final String TOKEN_CHARACTERISTICS = "0000fff9-0000-1000-8000-00805f9b34fb";
    public static final String ECHO_CHARACTERISTICS = "0000fffd-0000-1000-8000-00805f9b34fb";
    public static final String DATETIME_CHARACTERISTICS = "0000fffa-0000-1000-8000-00805f9b34fb";
    public static final String POST_DATA_CHARACTERISTICS = "0000fffb-0000-1000-8000-00805f9b34fb";
    public static final String LOG_CHARACTERISTICS = "0000fffc-0000-1000-8000-00805f9b34fb";

    /**
     * Null when the object comes from createSolarBoxDevice.
     */
    private FioTBluetoothDevice device;

    // Old stack (FioTConnectManager): the service and its characteristics as fixed instances.
    public FioTBluetoothService service;
    public FioTBluetoothCharacteristic firmware, token, time, post, log, echo;

    public static SolarBoxDevice createSolarBoxDevice() {
        // The factory passes a null device, so getFiotBluetoothDevice returns null for boxes built
        // this way.
        SolarBoxDevice box = new SolarBoxDevice(null);
        box.firmware = new FioTBluetoothCharacteristic(FIRMWARE_CHARACTERISTICS, false);
        box.token = new FioTBluetoothCharacteristic(TOKEN_CHARACTERISTICS, false);
        box.time = new FioTBluetoothCharacteristic(DATETIME_CHARACTERISTICS, false);
        box.post = new FioTBluetoothCharacteristic(POST_DATA_CHARACTERISTICS, true);
        box.log = new FioTBluetoothCharacteristic(LOG_CHARACTERISTICS, true);
        box.echo = new FioTBluetoothCharacteristic(ECHO_CHARACTERISTICS, false);
        // The service list holds the same instances as the public fields, in the order firmware,
        // token, time, post, log, echo.
        box.service = new FioTBluetoothService(SOLAR_BOX_SERVICE, new ArrayList<>(Arrays.asList(box.firmware, box.token, box.time, box.post, box.log, box.echo)));
        return box;
    }

    public SolarBoxDevice(FioTBluetoothDevice device) {
        this.device = device;
    }

    public FioTBluetoothDevice getFiotBluetoothDevice() {
        return device;
    }

    /**
     * Each call creates new characteristic objects, separate from the public fields. Changing a
     * returned object never affects firmware, token or the other fields.
     */
    public ArrayList<FioTBluetoothService> getService() {

        ArrayList<FioTBluetoothCharacteristic> charateristic_list = new ArrayList<FioTBluetoothCharacteristic>();
        FioTBluetoothCharacteristic firmwareChar = new FioTBluetoothCharacteristic(FIRMWARE_CHARACTERISTICS, false);
        FioTBluetoothCharacteristic logChar = new FioTBluetoothCharacteristic(LOG_CHARACTERISTICS, true);
        FioTBluetoothCharacteristic tokenChar = new FioTBluetoothCharacteristic(TOKEN_CHARACTERISTICS, false);
        FioTBluetoothCharacteristic echoChar = new FioTBluetoothCharacteristic(ECHO_CHARACTERISTICS, false);
        FioTBluetoothCharacteristic dateTimeChar = new FioTBluetoothCharacteristic(DATETIME_CHARACTERISTICS, false);
        FioTBluetoothCharacteristic postDataChar = new FioTBluetoothCharacteristic(POST_DATA_CHARACTERISTICS, true);

        // Order here is firmware, log, token, echo, date-time, post, which differs from the
        // factory's order.
        charateristic_list.add(firmwareChar);
        charateristic_list.add(logChar);
        charateristic_list.add(tokenChar);
        charateristic_list.add(echoChar);
        charateristic_list.add(dateTimeChar);
        charateristic_list.add(postDataChar);

        ArrayList<FioTBluetoothService> service_list = new ArrayList<FioTBluetoothService>();
        FioTBluetoothService bluetoothService = new FioTBluetoothService(SOLAR_BOX_SERVICE, charateristic_list);
        service_list.add(bluetoothService);

        return service_list;
    }
}
