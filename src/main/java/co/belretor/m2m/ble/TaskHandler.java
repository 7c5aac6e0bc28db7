/*
 * Drives the box setup sequence in response to callbacks from CommandParseTask. It reads and
 * writes the shared ConnectionManager's handShakeTask, setTokenTask, setTimeTask,
 * transmitTokenTask, currentState and connectionIO. Each answer confirms the pending task with
 * responseSuccess and then starts the next step. Setting the token leads to setting the time, and
 * time success moves the state to Done and resends queued tokens. A failed firmware setup also
 * continues with setting the time. Progress is posted as sticky SetupEvents on EventBus.
 */
package co.belretor.m2m.ble;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import co.belretor.m2m.activity.setup.SetupEvent;
import co.belretor.m2m.ble.task.BluetoothTask;
import co.belretor.m2m.ble.task.CommandParseTask;
import co.belretor.m2m.ble.task.SetTimeTask;
import co.belretor.m2m.ble.task.SetTokenTask;
import co.belretor.m2m.ble.task.TransmitTokenTask;
import co.belretor.m2m.utils.Constant;
import co.belretor.m2m.utils.Utils;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

public class TaskHandler implements CommandParseTask.CommandParseTaskListener {

    private static final String TAG = "TaskHandler";
    private ConnectionManager connectionManager;
    private Context context;

    public TaskHandler(Context context, ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
        this.context = context;
    }

    @Override
    public void didSetupFirmwareSuccess() {
        Log.i(TAG, "didSetupFirmwareSuccess: ");
    }

    @Override
    public void didSetupFirmwareFail() {
        Log.i(TAG, "didSetupFirmwareFail: ");
        // A firmware failure does not end setup; it falls through to the set-time step.
        requestSetTime();
    }

    @Override
    public void requestSendHeaderFlashFirmware() {
        // Sticky posting lets a subscriber that registers later still receive the latest status
        // text.
        EventBus.getDefault().postSticky(new SetupEvent("Flashing firmware ..."));
        // The handshake is marked done before the header is sent. An IOException is handled as a
        // failed firmware setup.
        connectionManager.handShakeTask.responseSuccess();

        try {
            FlashFirmware.sendHeader(context, connectionManager.connectionIO);
        } catch (IOException e) {
            e.printStackTrace();
            didSetupFirmwareFail();
        }
    }

    @Override
    public void requestSendBodyFlashFirmware() {
        EventBus.getDefault().postSticky(new SetupEvent("Flashing firmware ..."));
        try {
            FlashFirmware.sendBody(context, connectionManager.connectionIO);
        } catch (IOException e) {
            e.printStackTrace();
            didSetupFirmwareFail();
        }

    }

    @Override
    public void requestSendBodyUpdateFirmware() {
        EventBus.getDefault().postSticky(new SetupEvent("Updating firmware ..."));
        // The version comes from didGetDeviceVersion, which stored it. startSendBody writes the
        // body only when this version is below Constant.VERSION_DEFAULT_FIRMWARE.
        int deviceVersion = Utils.getSolarBoxDeviceVersion(context);
        UpdateDefaultFirmware.startSendBody(context, deviceVersion, connectionManager.connectionIO);
    }

    @Override
    public void requestTestToken(byte[] readableToken) {
    }

    @Override
    public void requestSetTime() {
        // Marks the token step answered before starting the time step; setTokenTask is null if no
        // token task was ever created.
        if (connectionManager.setTokenTask != null) {
            connectionManager.setTokenTask.responseSuccess();
        }
        EventBus.getDefault().postSticky(new SetupEvent("Setting time ..."));
        connectionManager.setTimeTask = new SetTimeTask("Set time", context, connectionManager.connectionIO, new BluetoothTask.BluetoothTaskListener() {
            @Override
            public void onTaskSucceed() {
            }

            @Override
            public void onTaskFailed() {
                // A set-time failure stops the whole connection and restarts it.
                connectionManager.stopAndRestart();
            }
        });

        connectionManager.setTimeTask.start();
    }

    @Override
    public void didSetTimeSuccess() {
        Log.i(TAG, "didSetTimeSuccess: ");
        // The move to Done happens only if switchStateIsValid allows it. Otherwise the event is
        // logged, and neither the time task nor the token queue is touched.
        if (connectionManager.switchStateIsValid(connectionManager.currentState, ConnectionManager.State.Done)) {
            connectionManager.currentState = ConnectionManager.State.Done;
            EventBus.getDefault().postSticky(new SetupEvent("Set time success"));

            if (connectionManager.setTimeTask != null) {
                connectionManager.setTimeTask.responseSuccess();
            }

            // The shared manager's transmit task is reset: its queue is emptied and it gets the
            // current connectionIO. It is then told to send tokens not yet sent.
            if (connectionManager.shareInstance(context).getTransmitTokenTask()!= null) {
                connectionManager.shareInstance(context).getTransmitTokenTask().getQueue().clear();
                connectionManager.shareInstance(context).getTransmitTokenTask().setConnectionIO(connectionManager.connectionIO);
                Bundle data = new Bundle();
                data.putString(TransmitTokenTask.COMMAND_NAME, TransmitTokenTask.TRANSMIT_NOT_SEND_TOKEN);

                // Delivered through the task's Handler, so the send runs later on that handler's
                // thread, not inside this callback.
                Message message = new Message();
                message.setData(data);
                connectionManager.shareInstance(context).getTransmitTokenTask().handler.sendMessage(message);
            }
        } else {
            Log.w(TAG, "didSetTimeSuccess: incorrect state, current: " + connectionManager.currentState + ", new: " + ConnectionManager.State.Done);
        }
    }

    @Override
    public void didRequestSetToken() {
        EventBus.getDefault().postSticky(new SetupEvent("Setting token table ..."));
        connectionManager.setTokenTask = new SetTokenTask("Set token", context, connectionManager.connectionIO, new BluetoothTask.BluetoothTaskListener() {
            @Override
            public void onTaskSucceed() {
            }

            @Override
            public void onTaskFailed() {
                Log.i(TAG, "onTaskFailed: Set token fail");
            }
        });
        connectionManager.setTokenTask.start();
    }

    private boolean isSameDeviceId(int devId) {
        // Integer.parseInt throws NumberFormatException if the stored id is null or not a decimal
        // number.
        int serverDevId = Integer.parseInt(Utils.getDeviceId(context));
        return serverDevId == devId;
    }

    private boolean isCorrectId(int deviceId) {
        // Example with the flag off and stored id "5": deviceId 0 is accepted without parsing, 5
        // is accepted and 7 is rejected. Short-circuiting means the stored id is parsed only for
        // non-zero ids.
        return Constant.ENABLE_CONNECT_WITH_DIFFERENT_DEVICE_ID || deviceId == 0 || (isSameDeviceId(deviceId) && (deviceId != 0));
    }

    public boolean isCorrectDeviceType(byte data) {
        FirmwareType firmwareType = VersionUtils.getFirmwareType(data);
        String sku = Utils.getSolarBoxDeviceSku(context);
        Log.d(TAG, "isCorrectDeviceType: sku = " + sku);
        Log.d(TAG, "isCorrectDeviceType: firmwareType = " + firmwareType);
        boolean isCorrectDeviceType = false;
        // A null SKU or UNKNOWN type gives false, and any SKU other than TR-70 or TR-140 also
        // gives false. Example: SKU "tr-70" with byte 0x45 maps to TR_70_RTC and returns true;
        // byte 0x85 maps to TR_140 and returns false.
        if (sku != null && firmwareType != FirmwareType.UNKNOWN) {
            if (sku.equalsIgnoreCase("TR-70")) {
                isCorrectDeviceType = (firmwareType == FirmwareType.TR_70_NO_RTC) ||(firmwareType == FirmwareType.TR_70_RTC);
            }
            else if (sku.equalsIgnoreCase("TR-140")) {
                isCorrectDeviceType = (firmwareType == FirmwareType.TR_140);
            }
        }
        return isCorrectDeviceType;
    }

    private String convertFirmwareTypeToString(FirmwareType firmwareType) {
        String type = "";
        // Both TR-70 variants map to the same SKU text; UNKNOWN leaves the empty string.
        switch (firmwareType) {
            case TR_140: {
                type = "TR-140";
                break;
            }
            case TR_70_RTC: {
                type = "TR-70";
                break;
            }
            case TR_70_NO_RTC: {
                type = "TR-70";
                break;
            }
        }
        return type;
    }

    @Override
    public boolean didGetDeviceVersion(int version, int deviceId, byte versionData) {
        // The result is inverted: true means the device was rejected, false means it was accepted
        // and its version saved.
        boolean isGetError = true;
        // The handshake is confirmed whatever the outcome of the checks below.
        if (connectionManager.handShakeTask!=null)
            connectionManager.handShakeTask.responseSuccess();
        if (!isCorrectId(deviceId)) {
            EventBus.getDefault().postSticky(new SetupEvent("Device is already setup with id " + deviceId + "\nPlease enter correct information and try again"));
        }
        else if (!isCorrectDeviceType(versionData)){
            String sku = Utils.getSolarBoxDeviceSku(context);
            // Example: SKU "TR-140" with byte 0x05 produces "You buy device TR-140." followed by
            // "But you setup device TR-70".
            String message = "You buy device " + sku + ".\n" + "But you setup device " + convertFirmwareTypeToString(VersionUtils.getFirmwareType(versionData));
            EventBus.getDefault().postSticky(new SetupEvent(message));
        }
        else {
            Log.d(TAG, "didGetDeviceVersion() called with: version = [" + version + "], deviceId = [" + deviceId + "]");
            Utils.saveSolarBoxDeviceVersion(context, version);
            isGetError = false;
        }

        return isGetError;
    }

    @Override
    public void didResponseTransmitToken(byte[] data) {

        // The raw response bytes travel under RESPONSE_TAG, with TRANSMIT_HANDLE_RESPONSE telling
        // the transmit task's handler how to treat them.
        Bundle bundle = new Bundle();
        bundle.putString(TransmitTokenTask.COMMAND_NAME, TransmitTokenTask.TRANSMIT_HANDLE_RESPONSE);
        bundle.putByteArray(TransmitTokenTask.RESPONSE_TAG, data);

        Message msg = new Message();
        msg.setData(bundle);
        connectionManager.transmitTokenTask.handler.sendMessage(msg);
    }
}
