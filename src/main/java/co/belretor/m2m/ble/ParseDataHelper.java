/*
 * Reads little-endian numeric fields from a fixed-layout byte record at fixed offsets: the device
 * id at 4, the start and stop times at 8 and 16, the type at 24, and two-byte readings at 26 to
 * 31. Several getters read the same offset, 26 or 28, so the caller picks the getter that fits the
 * record. convertTimeToGMT0 shifts a timestamp by the default zone's current offset.
 */
package co.belretor.m2m.ble;

import com.bluetooth.le.utils.ByteUtils;

import java.nio.ByteOrder;
import java.util.Date;
import java.util.TimeZone;

public class ParseDataHelper {

    private static long parse(byte[] data, int startPos, int count) {
        // Two zero bytes are appended after the field; in little-endian order these are the high
        // bytes. For example, the field {0x34, 0x12} becomes {0x34, 0x12, 0x00, 0x00}, which reads
        // as 0x1234 = 4660 and stays non-negative.
        return ByteUtils.toInteger(ByteUtils.concatenate(ByteUtils.subByteArray(data, startPos, count), new byte[]{0,0}), ByteOrder.LITTLE_ENDIAN);
    }

    public static long parseStartTime(byte[] data) {
        return parse(data, 8, 8);
    }

    public static long parseStopTime(byte[] data) {
        return parse(data, 16, 8);
    }

    public static long parseType(byte[] data) {
        return parse(data, 24, 2);
    }

    public static long parseBatteryLevelStart(byte[] data) {
        return parse(data, 28, 2);
    }

    public static long parseBatteryLevelStop(byte[] data) {
        return parse(data, 26, 2);
    }

    public static long parseDeviceId(byte[] data) {
        return parse(data, 4, 4);
    }

    public static long parseCycleCount(byte[] data) {
        return parse(data, 30, 2);
    }

    public static long parsePVVoltage(byte[] data) {
        return parse(data, 26, 2);
    }

    public static long parsePreviousFullCapacity(byte[] data) {
        return parse(data, 26, 2);
    }

    public static long parsePresentFullCapacity(byte[] data) {
        return parse(data, 28, 2);
    }

    public static long parseTemperature(byte[] data) {
        return parse(data, 26, 2);
    }

    public static long convertTimeToGMT0(long timestamp) {
        TimeZone tz = TimeZone.getDefault();
        Date now = new Date();
        // Uses the zone offset in force now, in seconds, and not the one at the timestamp; for
        // example, in UTC+7 it subtracts 25200.
        int offsetFromUtc = tz.getOffset(now.getTime()) / 1000;
        return timestamp - offsetFromUtc;
    }
}
