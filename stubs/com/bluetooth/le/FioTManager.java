/*
 * Imitates the connection manager for a scanned device. Construction registers every service with
 * its characteristics, and connect opens the device's address with a 10-second timeout. Writes are
 * sent at once in packets, read fetches the box's last value on the link thread, and notifications
 * arrive through onNotify.
 */
package com.bluetooth.le;

import android.content.Context;

import com.bluetooth.le.exception.CharacteristicNotFound;

import java.util.ArrayList;

/**
 * Stand-in for the BLE library's connection manager (not served): connects to a found device,
 * writes to and is notified by its characteristics (here a SimulatedBox).
 */
public class FioTManager extends BleLink {
    private static final long CONNECT_TIMEOUT_MS = 10000;
    private static final int PACKET_LENGTH = 20;
    private final FioTBluetoothDevice device;
    private volatile FioTConnectManagerListener listener;

    public interface FioTConnectManagerListener {
        void onConnectFail(int errorCode);

        void onConnected();

        void onDisconnected(FioTManager manager);

        void onNotify(FioTBluetoothCharacteristic characteristic);

        void onRead(FioTBluetoothCharacteristic characteristic);

        void onReadRSSI(int rssi);
    }

    public FioTManager(Context context, FioTBluetoothDevice device, ArrayList<FioTBluetoothService> services) {
        this.device = device;
        for (FioTBluetoothService service : services) {
            addService(service);
            addCharacteristics(service.characteristics);
        }
    }

    public void setFioTConnectManagerListener(FioTConnectManagerListener listener) {
        this.listener = listener;
    }

    /** 0: connecting, the result comes to the listener. */
    public int connect() {
        return open(device.getBluetoothDevice().getAddress(), CONNECT_TIMEOUT_MS);
    }

    public void end() {
        close();
    }

    public boolean isConnected() {
        return isOpen();
    }

    public void writeWithQueue(String uuid, byte[] bytes) throws CharacteristicNotFound {
        if (!characteristics.containsKey(key(uuid))) {
            throw new CharacteristicNotFound(uuid);
        }
        enqueue(uuid, bytes, 0, PACKET_LENGTH, null);
    }

    public void writeLargeSafe(String uuid, byte[] bytes, int delayMs, int packetLength, FioTBluetoothLE.SendListener sendListener) {
        enqueue(uuid, bytes, delayMs, packetLength, sendListener);
    }

    /** Android's write types: 1 without response, 2 with response. */
    public void setCharacteristicWriteMode(String uuid, int mode) {
        characteristics.get(key(uuid)).characteristic.setWriteType(mode);
    }

    public void read(final String uuid) {
        executor.execute(() -> {
            FioTBluetoothCharacteristic c = characteristics.get(key(uuid));
            SimulatedBox b = box;
            if (b != null && listener != null) {
                c.characteristic.setValue(b.read(key(uuid)));
                listener.onRead(c);
            }
        });
    }

    public void clearCharacteristicQueue(String uuid) {
        clearQueue(uuid);
    }

    @Override
    void linkUp() {
        if (listener != null) {
            listener.onConnected();
        }
    }

    @Override
    void linkFailed(int status) {
        if (listener != null) {
            listener.onConnectFail(status);
        }
    }

    @Override
    void linkLost() {
        if (listener != null) {
            listener.onDisconnected(this);
        }
    }

    @Override
    void onValue(FioTBluetoothCharacteristic c, byte[] value) {
        if (listener != null) {
            listener.onNotify(c);
        }
    }
}
