/*
 * Runs on its own thread, blocking on the shared queue and passing each frame to parse(), which
 * picks one listener callback. parse() is synchronized, so direct calls from another thread cannot
 * interleave with the loop's calls. The version reply has a second step: the listener's
 * didGetDeviceVersion answer decides whether byte 5 and byte 10 are checked for token and time
 * requests. Frames that match no branch are dropped without a callback.
 */
package co.belretor.m2m.ble.task;

import android.content.Context;
import android.util.Log;

import co.belretor.m2m.ble.VersionUtils;

import com.bluetooth.le.utils.ByteUtils;

import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;

/**
 * Consumer thread that takes raw notification frames from commandQueue and maps each one to a
 * listener callback by byte 0 and byte 3.
 */
public class CommandParseTask extends Thread {
    private static final String TAG = "CommandParseTask";
    private CommandParseTaskListener listener;
    private BlockingQueue<byte[]> commandQueue;

    public CommandParseTask(Context context, BlockingQueue<byte[]> commandQueue, CommandParseTaskListener listener) {
        this.commandQueue = commandQueue;
        this.listener = listener;
    }

    @Override
    public void run() {
        super.run();
        // The loop runs until the thread is interrupted; the interrupt is logged and ends it.
        while (true) {
            try {
                // Blocks until a frame is queued.
                byte[] data = commandQueue.take();
                parse(data);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Every branch reads byte 3, and the version branch reads up to byte 10, so it needs at least
     * 11 bytes. An exception thrown here is not caught by run(), so it ends the consumer thread.
     */
    public synchronized void parse(byte[] data) {
        Log.i(TAG, "parse: " + ByteUtils.toHexString(data));
        // Branches are tried in order and the first match wins. For example, header 0x20 with byte
        // 3 = 0x18 skips the 0x19-only checks and reaches requestSendBodyUpdateFirmware.
        if ((data[0] == (byte) 0x19 || data[0] == (byte) 0x20) && data[3] == (byte) 0x17) {
            listener.didSetupFirmwareSuccess();
        } else if ((data[0] == (byte) 0x19 || data[0] == (byte) 0x20) && data[3] == (byte) 0x16) {
            listener.didSetupFirmwareFail();
        } else if (data[0] == (byte) 0x19 && data[3] == (byte) 0x19) {
            listener.requestSendHeaderFlashFirmware();
        } else if (data[0] == (byte) 0x19 && data[3] == (byte) 0x18) {
            listener.requestSendBodyFlashFirmware();
        } else if (data[0] == (byte) 0x20 && data[3] == (byte) 0x20) {
            // check firmware version
            int version = VersionUtils.getFirmwareVersion(data[4]);
            // Bytes 6 to 9 are read as a little-endian integer, so 01 00 00 00 gives 1.
            int configurationId = ByteUtils.toInteger(ByteUtils.subByteArray(data, 6, 4), ByteOrder.LITTLE_ENDIAN);
            // When the listener returns false, a zero byte 5 requests a token. Otherwise byte 10 =
            // 0x11 requests the time and 0x00 reports that the time was set; other values give no
            // callback.
            if (!listener.didGetDeviceVersion(version, configurationId, data[4])) {
                if (data[5] == (byte) 0x00) {
                    listener.didRequestSetToken();
                } else if (data[10] == (byte) 0x11) {
                    listener.requestSetTime();
                } else if (data[10] == (byte) 0x00) {
                    listener.didSetTimeSuccess();
                }
            }
        } else if (data[0] == (byte) 0x20 && data[3] == (byte) 0x18) {
            listener.requestSendBodyUpdateFirmware();
        } else if (data[0] == (byte) 0x24) {
            listener.requestTestToken(data);
        } else if ((data[0] & 0xFF) == 0x25 && (data[1] & 0xFF) == 0x5a && (data[2] & 0xFF) == 0xa5 && (data[3] & 0xFF) == 0x25) {
            listener.didResponseTransmitToken(data);
        }
    }


    public interface CommandParseTaskListener {
        void requestSendHeaderFlashFirmware();
        void requestSendBodyFlashFirmware();
        void requestSendBodyUpdateFirmware();

        void requestSetTime();
        void requestTestToken(byte[] data);

        /** return true if no further checks are needed */
        boolean didGetDeviceVersion(int version, int configurationId, byte versionByte);
        void didSetupFirmwareSuccess();
        void didSetupFirmwareFail();
        void didSetTimeSuccess();
        void didRequestSetToken();
        void didResponseTransmitToken(byte[] data);
    }
}
