package co.belretor.m2m.phong.utils;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class ByteUtils {

    public static String[] toHex(byte[] bytes) {
        String[] hex = new String[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            hex[i] = String.format("%02X", bytes[i]);
        }
        return hex;
    }

    /**
     * Copies src into dst starting at offset.
     */
    public static void append(byte[] dst, byte[] src, int offset) {
        System.arraycopy(src, 0, dst, offset, src.length);
    }

    /**
     * 4 bytes, big-endian.
     */
    public static byte[] integerToByteArray(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    /**
     * 8 bytes, big-endian.
     */
    public static byte[] longToByteArray(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    public static byte[] add2ByteArray(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    public static byte[] subByteArray(byte[] bytes, int start, int length) {
        return Arrays.copyOfRange(bytes, start, start + length);
    }

    /**
     * Reads the bytes as an unsigned little-endian number, e.g. {0x34, 0x12} gives 0x1234.
     */
    public static long toLongFirstLeastSignificant(byte[] bytes) {
        long value = 0;
        for (int i = bytes.length - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }
}
