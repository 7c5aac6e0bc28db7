/*
 * Converts between the single version byte the box reports and a pair of FirmwareType and version
 * number. The type comes from the byte's value range, and the version is the value minus that
 * range's offset. The functions fall back to -1, null or "UNKNOWN" for UNKNOWN.
 */
package co.belretor.m2m.ble;

public class VersionUtils {

    public static FirmwareType getFirmwareType(byte byteData) {

            // The high bits of the version byte encode the device type: 0x80 TR-140, 0x40 TR-70 with RTC
            int versionData = byteData & 0xFF;

            // After masking, the value is 0 to 255: 0x80 to 0xFF gives TR_140, 0x40 to 0x7F gives
            // TR_70_RTC, and 0x00 to 0x3F gives TR_70_NO_RTC.
            if (versionData >= 0x80) {
                return FirmwareType.TR_140;
            } else if (versionData >= 0x40) {
                return FirmwareType.TR_70_RTC;
            } else if (versionData >= 0x0) {
                return FirmwareType.TR_70_NO_RTC;
            } else {
                return FirmwareType.UNKNOWN;
            }

    }

    public static int getFirmwareVersionFromType(FirmwareType firmwareType, int originVersion){
        // UNKNOWN matches no case and returns -1. Example: TR_70_RTC with version 3 gives 0x43,
        // which is 67.
        int version = -1;
        switch (firmwareType) {
            case TR_140: {
                version = originVersion+ 0x80;
                break;
            }
            case TR_70_RTC: {
                version = originVersion+ 0x40;
                break;
            }
            case TR_70_NO_RTC: {
                version = originVersion+ 0x0;
                break;
            }
        }
        return version;
    }

    public static Integer getFirmwareVersion(byte byteData) {
        FirmwareType firmwareType = getFirmwareType(byteData);
        Integer version = null;
        switch (firmwareType) {
            case TR_140: {
                // Example: byte 0x85 is 133, minus 0x80 gives version 5.
                version = (byteData & 0xFF) - 0x80;
                break;
            }
            case TR_70_RTC: {
                version = (byteData & 0xFF) - 0x40;
                break;
            }
            case TR_70_NO_RTC: {
                version = byteData & 0xFF;
                break;
            }
        }
        return version;
    }

    public static String getFirmwareTypeString(FirmwareType firmwareType) {
        // These labels use their own spelling, separate from the "TR-70" SKU text compared in
        // TaskHandler.
        String firmwareTypeStr = "UNKNOWN";
        switch (firmwareType) {
            case TR_140: {
                firmwareTypeStr = "TR_140";
                break;
            }
            case TR_70_RTC: {
                firmwareTypeStr = "TR70 RTC";
                break;
            }
            case TR_70_NO_RTC: {
                firmwareTypeStr = "TR70 NO RTC";
                break;
            }
        }
        return firmwareTypeStr;
    }

    public static Byte createFirmwareByteData(FirmwareType firmwareType, int version) {
        // The cast keeps the low 8 bits, and UNKNOWN yields null. A round trip through
        // getFirmwareVersion returns the same version only for 0 to 0x3F with TR-70 types and 0 to
        // 0x7F with TR_140. Example: TR_70_RTC with version 0x40 gives 0x80, which reads back as
        // TR_140 version 0.
        Byte firmwareByteData = null;
        switch (firmwareType) {
            case TR_140: {
                firmwareByteData = (byte) (version + 0x80);
                break;
            }
            case TR_70_RTC: {
                firmwareByteData = (byte) (version + 0x40);
                break;
            }
            case TR_70_NO_RTC: {
                firmwareByteData = (byte) (version + 0x00);
                break;
            }
        }
        return firmwareByteData;
    }
}
