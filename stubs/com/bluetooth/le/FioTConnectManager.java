/*
 * Imitates the older connection manager over a simulated link. connect and reConnect both open by
 * address, and reConnect ignores the name. Writes go out at once in 20-byte packets unless a
 * packet length is given. Each link event reaches the single listener, if one is set.
 */
package com.bluetooth.le;

import android.content.Context;

import java.util.ArrayList;

/**
 * Stand-in for the BLE library's older connection manager (not served): connects by address and
 * hands every notification to onHasData.
 */
public class FioTConnectManager extends BleLink {
    private static final int PACKET_LENGTH = 20;
    private volatile FioTConnectManagerListener listener;

    public interface FioTConnectManagerListener {
        void onConnected();

        void onConnectFail(int status);

        void onDisconnected();

        void onHasData(byte[] value, FioTBluetoothCharacteristic characteristic);
    }

    public FioTConnectManager(Context context) {
    }

    public void setService(ArrayList<FioTBluetoothService> services) {
        for (FioTBluetoothService service : services) {
            addService(service);
        }
    }

    public void setCharacteristics(ArrayList<FioTBluetoothCharacteristic> list) {
        addCharacteristics(list);
    }

    public void setFioTConnectManagerListener(FioTConnectManagerListener listener) {
        this.listener = listener;
    }

    public int connect(String address, int timeoutMs) {
        return open(address, timeoutMs);
    }

    public int reConnect(String address, String name, int timeoutMs) {
        return open(address, timeoutMs);
    }

    public void end() {
        close();
    }

    public boolean isConnected() {
        return isOpen();
    }

    /** 0 when queued, 1 when not connected. */
    public int write(FioTBluetoothCharacteristic c, byte[] bytes) {
        return enqueue(c.getUuid(), bytes, 0, PACKET_LENGTH, null);
    }

    public int write(FioTBluetoothCharacteristic c, byte[] bytes, int delayMs, int packetLength) {
        return enqueue(c.getUuid(), bytes, delayMs, packetLength, null);
    }

    public int write(FioTBluetoothCharacteristic c, byte[] bytes, int delayMs, int packetLength, FioTBluetoothLE.SendListener sendListener) {
        return enqueue(c.getUuid(), bytes, delayMs, packetLength, sendListener);
    }

    public int writeWithResponse(FioTBluetoothCharacteristic c, byte[] bytes, FioTBluetoothLE.SendListener sendListener) {
        return enqueue(c.getUuid(), bytes, 0, PACKET_LENGTH, sendListener);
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
            listener.onDisconnected();
        }
    }

    @Override
    void onValue(FioTBluetoothCharacteristic c, byte[] value) {
        if (listener != null) {
            listener.onHasData(value, c);
        }
    }
}
