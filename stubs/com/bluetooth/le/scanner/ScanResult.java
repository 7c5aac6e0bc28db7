package com.bluetooth.le.scanner;

/**
 * Stand-in for the BLE library's scan result (not served). The app reads nothing from it: the
 * found device comes with it in the same callback.
 */
public class ScanResult {
}
