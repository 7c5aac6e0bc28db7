package com.bluetooth.le.exception;

/**
 * Stand-in for the BLE library (not served): a write named a characteristic that was not registered.
 */
public class CharacteristicNotFound extends Exception {
    public CharacteristicNotFound(String uuid) {
        super("Characteristic not found: " + uuid);
    }
}
