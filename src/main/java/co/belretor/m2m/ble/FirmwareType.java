/*
 * Names three firmware variants and an UNKNOWN value.
 */
package co.belretor.m2m.ble;

public enum FirmwareType {
    TR_70_NO_RTC,
    TR_70_RTC,
    TR_140,
    UNKNOWN;
}
