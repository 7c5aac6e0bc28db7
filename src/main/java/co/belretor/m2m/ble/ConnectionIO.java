/*
 * Routes reads and writes for named characteristics to one FioTManager. write sends payloads of up
 * to 20 bytes through the manager's queue in one call and hands longer ones to writeLargeSafe with
 * a 20-byte packet length; writeFast always queues the whole array, whatever its length. The two
 * mode setters pass mode 1 or mode 2 for a characteristic.
 */
package co.belretor.m2m.ble;

import com.bluetooth.le.FioTManager;
import com.bluetooth.le.exception.CharacteristicNotFound;

public class ConnectionIO {

    private static final int PACKET_LENGTH = 20;
    private FioTManager manager;

    public ConnectionIO(FioTManager manager) {
        this.manager = manager;
    }

    public void write(String characteristic, byte[] data) {
        // For example, a 20-byte payload is queued as it is, while a 21-byte payload goes to
        // writeLargeSafe.
        if(data.length <= PACKET_LENGTH) {
            try {
                manager.writeWithQueue(characteristic, data);
            } catch (CharacteristicNotFound characteristicNotFound) {
                characteristicNotFound.printStackTrace();
            }
        }
        else {
            manager.writeLargeSafe(characteristic, data, 300, PACKET_LENGTH, null);
        }
    }

    public void setCharacteristicWriteFast (String characteristic) {
        // Only the mode setters check for a null manager; the read and write methods call it
        // directly.
        if (manager != null) {
            manager.setCharacteristicWriteMode(characteristic, 1);
        }
    }

    public void setCharacteristicWriteSafe (String characteristic) {
        if (manager != null) {
            manager.setCharacteristicWriteMode(characteristic, 2);
        }
    }

    public void writeFast(String characteristic, byte[] data) {
        try {
            manager.writeWithQueue(characteristic, data);
        } catch (CharacteristicNotFound characteristicNotFound) {
            characteristicNotFound.printStackTrace();
        }
    }

    public void read(String characteristic) {
        manager.read(characteristic);
    }

    public void clearWriteQueue(String characteristic) {
        manager.clearCharacteristicQueue(characteristic);
    }
}
