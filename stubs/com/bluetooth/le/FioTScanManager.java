/*
 * Imitates the scanner. After 300 ms, and then every second, it reports the in-range simulated
 * boxes whose name starts with a filter name; an empty filter list or a null name matches every
 * box. Each box is reported once or at every period. It throws when Bluetooth is off, and stop
 * raises a generation number so that a scan already running reports nothing more.
 */
package com.bluetooth.le;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import com.bluetooth.le.scanner.ScanFilter;
import com.bluetooth.le.scanner.ScanResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the BLE library's scanner (not served): finds the simulated boxes whose name starts
 * with a filter name, until stopped.
 */
public class FioTScanManager {
    private static final long SCAN_DELAY_MS = 300;
    private static final long SCAN_PERIOD_MS = 1000;
    private final ScheduledThreadPoolExecutor executor = BleLink.newExecutor("FioTScan");
    private String filter;
    private ScheduledFuture<?> scan;
    private volatile int generation;

    public interface ScanManagerListener {
        default void onFoundDevice(FioTBluetoothDevice device, ScanResult result) {
        }

        default void onScanFailed(int errorCode) {
        }

        default void onFoundDevice(String name, String address, int type, int bondState, int rssi) {
        }
    }

    public FioTScanManager() {
    }

    public FioTScanManager(Context context) {
    }

    public void setFilter(String name) {
        filter = name;
    }

    public void start(List<ScanFilter> filters, ScanSettings settings, ScanManagerListener listener) {
        List<String> names = new ArrayList<>();
        for (ScanFilter f : filters) {
            names.add(f.getDeviceName());
        }
        scan(names, true, listener);
    }

    /** Filters on the name given to setFilter; reportOnce false reports the devices at every scan period. */
    public void start(ScanManagerListener listener, boolean reportOnce) {
        scan(filter == null ? new ArrayList<String>() : Collections.singletonList(filter), reportOnce, listener);
    }

    private synchronized void scan(final List<String> names, final boolean reportOnce, final ScanManagerListener listener) {
        if (!FiotBluetoothUtils.isBluetoothEnabled(null)) {
            throw new IllegalStateException("Bluetooth is off");
        }
        stop();
        final int current = generation;
        final List<SimulatedBox> boxes = SimulatedBox.boxes();
        final Set<String> reported = new HashSet<>();
        scan = executor.scheduleWithFixedDelay(() -> {
            for (SimulatedBox box : boxes) {
                if (current == generation && box.isInRange() && matches(names, box.name) && (!reportOnce || reported.add(box.address))) {
                    FioTBluetoothDevice device = new FioTBluetoothDevice(box.address, box.name);
                    listener.onFoundDevice(device, new ScanResult());
                    listener.onFoundDevice(box.name, box.address, BluetoothDevice.DEVICE_TYPE_LE,
                            device.getBluetoothDevice().getBondState(), box.rssi);
                }
            }
        }, SCAN_DELAY_MS, SCAN_PERIOD_MS, TimeUnit.MILLISECONDS);
    }

    private static boolean matches(List<String> names, String name) {
        for (String n : names) {
            if (n == null || name.startsWith(n)) {
                return true;
            }
        }
        return names.isEmpty();
    }

    public synchronized void stop() {
        generation++;
        if (scan != null) {
            scan.cancel(false);
            scan = null;
        }
    }

    public void end() {
        stop();
    }
}
