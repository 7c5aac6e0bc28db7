package co.belretor.m2m.utils;

public class Constant {
    /**
     * First 4 bytes of the first packet of a usage record (fffb).
     */
    public static final byte[] kReceiverHeaderArray = {(byte) 0xA5, 0x5A, 0x5A, (byte) 0xA5};
    /**
     * First 4 bytes of the notification that starts a firmware test buffer.
     */
    public static final byte[] kReceiverHeaderTestFirmwareArray = {0x5A, (byte) 0xA5, (byte) 0xA5, 0x5A};
    /**
     * Version of the bundled R.raw.solarboxfw; the flashed R.raw.solarboxfw_25 reports version 1.
     */
    public static final int VERSION_DEFAULT_FIRMWARE = 3;
    public static final boolean ENABLE_LOCAL_CLOCK = true;
    public static final boolean ENABLE_CONNECT_WITH_DIFFERENT_DEVICE_ID = false;
}
