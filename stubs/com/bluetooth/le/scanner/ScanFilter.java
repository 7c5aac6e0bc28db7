package com.bluetooth.le.scanner;

/**
 * Stand-in for the BLE library's scan filter (not served): matches devices whose advertised name
 * starts with the given name.
 */
public class ScanFilter {
    private final String deviceName;

    private ScanFilter(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public static class Builder {
        private String deviceName;

        public Builder setDeviceName(String deviceName) {
            this.deviceName = deviceName;
            return this;
        }

        public ScanFilter build() {
            return new ScanFilter(deviceName);
        }
    }
}
