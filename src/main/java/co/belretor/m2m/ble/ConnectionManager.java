/*
 * Owns the single link to the chosen solar box. restart scans with a "SOLAR" name filter and
 * passes the device matching the saved name and address to start. start opens the link and
 * launches the command and data parser threads and the token transmitter. FioT callbacks then run
 * the handshake, echo each notification and route it into a queue, and on a failed connect,
 * handshake failure or disconnect tear everything down and begin a reconnect. A State field
 * checked by switchStateIsValid guards each transition. Bluetooth off and on events call
 * stopWithoutRestart and restart.
 */
package co.belretor.m2m.ble;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import co.belretor.m2m.Log.LogPost;
import co.belretor.m2m.activity.setup.SetupEvent;
import co.belretor.m2m.ble.task.BluetoothTask;
import co.belretor.m2m.ble.task.CommandParseTask;
import co.belretor.m2m.ble.task.HandShakeTask;
import co.belretor.m2m.ble.task.ParseDataTask;
import co.belretor.m2m.ble.task.ReconnectTask;
import co.belretor.m2m.ble.task.SetTimeTask;
import co.belretor.m2m.ble.task.SetTokenTask;
import co.belretor.m2m.ble.task.TransmitTokenTask;
import co.belretor.m2m.disable_ui.DisableUserInteraction;
import co.belretor.m2m.utils.Utils;

import com.bluetooth.le.FioTBluetoothCharacteristic;
import com.bluetooth.le.FioTBluetoothDevice;
import com.bluetooth.le.FioTManager;
import com.bluetooth.le.FioTScanManager;
import com.bluetooth.le.FiotBluetoothUtils;
import com.bluetooth.le.scanner.ScanFilter;
import com.bluetooth.le.scanner.ScanResult;
import com.bluetooth.le.utils.ByteUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.greenrobot.eventbus.EventBus;

public class ConnectionManager implements FioTManager.FioTConnectManagerListener {

    public enum State {None, Scanning, Initializing, Done}

    private static final String TAG = "ConnectionManager";
    private static ConnectionManager instance = null;
    protected State currentState = State.None;
    private Context context;
    protected FioTManager fioTManager;
    protected ConnectionHandler connectionHandler;
    protected ConnectionIO connectionIO;
    protected HandShakeTask handShakeTask;
    protected CommandParseTask commandParseTask;
    protected ParseDataTask parseDataTask;
    protected SetTimeTask setTimeTask;
    protected SetTokenTask setTokenTask;
    protected TransmitTokenTask transmitTokenTask;
    // Task Handler
    private TaskHandler taskHandler;

    /**
     * Created once and kept across reconnects, unlike dataQueue, which start recreates and stop
     * sets to null; put blocks once 1024 entries are waiting.
     */
    protected BlockingQueue<byte[]> commandQueue = new ArrayBlockingQueue<byte[]>(1024);
    protected BlockingQueue<byte[]> dataQueue;

    /**
     * Only the first call's context is kept, and the Bluetooth state listener is registered once,
     * together with the instance.
     */
    public static synchronized ConnectionManager shareInstance(Context context) {
        if (instance == null) {
            instance = new ConnectionManager();
            instance.context = context;

            FiotBluetoothUtils.listenBluetoothState(context, new FiotBluetoothUtils.FioTBluetoothStateListener() {
                @Override
                public void onBluetoothOff() {
                    instance.stopWithoutRestart();
                }

                @Override
                public void onBluetoothOn() {
                    instance.restart();
                }
            });
        }

        return instance;
    }

    /**
     * Returns null until shareInstance has been called.
     */
    public static synchronized ConnectionManager getInstance() {
        return instance;
    }

    public void restart() {
        Log.i(TAG, "restart: ");
        // Scanning may start only from None, so a call during a scan or while a link is open is
        // ignored.
        if (!switchStateIsValid(currentState, State.Scanning)){
            Log.w(TAG, "restart: incorrect state, current: " + currentState + ", new: " + State.Scanning);
            return;
        }

        currentState = State.Scanning;

        FioTScanManager scanManager = new FioTScanManager();

        try {
            List<ScanFilter> filters = new ArrayList<>();
            // The scan filters on the name "SOLAR"; onFoundDevice then compares name and address
            // case-insensitively with the saved choice.
            filters.add(new ScanFilter.Builder().setDeviceName("SOLAR").build());
            scanManager.start(filters, null, new FioTScanManager.ScanManagerListener() {
                @Override
                public void onFoundDevice(FioTBluetoothDevice bluetoothDevice, ScanResult result) {
                    if (bluetoothDevice.getBluetoothDevice().getName().equalsIgnoreCase(Utils.getSolarBoxName(context)) &&
                            bluetoothDevice.getBluetoothDevice().getAddress().equalsIgnoreCase(Utils.getSolarBoxAddress(context))) {
                        Log.i(TAG, "onFoundDevice: " + bluetoothDevice.getBluetoothDevice().getName());

                        // Stops the scan before connecting so a later advertisement from the same
                        // device cannot start a second connection.
                        scanManager.stop();
                        start(bluetoothDevice);
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    // nothing todo
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Puts the state back to None so a later restart can scan again.
            currentState = State.None;
        }
    }

    public void start(FioTBluetoothDevice bluetoothDevice) {
        // Allowed from None or Scanning, so a device can be connected directly without a scan.
        if (!switchStateIsValid(currentState, State.Initializing)){
            Log.w(TAG, "start: incorrect state, current: " + currentState + ", new: " + State.Initializing);
            return;
        }
        currentState = State.Initializing;
        EventBus.getDefault().postSticky(new SetupEvent("Connecting ..."));

        // save current device infomation
        Utils.saveChoseSolarBox(bluetoothDevice.getBluetoothDevice().getName(), bluetoothDevice.getBluetoothDevice().getAddress(), context);

        connectionHandler = new ConnectionHandler(bluetoothDevice);
        fioTManager = connectionHandler.open(context, this);
        // If open returned null, the state stays Initializing and no worker is started; restart is
        // then refused until stop has moved the state to None.
        if (fioTManager != null) {
            dataQueue = new ArrayBlockingQueue<byte[]>(1024);

            // Commands parsed from commandQueue are passed to this handler.
            taskHandler = new TaskHandler(context, this);
            commandParseTask = new CommandParseTask(context, commandQueue, taskHandler);
            commandParseTask.start();

            parseDataTask = new ParseDataTask(dataQueue);
            parseDataTask.start();

            connectionIO = new ConnectionIO(fioTManager);
            // start transmit token; the task kept from an earlier link is handed this link's IO
            if (transmitTokenTask == null) {
                transmitTokenTask = new TransmitTokenTask(connectionIO);
                transmitTokenTask.start();
            } else {
                transmitTokenTask.setConnectionIO(connectionIO);
            }
        }
    }

    /**
     * Allowed from any state except None, so a second stop does nothing. Each worker is
     * interrupted or terminated and cleared so that start creates fresh ones. fioTManager,
     * connectionIO and transmitTokenTask are kept, so isConnected still asks the old manager.
     */
    private void stop() {
        if (!switchStateIsValid(currentState, State.None)){
            Log.w(TAG, "stop: incorrect state, current: " + currentState + ", new: " + State.None);
            return;
        }
        currentState = State.None;
        try {
            if (connectionHandler != null) {
                connectionHandler.close();
                connectionHandler = null;
            }

            if (commandParseTask != null) {
                commandParseTask.interrupt();
                commandParseTask = null;
            }

            if (parseDataTask != null) {
                parseDataTask.interrupt();
                parseDataTask = null;
            }

            if (setTimeTask != null) {
                setTimeTask.terminate();
                setTimeTask = null;
            }

            if (setTokenTask != null) {
                setTokenTask.terminate();
                setTokenTask = null;
            }

            if (handShakeTask != null) {
                handShakeTask.terminate();
                handShakeTask = null;
            }

            dataQueue = null;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopAndRestart() {
        stop();
        // connectionIO still holds the previous link's IO because stop does not clear it; when the
        // task succeeds, scanning starts again.
        ReconnectTask reconnectTask = new ReconnectTask("Reconnect", context, connectionIO, new BluetoothTask.BluetoothTaskListener() {
            @Override
            public void onTaskSucceed() {
                restart();
            }

            @Override
            public void onTaskFailed() {
            }
        });
        reconnectTask.start();
    }

    public void stopWithoutRestart() {
        stop();
    }

    public void sendUpdateFirmwareRequest() {
        if (connectionIO != null) {
            // Sent only while an IO exists; at 5 bytes it fits one queued write.
            byte[] command = new byte[] {(byte) 0x5A, (byte) 0x5A, (byte) 0xA5, (byte) 0xA5, (byte) 0x00};
            connectionIO.write(SolarBoxDevice.FIRMWARE_CHARACTERISTICS, command);
        }
    }

    public boolean isConnected() {
        // Reports false when no link has been opened.
        return fioTManager != null ? fioTManager.isConnected() : false;
    }

    public TransmitTokenTask getTransmitTokenTask() {
        return transmitTokenTask;
    }

    // FIOT BLE LISTENER
    @Override
    public void onConnectFail(int errorCode) {
        // Sticky, so a subscriber that registers later still gets the latest status text.
        EventBus.getDefault().postSticky(new SetupEvent("Connect failed. Restart in 10s ..."));
        stopAndRestart();
    }

    @Override
    public void onConnected() {
        Log.i(TAG, "onConnected: ");
        EventBus.getDefault().postSticky(new SetupEvent("Handshaking ..."));
        handShakeTask = new HandShakeTask("Handshake", context, connectionIO, new BluetoothTask.BluetoothTaskListener() {
            @Override
            public void onTaskSucceed() {
            }

            @Override
            public void onTaskFailed() {
                stopAndRestart();
            }
        });
        // User interaction is enabled once connected and disabled again in onDisconnected.
        DisableUserInteraction.createInstance(context).enableUserInteract();
        handShakeTask.start();
    }

    @Override
    public void onDisconnected(FioTManager fioTManager) {
        EventBus.getDefault().postSticky(new SetupEvent("Disconnected. Restart in 10s ..."));
        stopAndRestart();
        DisableUserInteraction.createInstance(context).disableUserInteract();
    }

    @Override
    public void onNotify(FioTBluetoothCharacteristic fioTBluetoothCharacteristic) {
        // Each notification is logged, saved, echoed back on the echo characteristic and followed
        // by a 300 ms pause before it is routed. Log-characteristic values go to commandQueue and
        // post-data values go to dataQueue; any other UUID is only logged and echoed.
        Log.i(TAG, "onNotify: " + fioTBluetoothCharacteristic.getUuid().toString() + ", " + ByteUtils.toHexString(fioTBluetoothCharacteristic.getCharacteristic().getValue()));
        LogPost.saveData("onNotify: " + fioTBluetoothCharacteristic.getUuid().toString() + ", " + ByteUtils.toHexString(fioTBluetoothCharacteristic.getCharacteristic().getValue()));
        connectionIO.write(SolarBoxDevice.ECHO_CHARACTERISTICS, fioTBluetoothCharacteristic.getCharacteristic().getValue());
        // Blocks the callback thread for 300 ms on every notification.
        SystemClock.sleep(300);
        if (fioTBluetoothCharacteristic.getUuid().toString().equalsIgnoreCase(SolarBoxDevice.LOG_CHARACTERISTICS)) {
            try {
                commandQueue.put(fioTBluetoothCharacteristic.getCharacteristic().getValue());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else if (fioTBluetoothCharacteristic.getUuid().toString().equalsIgnoreCase(SolarBoxDevice.POST_DATA_CHARACTERISTICS)) {
            try {
                dataQueue.put(fioTBluetoothCharacteristic.getCharacteristic().getValue());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRead(FioTBluetoothCharacteristic fioTBluetoothCharacteristic) {
        Log.d(TAG, "onRead: " + fioTBluetoothCharacteristic.getUuid().toString() + "-" + ByteUtils.toHexString(fioTBluetoothCharacteristic.getCharacteristic().getValue()));
    }

    @Override
    public void onReadRSSI(int i) {
    }


    /**
     * Allowed moves are None from any other state, Initializing from None or Scanning, Done from
     * Initializing, and Scanning from None. For example, a restart while Initializing gets false
     * here and is ignored.
     */
    protected boolean switchStateIsValid(State currentS, State newS){
        boolean result = false;
        if (newS == State.None){
            result = (currentS != State.None);
        }
        else if (newS == State.Initializing){
            result = (currentS == State.None || currentS == State.Scanning);
        }
        else if (newS == State.Done){
            result = (currentS == State.Initializing);
        }
        else if (newS == State.Scanning){
            result = (currentS == State.None);
        }

        return result;
    }
}
