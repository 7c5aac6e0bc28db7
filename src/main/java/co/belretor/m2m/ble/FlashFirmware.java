/*
 * Sends the bundled firmware image over the firmware characteristic in two steps. sendHeader
 * writes the image length, an additive checksum and version 1 as big-endian integers, 500 ms
 * apart. sendBody waits 500 ms, then queues the whole image. Each method reads the raw resource
 * again, so the header always describes the same bytes the body sends.
 */
package co.belretor.m2m.ble;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import co.belretor.m2m.Log.LogPost;
import co.belretor.m2m.R;

import com.bluetooth.le.utils.ByteUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

public class FlashFirmware {

    private static final String TAG = "FlashFirmware";

    public static void sendHeader(Context context, ConnectionIO connectionIO)
            throws IOException {
        LogPost.saveData(context, "writeHeaderFlashFirmware");
        Log.i(TAG, "flash firmware");

        byte[] firmware;
        try (InputStream is = context.getResources().openRawResource(R.raw.solarboxfw_25)) {
            // The buffer is sized from available(), and the count returned by read is not checked.
            firmware = new byte[is.available()];
            is.read(firmware);
        }
        Log.i(TAG, "writeHeaderFlashFirmware: " + firmware.length);
        byte[] contentLength = ByteUtils.integerToByteArray(firmware.length, ByteOrder.BIG_ENDIAN);
        connectionIO.write(SolarBoxDevice.FIRMWARE_CHARACTERISTICS, contentLength);
        SystemClock.sleep(500);
        int checksum = 0;
        // Bytes are signed, so values from 0x80 up lower the sum; for example the bytes 0x01 and
        // 0xFF give 1 + (-1) = 0.
        for (byte aFirmware : firmware) {
            checksum += aFirmware;
        }
        byte[] contentCRC = ByteUtils.integerToByteArray(checksum, ByteOrder.BIG_ENDIAN);
        connectionIO.write(SolarBoxDevice.FIRMWARE_CHARACTERISTICS, contentCRC);
        SystemClock.sleep(500);
        byte[] version = ByteUtils.integerToByteArray(1, ByteOrder.BIG_ENDIAN);
        connectionIO.write(SolarBoxDevice.FIRMWARE_CHARACTERISTICS, version);
    }

    public static void sendBody(Context context, ConnectionIO connectionIO)
            throws IOException {

        byte[] firmware;
        try (InputStream is = context.getResources().openRawResource(R.raw.solarboxfw_25)) {
            firmware = new byte[is.available()];
            is.read(firmware);
        }
        Log.i(TAG, "writeBodyFlashFirmware: " + firmware.length);
        SystemClock.sleep(500);
        // writeFast queues the whole image in one call, unlike write, which would hand anything
        // over 20 bytes to writeLargeSafe.
        connectionIO.writeFast(SolarBoxDevice.FIRMWARE_CHARACTERISTICS, firmware);
    }

}
