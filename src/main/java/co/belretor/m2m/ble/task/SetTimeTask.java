/*
 * Writes the current time and two day counts to the device's fffa characteristic. impl chooses
 * where they come from. When Constant.ENABLE_LOCAL_CLOCK is set, it uses ClockService's time, and
 * only if that time is valid, with zero for both counts. Otherwise it asks GetDeviceInfoManager
 * for this device's info and uses its time, used_days and remain_days. In both cases SendTime does
 * the writes off the main thread through setParameter, one value at a time.
 */
package co.belretor.m2m.ble.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import co.belretor.m2m.Log.LogPost;
import co.belretor.m2m.ble.ClockService;
import co.belretor.m2m.ble.ConnectionIO;
import co.belretor.m2m.phong.utils.DateTimeUtils;
import co.belretor.m2m.utils.Constant;
import co.belretor.m2m.utils.Utils;

import com.bluetooth.le.utils.ByteUtils;

import java.nio.ByteOrder;
import java.util.Date;
import java.util.TimeZone;

public class SetTimeTask extends BluetoothTask {

    private static final String TAG = "SetTimeTask";
    public SetTimeTask(String name, Context context,
            ConnectionIO connectionIO,
            BluetoothTaskListener listener) {
        super(name, context, connectionIO, listener);
        this.enableSchedule = false;
    }

    @Override
    public void impl() {
        Log.i(TAG, "Setting time ...");
        LogPost.saveData("Setting time ...");
        if (Constant.ENABLE_LOCAL_CLOCK) {
            Long time = getTimeFromManualClock();
            // With no valid clock time nothing is written and impl returns without further action.
            if (time != null) {
                new SendTime().execute(new Long(time), new Integer(0), new Integer(0));
            }
        } else {
            getTimeFromServer();
        }
    }


    private void setParameter(byte[] parameter) {
        // Runs before every write, and the 500 ms sleep spaces the writes, so one SendTime run
        // takes at least 1.5 seconds.
        connectionIO.clearWriteQueue("0000fffa-0000-1000-8000-00805f9b34fb");
        connectionIO.write("0000fffa-0000-1000-8000-00805f9b34fb", parameter);
        SystemClock.sleep(500L);
    }

    private Long getTimeFromManualClock() {
        Long current_time = null;
        if (ClockService.shareInstance(context).isTimeValid()) {
            current_time = ClockService.shareInstance(context).getCurrent_time();
            Log.i(TAG, "setTime: get time from clock " + DateTimeUtils.epochToString(current_time, "dd/MM/yyyy HH:mm:ss"));
            LogPost.saveData("setTime: get time from clock " + DateTimeUtils.epochToString(current_time, "dd/MM/yyyy HH:mm:ss"));
        } else {
            Log.i(TAG, "setTime: can't get valid time");
            LogPost.saveData("setTime: can't get valid time");
        }
        return current_time;
    }

    private void getTimeFromServer() {
        LogPost.saveData(null, "Getting time from server ...");
        GetDeviceInfoManager getDeviceInfoManager = new GetDeviceInfoManager();
        getDeviceInfoManager.getDeviceInfo(Utils.getDeviceId(context), new GetDeviceInfoManager.GetDeviceInfoListener() {

            @Override
            public void didGetDeviceInfo(GetDeviceInfoManager.State result, String message) {
                Log.i(TAG, "didGetDeviceInfo: " + message);

                // On any result other than SUCCESS the callback only logs, and nothing is sent.
                if (result == GetDeviceInfoManager.State.SUCCESS) {
                    int used_days = getDeviceInfoManager.getResponse().body().info.used_days;
                    int remain_days = getDeviceInfoManager.getResponse().body().info.remain_days;
                    int time = getDeviceInfoManager.getResponse().body().info.time;
                    new SendTime().execute(new Long(time), new Integer(used_days), new Integer(remain_days));
                }
            }
        });
    }

    // check time zone
    private int getCurrentTimeZoneOffsetSeconds() {
        TimeZone tz = TimeZone.getDefault();
        Date now = new Date();
        // getOffset gives milliseconds for this instant, daylight saving included; dividing by
        // 1000 gives seconds, so UTC+7 yields 25200.
        int offsetFromUtc = tz.getOffset(now.getTime())/1000;
        return offsetFromUtc;
    }

    private class SendTime extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {
            Log.i(TAG, "doInBackground: " + params[0] + ", " + params[1] + ", " + params[2]);
            // The time is shifted by the local offset in seconds and written as an 8-byte
            // big-endian long, e.g. 1000 at UTC+7 becomes 26200.
            byte[] time = ByteUtils.longToByteArray((long) params[0] + getCurrentTimeZoneOffsetSeconds(), ByteOrder.BIG_ENDIAN);
            setParameter(time);
            // Bytes 2 and 3 of the 4-byte big-endian int are its low 16 bits, so 300 becomes 01 2C
            // and values above 65535 lose their high bits.
            byte[] remainTimeBytes = ByteUtils.subByteArray(ByteUtils.integerToByteArray((Integer)params[1], ByteOrder.BIG_ENDIAN), 2, 2);
            byte[] useTimeBytes = ByteUtils.subByteArray(ByteUtils.integerToByteArray((Integer)params[2], ByteOrder.BIG_ENDIAN), 2, 2);
            // The value from the third argument is written first, then the one from the second.
            setParameter(useTimeBytes);
            setParameter(remainTimeBytes);
            return null;
        }
    }
}
