package com.bluetooth.le;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the BLE library's GATT connection (not served), shared by FioTManager and
 * FioTConnectManager: a link to a SimulatedBox. Writes reach the box in order, packet by packet,
 * on the writer's thread; callbacks come on one background thread per link.
 */
abstract class BleLink {
    static final int GATT_ERROR = 133;
    private static final long CONNECT_DELAY_MS = 200;
    private static final long NOTIFY_DELAY_MS = 20;

    final ScheduledThreadPoolExecutor executor = newExecutor("FioTBle");
    final Map<String, FioTBluetoothCharacteristic> characteristics = new HashMap<>();
    final Set<String> services = new HashSet<>();
    private final Object writeLock = new Object();
    private volatile boolean closed;
    volatile SimulatedBox box;

    static ScheduledThreadPoolExecutor newExecutor(final String name) {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, r -> {
            Thread thread = new Thread(r, name);
            thread.setDaemon(true);
            return thread;
        });
        executor.setKeepAliveTime(1, TimeUnit.SECONDS);
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    static String key(Object uuid) {
        return uuid.toString().toLowerCase(Locale.US);
    }

    void addService(FioTBluetoothService service) {
        services.add(key(service.uuid));
    }

    void addCharacteristics(List<FioTBluetoothCharacteristic> list) {
        for (FioTBluetoothCharacteristic c : list) {
            characteristics.put(key(c.getUuid()), c);
        }
    }

    abstract void linkUp();

    abstract void linkFailed(int status);

    abstract void onValue(FioTBluetoothCharacteristic c, byte[] value);

    abstract void linkLost();

    /** 0 when the attempt started (the result comes as a callback), 1 when Bluetooth is off. */
    int open(String address, long timeoutMs) {
        if (!FiotBluetoothUtils.isBluetoothEnabled(null)) {
            return 1;
        }
        closed = false;
        final SimulatedBox found = SimulatedBox.find(address);
        executor.schedule(() -> {
            if (closed) {
                return;
            }
            if (found == null || !found.isInRange() || !services.contains(SimulatedBox.SERVICE)) {
                linkFailed(GATT_ERROR);
                return;
            }
            box = found;
            found.attach(this);
            linkUp();
        }, found == null || !found.isInRange() ? timeoutMs : CONNECT_DELAY_MS, TimeUnit.MILLISECONDS);
        return 0;
    }

    /** Drops the link without a callback, as closing a GATT client does. */
    void close() {
        closed = true;
        SimulatedBox b = box;
        box = null;
        if (b != null) {
            b.detach(this);
        }
    }

    /** The box went out of range: the link drops and the app is told, as a GATT disconnect does. */
    void lost() {
        executor.execute(() -> {
            if (box != null) {
                close();
                linkLost();
            }
        });
    }

    boolean isOpen() {
        return box != null;
    }

    /** Called by the box: the notification reaches the app if it enabled notify on it. */
    void notifyFromBox(final String uuid, final byte[] value) {
        executor.schedule(() -> {
            FioTBluetoothCharacteristic c = characteristics.get(uuid);
            if (box != null && c != null && c.notify) {
                c.characteristic.setValue(value);
                onValue(c, value.clone());
            }
        }, NOTIFY_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Writes data in packets of packetSize (an empty array is one empty write), in order, at once:
     * the simulated radio has no air time, so nothing waits behind a write and a write's delay
     * between packets is taken but not waited. Writers take turns. 0 ok, 1 not connected.
     */
    int enqueue(Object uuid, byte[] data, int delayMs, int packetSize, FioTBluetoothLE.SendListener listener) {
        if (box == null) {
            return 1;
        }
        FioTBluetoothCharacteristic c = characteristics.get(key(uuid));
        synchronized (writeLock) {
            for (int i = 0; i == 0 || i < data.length; i += packetSize) {
                int end = Math.min(i + packetSize, data.length);
                SimulatedBox b = box;
                if (b == null || c == null) {
                    break;
                }
                byte[] packet = Arrays.copyOfRange(data, i, end);
                c.characteristic.setValue(packet);
                b.write(key(uuid), packet);
                if (listener != null) {
                    listener.sent(end);
                }
            }
        }
        return 0;
    }

    /** Nothing waits to be written (see enqueue), so there is nothing to drop. */
    void clearQueue(String uuid) {
    }
}
