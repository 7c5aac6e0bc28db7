/*
 * Consumer thread that joins pairs of 20-byte notification packets into a 40-byte record, decodes
 * it, and stores and uploads the result. run() takes packets from dataQueue and passes them to
 * parse(). parse() copies a header packet to offset 0 and the following packet to offset 20, then
 * hands the full buffer to parseReceiveData(). That method decodes fields with ParseDataHelper,
 * maps the type byte to a port, and sends the record to post(), which saves and uploads it on the
 * main thread. Unknown types go to parseDebugData(), which only logs. With the no-argument
 * constructor there is no queue, so records arrive only through direct parse() calls.
 */
package co.belretor.m2m.ble.task;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import co.belretor.m2m.Log.LogPost;
import co.belretor.m2m.ble.ParseDataHelper;
import co.belretor.m2m.data.PostManager;
import co.belretor.m2m.data.SolarBoxData;
import co.belretor.m2m.database.RealmDatabase;
import co.belretor.m2m.phong.utils.DateTimeUtils;
import co.belretor.m2m.utils.Constant;

import com.bluetooth.le.utils.ByteUtils;

import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;

public class ParseDataTask extends Thread {
    private static final String TAG = "ParseDataTask";
    /**
     * Guards receiverArray and receiveDataCount. parse() is also synchronized on the instance, so
     * it holds both locks.
     */
    private        Object lockParseData = new Object();
    /**
     * Holds exactly two 20-byte packets. It is reused for every record, and each completed pair
     * overwrites all 40 bytes.
     */
    private        byte[] receiverArray = new byte[40];
    /**
     * 20 after a header packet and 0 while waiting for one; it also serves as the offset where the
     * second packet is written.
     */
    private        int    receiveDataCount; // count of byte received
    private        BlockingQueue<byte[]> dataQueue;

    public ParseDataTask() {

    }

    public ParseDataTask(BlockingQueue<byte[]> dataQueue) {
        this.dataQueue = dataQueue;
    }

    @Override
    public void run() {
        super.run();
        while (true) {
            try {
                byte[] data = dataQueue.take();
                parse(data);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    public synchronized void parse(byte[] data) {
        synchronized (lockParseData) {
            // Packets of the wrong length are dropped without touching any state, so a pending
            // header packet keeps waiting.
            if (data.length != 20) {
                Log.w(TAG, "incorrect packet length: " + data.length);
                return;
            }
            // A new header packet restarts the record and discards any header packet still waiting
            // for its pair.
            if (ParseDataTask.isFirstPacket(data)) {
                ByteUtils.append(receiverArray, data, 0);
                receiveDataCount = 20;
                Log.d(TAG, "First packet");
            } else {
                // A continuation packet with no header pending is dropped.
                if (receiveDataCount == 0) {
                    Log.w(TAG, "parse: Incorrect packet flow");
                } else {
                    ByteUtils.append(receiverArray, data, receiveDataCount);
                    // The shared buffer is decoded at once, still under the lock, and post()
                    // copies the values into a new object, so later packets cannot change a queued
                    // record.
                    parseReceiveData(receiverArray);
                    // Resetting the count makes the next non-header packet rejected until a new
                    // header arrives.
                    receiveDataCount = 0;
                }
            }
        }
    }


    public static boolean isFirstPacket(byte[] data) {
        return data[0] == Constant.kReceiverHeaderArray[0] &&
                data[1] == Constant.kReceiverHeaderArray[1] &&
                data[2] == Constant.kReceiverHeaderArray[2] &&
                data[3] == Constant.kReceiverHeaderArray[3];
    }

    public void parseReceiveData(byte[] data) {
        Log.d(TAG, "parseReceiveData: " + ByteUtils.toHexString(data));
        DataParsing dataParsing = new DataParsing();

        dataParsing.startTime = ParseDataHelper.parseStartTime(data);
        dataParsing.startTime = ParseDataHelper.convertTimeToGMT0(dataParsing.startTime);
        dataParsing.stopTime = ParseDataHelper.parseStopTime(data);
        dataParsing.stopTime = ParseDataHelper.convertTimeToGMT0(dataParsing.stopTime);
        dataParsing.type = ParseDataHelper.parseType(data);
        dataParsing.batLevelStart = ParseDataHelper.parseBatteryLevelStart(data);
        dataParsing.batLevelStop = ParseDataHelper.parseBatteryLevelStop(data);
        dataParsing.deviceId = ParseDataHelper.parseDeviceId(data);
        // Type 0xF0 maps to port 0 and 0xF2 to 0xF8 map to ports 2 to 8. For example, 0xF5 gives
        // port 5 plus a cycle count. Types 0xF6 to 0xF8 store both battery levels as 0, and any
        // other type, 0xF1 included, is only logged for debugging.
        if (dataParsing.type == 0xF0) {
            dataParsing.port = 0;
        } else if (dataParsing.type == 0xF2) {
            dataParsing.port = 2;
        } else if (dataParsing.type == 0xF3) {
            dataParsing.port = 3;
        } else if (dataParsing.type == 0xF4) {
            dataParsing.port = 4;
        } else if (dataParsing.type == 0xF5) {
            dataParsing.port = 5;
            dataParsing.cycle_count = ParseDataHelper.parseCycleCount(data);
        } else if (dataParsing.type == 0xF6) {
            dataParsing.port = 6;
            dataParsing.batLevelStart = 0;
            dataParsing.batLevelStop = 0;
            dataParsing.pv_voltage = ParseDataHelper.parsePVVoltage(data);
        } else if (dataParsing.type == 0xF7) {
            dataParsing.port = 7;
            dataParsing.batLevelStart = 0;
            dataParsing.batLevelStop = 0;
            dataParsing.previous_full_capacity = ParseDataHelper.parsePreviousFullCapacity(data);
            dataParsing.present_full_capacity = ParseDataHelper.parsePresentFullCapacity(data);
        } else if (dataParsing.type == 0xF8) {
            dataParsing.port = 8;
            dataParsing.batLevelStart = 0;
            dataParsing.batLevelStop = 0;
            dataParsing.temperature = ParseDataHelper.parseTemperature(data);
        } else {
            // parseDebugData() reads the receiverArray field rather than this argument; when
            // called from parse() they are the same array. Nothing is stored or posted.
            parseDebugData();
            return;
        }
        Log.d(TAG, "port = [" + dataParsing.port + "], device id = [" + dataParsing.deviceId + "], start time = [" + dataParsing.startTime + "], stop time = [" + dataParsing.stopTime + "], battery start = [" + dataParsing.batLevelStart + "], battery stop = [" + dataParsing.batLevelStop + "], cycle count = [" + dataParsing.cycle_count + "], " +
                "pv = [" + dataParsing.pv_voltage + "], temperature = [" + dataParsing.temperature + "], previous full capacity = [" + dataParsing.previous_full_capacity + "], present full capacity = [" + dataParsing.present_full_capacity + "]");
        LogPost.saveData("port = [" + dataParsing.port + "], device id = [" + dataParsing.deviceId + "], start time = [" + dataParsing.startTime + "], stop time = [" + dataParsing.stopTime + "], battery start = [" + dataParsing.batLevelStart + "], battery stop = [" + dataParsing.batLevelStop + "], cycle count = [" + dataParsing.cycle_count + "], " +
                "pv = [" + dataParsing.pv_voltage + "], temperature = [" + dataParsing.temperature + "], previous full capacity = [" + dataParsing.previous_full_capacity + "], present full capacity = [" + dataParsing.present_full_capacity + "]");


        post(dataParsing);
    }

    /**
     * Store data locally and post it to cloud
     */
    private void post(DataParsing dataParsing) {
        // Only the extra field that belongs to the port is copied; the others keep SolarBoxData's
        // defaults.
        final SolarBoxData solarBoxData = new SolarBoxData();

        solarBoxData.realmSet$deviceId(dataParsing.deviceId);
        solarBoxData.realmSet$batLevelStart(dataParsing.batLevelStart);
        solarBoxData.realmSet$batLevelStop(dataParsing.batLevelStop);
        solarBoxData.realmSet$stopTime(dataParsing.stopTime);
        solarBoxData.realmSet$startTime(dataParsing.startTime);
        solarBoxData.realmSet$port(dataParsing.port);
        if (dataParsing.port == 5) {
            solarBoxData.realmSet$cycle_count(dataParsing.cycle_count);
        } else if (dataParsing.port == 6) {
            solarBoxData.realmSet$pv_voltage(dataParsing.pv_voltage);
        } else if (dataParsing.port == 7) {
            solarBoxData.realmSet$prev_full_cap(dataParsing.previous_full_capacity);
            solarBoxData.realmSet$cur_full_cap(dataParsing.present_full_capacity);
        } else if (dataParsing.port == 8) {
            solarBoxData.realmSet$temperature(dataParsing.temperature);
        }

        // The database write and the upload run later on the main thread, in the order they were
        // posted, so this worker thread does not wait for them.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                RealmDatabase.getInstance().addSolarboxData(solarBoxData);
                new PostManager().postSolarBoxData(solarBoxData);
            }
        });
    }

    public void parseDebugData() {
        byte[] padding = new byte[2];

        // Each field is read little-endian after two zero bytes are appended. For example, bytes
        // 18 and 19 = 02 00 become 02 00 00 00, which is 2 (BAT_CHARGE).
        long dataTime = ByteUtils.toInteger(ByteUtils.concatenate(ByteUtils.subByteArray(receiverArray, 8, 8), padding), ByteOrder.LITTLE_ENDIAN);
        long dataType = ByteUtils.toInteger(ByteUtils.concatenate(ByteUtils.subByteArray(receiverArray, 16, 2), padding), ByteOrder.LITTLE_ENDIAN);
        long staBat = ByteUtils.toInteger(ByteUtils.concatenate(ByteUtils.subByteArray(receiverArray, 18, 2), padding), ByteOrder.LITTLE_ENDIAN);
        long volBat = ByteUtils.toInteger(ByteUtils.concatenate(ByteUtils.subByteArray(receiverArray, 20, 2), padding), ByteOrder.LITTLE_ENDIAN);
        long capBat = ByteUtils.toInteger(ByteUtils.concatenate(ByteUtils.subByteArray(receiverArray, 22, 2), padding), ByteOrder.LITTLE_ENDIAN);
        long volPv = ByteUtils.toInteger(ByteUtils.concatenate(ByteUtils.subByteArray(receiverArray, 24, 2), padding), ByteOrder.LITTLE_ENDIAN);

        // 0x010A is 266, which typeToString() names TOKEN_TYPE. The token is built from the words
        // at offsets 30, 28 and 26, joined in that order and read little-endian. The token type
        // comes from the same bytes 24 and 25 that volPv is read from.
        if (dataType == 0x010A) {
            byte[] byteTokenType = ByteUtils.subByteArray(receiverArray, 24, 2);
            byte[] byteToken4 = ByteUtils.subByteArray(receiverArray, 30, 2);
            byte[] byteToken3 = ByteUtils.subByteArray(receiverArray, 28, 2);
            byte[] byteToken2 = ByteUtils.subByteArray(receiverArray, 26, 2);
            byte[] byteToken = ByteUtils.concatenate(byteToken4, ByteUtils.concatenate(byteToken3, byteToken2));

            String tokenType = "" + ByteUtils.toInteger(ByteUtils.concatenate(byteTokenType, padding), ByteOrder.LITTLE_ENDIAN);
            String token = ByteUtils.toInteger(byteToken, ByteOrder.LITTLE_ENDIAN) + "";

            Log.i(TAG, "parseDebugData: token type = " + tokenType + ", token = " + token);
        } else {
            // This debug output goes to standard output, not to Log.
            System.out.println("Data debug:\n" + "dataTime = " +
                    DateTimeUtils.epochToString(dataTime, "HH:mm:ss dd/MM/yyyy") + "\n" +
                    "dataType = " + dataType + "(" + typeToString((int) dataType) + ")" + "\n" +
                    "staBat = " + staBat + "(" + staBATToString((int) staBat) + ")" + "\n" +
                    "volBat = " + volBat + "\n" +
                    "capBat = " + capBat + "\n" +
                    "volPv = " + volPv);

        }

    }

    /**
     * Cases 257 to 266 are 0x0101 to 0x010A. Any other value returns null, which prints as "null"
     * in the debug text.
     */
    private String typeToString(int val) {
        switch (val) {
            case 257:
                return "BATTERY_EMPTY";
            case 258:
                return "MCP3428_ERROR";
            case 259:
                return "BATTERY_CALI";
            case 260:
                return "BLE_ERROR";
            case 261:
                return "DAY_ERROR";
            case 262:
                return "RESET_WATCHDOG";
            case 263:
                return "RESET_SOFT";
            case 264:
                return "RESET_MANUAL";
            case 265:
                return "RESET_LOWPOWER";
            case 266:
                return "TOKEN_TYPE";
        }
        return null;
    }

    private String staBATToString(int val) {
        switch (val) {
            case 0x00:
                return "BAT_LOW";
            case 0x01:
                return "BAT_DISCHARGE";
            case 0x02:
                return "BAT_CHARGE";
            case 0x03:
                return "BAT_FULLCHARGE";
        }
        return null;
    }

    /**
     * Every field is a long, and fields that a type does not set stay 0 and are logged as 0.
     */
    class DataParsing {
        long port;
        long type;
        long deviceId;
        long startTime;
        long stopTime;
        long batLevelStart;
        long batLevelStop;
        long cycle_count;
        long pv_voltage;
        long previous_full_capacity;
        long present_full_capacity;
        long temperature;
    }

}
