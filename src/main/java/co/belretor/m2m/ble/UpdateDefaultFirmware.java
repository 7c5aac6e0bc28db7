/*
 * Sends the default firmware image, bundled as a raw resource, to the box over the firmware
 * characteristic. It can send a fixed request command, then a header and then the body. The header
 * is three big-endian integers: image length, byte-sum checksum and target version. The body is
 * the full image in one fast write. Header and body are sent only when the device version is below
 * Constant.VERSION_DEFAULT_FIRMWARE.
 */
package co.belretor.m2m.ble;

import android.content.Context;
import android.util.Log;

import co.belretor.m2m.R;
import co.belretor.m2m.utils.Constant;

import com.bluetooth.le.utils.ByteUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

public class UpdateDefaultFirmware {
    private static final String TAG = "UpdateDefaultFirmware";
    public static void sendReQuestUpdateFirmware(ConnectionIO connectionIO){
        // A fixed five-byte command, written with a normal write to the firmware characteristic.
        byte[] command = {0x5a, 0x5a, (byte) 0xA5, (byte) 0xA5, 0x00};
        connectionIO.write(SolarBoxDevice.FIRMWARE_CHARACTERISTICS, command);
    }

    public static boolean startSendHeader(Context context, int deviceVersion, ConnectionIO connectionIO) {
        Log.i(TAG, "startSendHeader: " + deviceVersion);
        boolean valid = false;
        // The result reports only whether the version check passed. An IOException from sending is
        // printed, and the result stays true.
        if(deviceVersion < Constant.VERSION_DEFAULT_FIRMWARE) {
            valid = true;
            try {
                sendHeaderDefaultFirmware(context, connectionIO);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                return valid;
            }

        }
        return valid;
    }

    public static boolean startSendBody(Context context, int deviceVersion, ConnectionIO connectionIO) {
        boolean valid = false;
        if(deviceVersion < Constant.VERSION_DEFAULT_FIRMWARE) {
            valid = true;
            try {
                sendBodyDefaultFirmware(context, connectionIO);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                return valid;
            }

        }
        return valid;
    }

    private static void sendHeaderDefaultFirmware(Context context, ConnectionIO connectionIO) throws IOException {

        byte[] fw;
        // The resource is read again on each call into a buffer sized by available(). The stream
        // is closed by try-with-resources.
        try (InputStream is = context.getResources().openRawResource(R.raw.solarboxfw)) {
            fw = new byte[is.available()];
            is.read(fw);
        }
        Log.d(TAG, "sendHeaderDefaultFirmware: write length");
        // The header goes as three separate writes in this order: length, checksum, version.
        byte[] lenByte = ByteUtils.integerToByteArray(fw.length, ByteOrder.BIG_ENDIAN);
        connectionIO.write(SolarBoxDevice.FIRMWARE_CHARACTERISTICS, lenByte);

        int checksum = 0;
        // The checksum adds signed byte values into an int. For example, bytes 0x01 and 0xFF give
        // 1 + (-1) = 0.
        for (byte aFw : fw) {
            checksum += aFw;
        }

        byte[] crcByte = ByteUtils.integerToByteArray(checksum, ByteOrder.BIG_ENDIAN);
        Log.d(TAG, "sendHeaderDefaultFirmware: write crc");
        connectionIO.write(SolarBoxDevice.FIRMWARE_CHARACTERISTICS, crcByte);

        Log.d(TAG, "sendHeaderDefaultFirmware: write version");
        // The version sent is the bundled target version, not the device's current version.
        byte[] versionByte = ByteUtils.integerToByteArray(Constant.VERSION_DEFAULT_FIRMWARE, ByteOrder.BIG_ENDIAN);
        connectionIO.write(SolarBoxDevice.FIRMWARE_CHARACTERISTICS, versionByte);

    }

    private static void sendBodyDefaultFirmware(Context context, ConnectionIO connectionIO) throws IOException {
        Log.d(TAG, "sendBodyDefaultFirmware");
        byte[] fw;
        try (InputStream is = context.getResources().openRawResource(R.raw.solarboxfw)) {
            fw = new byte[is.available()];
            is.read(fw);
        }

        // The characteristic must be switched to fast writing before writeFast is called with the
        // whole image.
        connectionIO.setCharacteristicWriteFast(SolarBoxDevice.FIRMWARE_CHARACTERISTICS);
        connectionIO.writeFast(SolarBoxDevice.FIRMWARE_CHARACTERISTICS, fw);
    }
}
