/*
 * Sends the token table from GetTokenManager's response to the device over the fff9
 * characteristic. impl refuses an empty list; otherwise SendToken runs sendTokenToDevice in the
 * background and reports the outcome on the main thread. The transfer begins with an 8-byte
 * length-and-checksum header, followed by the 4-byte device id. Unless is_unlock is set, it
 * continues with a 1000-byte type buffer and a 3000-byte token buffer. getBufferTypeArray and
 * getBufferTokenArray build the same bytes as sendBufferType and sendBufferToken, so the checksum
 * covers exactly what is sent afterwards.
 */
package co.belretor.m2m.ble.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import co.belretor.m2m.Log.LogPost;
import co.belretor.m2m.activity.setup.SetupEvent;
import co.belretor.m2m.ble.ConnectionIO;
import co.belretor.m2m.phong.utils.StringUtils;
import co.belretor.m2m.token.GetTokenManager;
import co.belretor.m2m.token.PostTokenResponse;
import co.belretor.m2m.utils.Utils;

import com.bluetooth.le.utils.ByteUtils;

import java.nio.ByteOrder;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class SetTokenTask extends BluetoothTask {

    private static final String TAG = "SetTokenTask";

    public SetTokenTask(String name, Context context,
            ConnectionIO connectionIO,
            BluetoothTaskListener bluetoothTaskListener) {
        super(name, context, connectionIO, bluetoothTaskListener);
        this.enableSchedule = false;
    }

    @Override
    public void impl() {
        // An empty list fails at once with nothing written; the buffer loops read entries 0 to 9,
        // so a list of fewer than ten throws inside sendTokenToDevice and is reported as failure.
        if(GetTokenManager.getTokenResponse().list_token.size() > 0) {
            new SendToken().execute(GetTokenManager.getTokenResponse());
        } else {
            responseFailed();
        }
    }

    private byte[] getDeviceIdByteArray() {
        // deviceId
        int number = Integer.parseInt(Utils.getDeviceId(context));
        // The device id is parsed as a decimal int, so a non-numeric id throws
        // NumberFormatException.
        byte[] deviceIdByteArray = ByteUtils.integerToByteArray(number, ByteOrder.BIG_ENDIAN);
        return deviceIdByteArray;
    }

    private byte[] getBufferTypeArray() {
        // 1000 bytes hold up to 500 two-byte entries; unused slots stay zero and add nothing to
        // the checksum.
        byte[] typeArray = new byte[1000];
        int count = 0;
        for (int i = 0; i < 10; i++) {
            ArrayList<String> listStatus = GetTokenManager.getTokenResponse().list_token.get(i).status;

            for (String s : listStatus) {
                String str;
                // A status of "1" sends type 0, anything else sends the entry's type, e.g.
                // statuses ["0","1"] with type "30" give 00 1E 00 00.
                if(s.equalsIgnoreCase("1"))
                    str = "0";
                else
                    str = GetTokenManager.getTokenResponse().list_token.get(i).type;
                int num = Integer.parseInt(str);
                byte[] type = ByteUtils.integerToByteArray(num, ByteOrder.BIG_ENDIAN);
                typeArray[count++] = type[2];
                typeArray[count++] = type[3];
            }
        }

        return typeArray;
    }

    private byte[] getBufferTokenArray() {
        // 3000 bytes hold up to 500 tokens of 6 bytes each, the low 48 bits of each token's long
        // value.
        byte[] tokenArray = new byte[3000];
        int count = 0;
        for (int i = 0; i < 10; i++) {
            ArrayList<String> list = GetTokenManager.getTokenResponse().list_token.get(i).list_token;
            for (String strToken : list) {
                long num = StringUtils.convertToLong(strToken);
                byte[] tmp = ByteUtils.longToByteArray(num, ByteOrder.BIG_ENDIAN);
                byte[] bytes = new byte[]{tmp[2], tmp[3], tmp[4], tmp[5], tmp[6], tmp[7]};
                ByteUtils.append(tokenArray, bytes, (count++)*6);
            }
        }
        return tokenArray;
    }

    private void sendBufferLengthAndCRC() {

        byte[] crc = getCRC();
        byte[] len;
        // 4 covers only the device id; 4004 is 4 + 1000 + 3000, the id plus both buffers.
        if(GetTokenManager.getTokenResponse().is_unlock)
            len = ByteUtils.integerToByteArray(4, ByteOrder.BIG_ENDIAN);
        else
            len = ByteUtils.integerToByteArray(4004, ByteOrder.BIG_ENDIAN);

        // Header is the 4-byte length followed by the 4-byte checksum.
        byte[] bytes = ByteUtils.concatenate(len, crc);
        connectionIO.write("0000fff9-0000-1000-8000-00805f9b34fb", bytes);
        SystemClock.sleep(300);
    }

    private byte[] getCRC() {
        // The checksum is a plain sum of unsigned byte values, e.g. 01 FF adds 1 + 255 = 256; in
        // unlock mode it stays zero.
        int crc32 = 0;
        if(!GetTokenManager.getTokenResponse().is_unlock) {
            byte[] device_id = getDeviceIdByteArray();
            for (byte b : device_id) {
                crc32 += (b & 0xff);
            }

            byte[] bufferType = getBufferTypeArray();
            for (byte b : bufferType) {
                crc32 += (b & 0xff);
            }

            byte[] bufferToken = getBufferTokenArray();
            for (byte b : bufferToken) {
                crc32 += (b & 0xff);
            }
        }

        return ByteUtils.integerToByteArray(crc32, ByteOrder.BIG_ENDIAN);
    }


    private void sendBufferDeviceId(PostTokenResponse response) {
        LogPost.saveData(context, "sendBufferDeviceId");
        // deviceId
        int number = Integer.parseInt(Utils.getDeviceId(context));
        byte[] id_device = ByteUtils.integerToByteArray(number, ByteOrder.BIG_ENDIAN);

        connectionIO.write("0000fff9-0000-1000-8000-00805f9b34fb", id_device);
        SystemClock.sleep(300);
        Log.i(TAG, "sendBufferDeviceId: done");
    }

    private void sendBufferType(PostTokenResponse response) {
        LogPost.saveData(context, "sendBufferType");
        byte[] typeArray = new byte[1000];
        int count = 0;
        for (int i = 0; i < 10; i++) {
            ArrayList<String> listStatus = response.list_token.get(i).status;

            for (String s : listStatus) {
                String str;
                if(s.equalsIgnoreCase("1"))
                    str = "0";
                else
                    str = response.list_token.get(i).type;
                // Same encoding as getBufferTypeArray, which keeps the sent bytes equal to those
                // summed in getCRC.
                int num = Integer.parseInt(str);
                byte[] type = ByteUtils.integerToByteArray(num, ByteOrder.BIG_ENDIAN);
                typeArray[count++] = type[2];
                typeArray[count++] = type[3];
            }
        }

        // No pause follows here; sendTokenToDevice sleeps 2000 ms before the token buffer is
        // written.
        connectionIO.write("0000fff9-0000-1000-8000-00805f9b34fb", typeArray);
        Log.i(TAG, "sendBufferType: done");
    }

    private void sendBufferToken(PostTokenResponse response) {
        LogPost.saveData(context, "sendBufferToken");
        byte[] tokenArray = new byte[3000];
        int count = 0;
        for (int i = 0; i < 10; i++) {
            ArrayList<String> list = response.list_token.get(i).list_token;
            for (String strToken : list) {
                long num = StringUtils.convertToLong(strToken);
                byte[] tmp = ByteUtils.longToByteArray(num, ByteOrder.BIG_ENDIAN);
                byte[] bytes = new byte[]{tmp[2], tmp[3], tmp[4], tmp[5], tmp[6], tmp[7]};
                ByteUtils.append(tokenArray, bytes, (count++)*6);
            }

        }

        connectionIO.write("0000fff9-0000-1000-8000-00805f9b34fb", tokenArray);
        Log.i(TAG, "sendBufferToken: done");
    }

    private boolean sendTokenToDevice(PostTokenResponse response) {
        Log.i(TAG, "startSendHeader sending");
        Log.i(TAG, "sendTokenToDevice: " + GetTokenManager.getTokenResponse().is_unlock);
        LogPost.saveData(context, "Send token to device");
        EventBus.getDefault().postSticky(new SetupEvent("Sending token table ..."));
        try {

            // The order is fixed: header first, then device id, then type and token buffers; the
            // length in the header tells which of these follow.
            sendBufferLengthAndCRC();
            sendBufferDeviceId(response);
            if(!GetTokenManager.getTokenResponse().is_unlock) {
                sendBufferType(response);
                SystemClock.sleep(2000);
                sendBufferToken(response);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogPost.saveData(context, "Send toke to device error");
            return false;
        }
        return true;
    }

    class SendToken extends AsyncTask<PostTokenResponse, Void, Boolean> {

        @Override
        protected Boolean doInBackground(PostTokenResponse... params) {
            return sendTokenToDevice(params[0]);
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            super.onPostExecute(sent);
            // Runs on the main thread after doInBackground, so the task listener is always called
            // there.
            if (sent)
                responseSuccess();
            else
                responseFailed();
        }
    }
}
