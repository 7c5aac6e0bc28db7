/*
 * Keeps a Bluetooth LE link to a solar box device and drives its setup, token upload, clock
 * setting, firmware flashing and data collection. One shared instance registers for adapter on/off
 * broadcasts and configures a FioTConnectManager with the device service and six characteristics.
 * Connection callbacks start chains of one-shot timers (handshake, handshake check, reconnect,
 * delayed firmware writes), each registered with TimerManager so a single removeAllTask call
 * cancels every pending step. Notifications on the log characteristic are dispatched by their byte
 * 0 and byte 3 into the firmware, token and time flows. Notifications on the post characteristic
 * are joined into 40-byte records, decoded into SolarBoxData, stored and posted. State such as the
 * reconnecting flag, handshake counters, receive buffer, versions and firmware path is shared
 * between BLE callbacks, timer threads, an executor thread and the main looper.
 */
package co.belretor.m2m.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import co.belretor.m2m.Log.LogPost;
import co.belretor.m2m.R;
import co.belretor.m2m.token.GetTokenManager;
import co.belretor.m2m.data.PostManager;
import co.belretor.m2m.data.SolarBoxData;
import co.belretor.m2m.data.Token;
import co.belretor.m2m.database.RealmDatabase;
import co.belretor.m2m.disable_ui.DisableUserInteraction;
import co.belretor.m2m.gps.AlarmGetGPS;
import co.belretor.m2m.phong.utils.ByteUtils;
import co.belretor.m2m.phong.utils.StringUtils;
import co.belretor.m2m.token.PostTokenResponse;
import co.belretor.m2m.utils.Constant;
import co.belretor.m2m.utils.TimerManager;
import co.belretor.m2m.utils.Utils;

import com.bluetooth.le.FioTBluetoothCharacteristic;
import com.bluetooth.le.FioTBluetoothService;
import com.bluetooth.le.FioTConnectManager;
import com.loopj.android.http.HttpGet;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import io.realm.RealmResults;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class FioTBluetoothManager {
    private static final String TAG = "FioTBluetoothManager";
    /**
     * Timeout in milliseconds passed to both connect and reConnect.
     */
    private static final int CONNECT_TIMEOUT_MILLI = 10000;
    /**
     * Set once by createInstance; getInstance returns null until createInstance has run.
     */
    private static FioTBluetoothManager instance = null;
    /**
     * Rebuilt by every constructor call and used only to register mBluetoothReceiver.
     */
    private static IntentFilter bluetoothFilter;
    private FioTConnectManager connectManager;
    private Context mContext;
    private SolarBoxDevice solarbox;

    /**
     * Cleared just before each handshake write and set when a handshake reply code arrives;
     * volatile because the check-handshake timer thread reads it.
     */
    private volatile boolean hasReceiveHandshakeData;
    /**
     * Handshake attempts since the last reply; incremented by each createHandshakeTask run and
     * reset to 0 on a reply or after the fourth failed check.
     */
    private int numHandShake;

    private String devAddress, devName;
    private Timer parseDataTimer;
    /**
     * Number of bytes of the current post record already copied into receiverArray; read and
     * written under lockParseData.
     */
    private int receiverCount = 0;
    /**
     * One post record is 40 bytes: a 4-byte header followed by the fields decoded in
     * parseReceiveData.
     */
    private byte[] receiverArray = new byte[40];
    /**
     * Serialises reConnect so two timer threads cannot both pass the reconnecting check.
     */
    private Object lock = new Object();
    private Object lockParseData = new Object();

    // get firmware
    public int versionServer;
    /**
     * Version byte reported by the device in a handshake reply; it is a signed byte, so values
     * above 127 arrive negative.
     */
    public int versionSolarbox;
    /**
     * Absolute path of the downloaded firmware file, read by writeHeaderUpdateFirmware and
     * writeBodyUpdateFirmware.
     */
    public String path_firmware;
    /**
     * Holds the version parsed by sendPost until the download finishes, so versionServer never
     * names a file that is not yet on disk.
     */
    private int versionTmp;

    /**
     * Single listener instance that initBLE attaches to each new FioTConnectManager; release
     * detaches it from the old one.
     */
    FioTConnectManager.FioTConnectManagerListener connectListener = new FioTConnectManager.FioTConnectManagerListener() {
        @Override
        public void onConnected() {
            LogPost.saveData(mContext, "ble connected");
            Log.i(TAG, "onStartListenNotificationComplete: ");
            if (Utils.hasSetup(mContext)) {
                DisableUserInteraction.createInstance(mContext).enableUserInteract();
            }


            if (mListener != null)
                mListener.onConnected();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    new AlarmGetGPS().onReceive(mContext, null);
                }
            });
            // Schedules the first handshake with no delay on its own timer thread, so the callback
            // returns before any write happens.
            createHandshakeTask();
        }

        @Override
        public void onConnectFail(int status) {
            LogPost.saveData(mContext, "ble connect fail");
            Log.i(TAG, "onConnectFail");
            // The flag must be false before createReconnectTask, otherwise reConnect five seconds
            // later would stop at its reconnecting guard.
            reconnecting = false;
            release();
            createReconnectTask();
        }

        @Override
        public void onDisconnected() {
            // Drops any half-received post record, so the next record after reconnecting must
            // start again with the header packet.
            receiverCount = 0;
            // Cancels every pending timer (handshake checks, delayed firmware writes, the set-time
            // fallback) before the reconnect task is added.
            TimerManager.shareInstance().removeAllTask();
            reconnecting = false;
            LogPost.saveData(mContext, "ble disconnected");
            if (Utils.hasSetup(mContext.getApplicationContext())) {
                DisableUserInteraction.createInstance(mContext).startCounter(0);
            }
            if (mListener != null)
                mListener.onDisconnected();
            release();
            createReconnectTask();
        }

        @Override
        public void onHasData(final byte[] value, FioTBluetoothCharacteristic characteristic) {
            Log.i(TAG, "onHasData: " + characteristic.characteristic.getUuid());
            Log.i(TAG, "onHasData: " + Arrays.toString(ByteUtils.toHex(value)));

            LogPost.saveData(mContext, "ble receive, lengh =  " + value.length + ", " + Arrays.toString(ByteUtils.toHex(value)));

            connectManager.write(solarbox.echo, value);
            SystemClock.sleep(200);
            // check value
            if (characteristic == solarbox.log) {

                if ((value[0] == 0x19 || value[0] == 0x20) && value[3] == 0x17) { // update firmware success
                    Log.i(TAG, "onReceiveData: update firmware success");
                    LogPost.saveData(mContext, "update firmware success");
                    if (mListener != null) {
                        mListener.onSetupFirmwareSuccess();
                    }
                } else if ((value[0] == 0x19 || value[0] == 0x20) && value[3] == 0x16) { // update firmware fail
                    LogPost.saveData(mContext, "update firmware fail");
                    Log.i(TAG, "onReceiveData: update firmware fail");
                    if (mListener != null) {
                        mListener.onSetupFirmwareFail();
                    }
                } else if (value[0] == 0x19 && value[3] == 0x19) { // send header firmware
                    // This reply also counts as a handshake answer, so the pending check task will
                    // not retry; the header write follows five seconds later.
                    hasReceiveHandshakeData = true;
                    numHandShake = 0;
                    createWriteHeaderFirmwareTask();
                } else if (value[0] == 0x19 && value[3] == 0x18) { // send body firmware
                    createSendBodyFirmwareTask();
                } else if (value[0] == 0x20 && value[3] == 0x20) { // rceive check handshake
                    hasReceiveHandshakeData = true;
                    numHandShake = 0;
                    versionSolarbox = value[4];
                    Utils.saveSolarBoxDeviceVersion(mContext, versionSolarbox);
                    Log.i(TAG, "versionSolarBox " + versionSolarbox);
                    LogPost.saveData(mContext, "versionSolarBox " + versionSolarbox);

                    // A one-thread executor runs the decision five seconds after the reply;
                    // calling shutdown right after schedule still lets the delayed task run,
                    // because the default policy of ScheduledThreadPoolExecutor keeps delayed
                    // tasks after shutdown.
                    ScheduledExecutorService worker =
                            Executors.newScheduledThreadPool(1);
                    Callable task = new Callable() {
                        @Override
                        public Object call() throws Exception {
                            // Checks run in this order: older device version starts a firmware
                            // update; otherwise byte 5 equal to 0 starts the token upload;
                            // otherwise byte 10 of 0x11 sets the clock and arms a ten-second
                            // fallback; otherwise byte 10 of 0x00 reports success. Any other byte
                            // 10 value does nothing. While versionServer is still 0, only a
                            // negative version byte selects the update branch.
                            if (versionSolarbox < versionServer) { // update
                                try {
                                    writeHeaderUpdateFirmware();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else if (value[5] == 0) {

                                setToken();

                            } else if (value[10] == 0x11) {// chua set time
                                setTime();

                                setTimeTimeoutTask();

                            } else if (value[10] == 0x00) { // set time success
                                // Cancels pending timers, including any setTimeTimeoutTask armed
                                // by an earlier setTime, before reporting success.
                                TimerManager.shareInstance().removeAllTask();
                                if (mListener != null) {
                                    LogPost.saveData(mContext, "Time is set");
                                    mListener.onSetupSuccess();
                                }
                            }
                            return null;
                        }
                    };
                    worker.schedule(task, 5, TimeUnit.SECONDS);
                    worker.shutdown();
                } else if (value[0] == 0x20 && value[3] == 0x18) { // send body update firmware
                    writeBodyUpdateFirmwareTask();
                } else if (value[0] == 0x24) {
                    // Byte 11 is the token type reported back by the device; it is compared as a
                    // decimal string with the type of the token sent last by test, and a mismatch
                    // is only logged.
                    Log.i(TAG, "token type: " + value[11]);
                    if (!(value[11] + "").equalsIgnoreCase(type)){
                        Log.e(TAG, "WRONG TYPE");
                    }
                    // Each token reply triggers the next test token on the main looper, so the
                    // list is walked one reply at a time.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            test();
                        }
                    });
                }
            } else if (characteristic == solarbox.post) {
                // Reassembles post records: while the buffer is empty, packets that do not start
                // with the header are dropped. The counts are checked for equality, so the timer
                // and the parse fire only when the running total is exactly 20 and exactly 40, for
                // example after two 20-byte notifications.
                synchronized (lockParseData) {
                    if (receiverCount == 0 && isNotFirstPacket(value)) {
                        Log.i(TAG, "onHasData: first post data packet");
                    } else {
                        ByteUtils.append(receiverArray, value, receiverCount);
                        receiverCount += value.length;
                        if (receiverCount == 20) {
                            parseDataTimer = new Timer();
                            // If the second half does not arrive within 1.5 s, the partial record
                            // is discarded by resetting the count under the same lock.
                            parseDataTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    Log.i(TAG, "run: receive data timeout");
                                    LogPost.saveData(mContext, "Receive data timeout");
                                    synchronized (lockParseData) {
                                        receiverCount = 0;
                                    }
                                }
                            }, 1500);
                        }
                        if (receiverCount == 40) {
                            // Cancels the 1.5 s discard timer armed when the count reached 20, so
                            // it cannot reset the count after this record is parsed.
                            parseDataTimer.cancel();
                            parseReceiveData();
                            receiverCount = 0;
                        }
                    }
                }
            }
        }
    };

    /**
     * Set by reConnect and cleared by connect failure, disconnection, adapter state changes and
     * handshake failure; volatile because timer threads and callbacks all touch it.
     */
    private volatile boolean reconnecting;
    /**
     * Adapter off cancels every pending timer; adapter on clears the flag and schedules a
     * reconnect five seconds later.
     */
    private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    TimerManager.shareInstance().removeAllTask();
                    LogPost.saveData(mContext, "Bluetooth off");
                    Log.i(TAG, "onBluetoothOff");
                    reconnecting = false;
                    break;
                case BluetoothAdapter.STATE_ON:
                    reconnecting = false;
                    LogPost.saveData(mContext, "Bluetooth on");
                    Log.i(TAG, "onBluetoothOn");
                    createReconnectTask();

                    break;
                }
            }
        }
    };
    private BluetoothManagerListener mListener;

    /**
     * Builds a fresh FioTConnectManager each time, registering the device service, the six
     * characteristics and connectListener. It runs from the constructor and again from each
     * reConnect, after release has detached the listener from the previous manager.
     */
    public void initBLE() {
        connectManager = new FioTConnectManager(mContext);

        ArrayList<FioTBluetoothService> services = new ArrayList<>();
        services.add(solarbox.service);

        ArrayList<FioTBluetoothCharacteristic> characteristics = new ArrayList<>();
        characteristics.add(solarbox.firmware);
        characteristics.add(solarbox.echo);
        characteristics.add(solarbox.time);
        characteristics.add(solarbox.token);
        characteristics.add(solarbox.log);
        characteristics.add(solarbox.post);

        connectManager.setService(services);
        connectManager.setCharacteristics(characteristics);

        connectManager.setFioTConnectManagerListener(connectListener);
    }

    /**
     * The receiver is registered on the context passed in here, and the device description with
     * its characteristics is created once per instance.
     */
    public FioTBluetoothManager(Context mContext) {
        this.mContext = mContext;
        solarbox = SolarBoxDevice.createSolarBoxDevice();
        bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mBluetoothReceiver, bluetoothFilter);
        initBLE();
    }

    /**
     * Only the first call builds the instance; later calls return it and ignore their context
     * argument.
     */
    public static FioTBluetoothManager createInstance(Context mContext) {
        if (instance == null) {
            instance = new FioTBluetoothManager(mContext);
        }
        return instance;
    }

    public static FioTBluetoothManager getInstance() {
        return instance;
    }

    /**
     * Ends the link and detaches the listener so the old manager's callbacks no longer reach this
     * class; reConnect calls initBLE before its next connect.
     */
    public void release() {
        Log.i(TAG, "release");
        connectManager.end();
        connectManager.setFioTConnectManagerListener(null);
    }
    public void setBluetoothManagerListener(BluetoothManagerListener mListener) {
        this.mListener = mListener;
    }

    /**
     * The chosen name and address are saved first so that reConnect can read them back later.
     */
    public void connect(String address, String name) {
        Utils.saveChoseSolarBox(name, address, mContext.getApplicationContext());
        connectManager.connect(address, CONNECT_TIMEOUT_MILLI);
    }

    /**
     * Writes an empty payload with response to the time characteristic and then schedules the
     * check that waits for a reply.
     */
    private void handShake() {
        LogPost.saveData(mContext, "handShake");
        Log.i(TAG, "handShake");
        if (!connectManager.isConnected()) {
            Log.i(TAG, "handShake: ble disconnect");
            LogPost.saveData(mContext, "handShake: ble disconnect");
        } else {
            // Cleared before the write so the check 15 s later only sees replies that arrived
            // after this attempt.
            hasReceiveHandshakeData = false;
            byte[] len = {};
            connectManager.writeWithResponse(solarbox.time, len, null);
            SystemClock.sleep(200);

            createCheckHandshakeTask();
        }
    }

    /**
     * Returns early when a reconnect is already under way, the adapter is off, the link is already
     * up or no device has been saved. In the last two cases the flag stays set until a disconnect,
     * failure, adapter change or handshake failure clears it.
     */
    public void reConnect() {
        synchronized (lock) {
            if (reconnecting) {
                Log.i(TAG, "reConnect: is reconnecting");
                LogPost.saveData(mContext, "reConnect: is reconnecting");
                return;
            }

            BluetoothManager mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
            if (!mBluetoothAdapter.isEnabled()) {
                Log.i(TAG, "reConnect: bluetooth is off");
                LogPost.saveData(mContext, "reConnect: bluetooth is off");
                return;
            }

            reconnecting = true;

            // Cancels pending timers so a stale handshake check cannot fire while the new
            // connection is being set up.
            TimerManager.shareInstance().removeAllTask();

            LogPost.saveData(mContext, "re connect");
            Log.i(TAG, "reConnect");
            if (connectManager.isConnected()) {
                LogPost.saveData(mContext, "Reconnect, already connected");
                return;
            }
            devAddress = Utils.getSolarBoxAddress(mContext.getApplicationContext());
            devName = Utils.getSolarBoxName(mContext.getApplicationContext());
            Log.i(TAG, "address " + devAddress + ", name = " + devName);
            if (devAddress == null || devName == null) return;
            initBLE();
            connectManager.reConnect(devAddress, devName, CONNECT_TIMEOUT_MILLI);

        }

    }

    public boolean isConnected() {
        return connectManager.isConnected();
    }

    /**
     * Sends the firmware header for the image bundled as a raw resource: three 4-byte fields
     * written in order, the image length, the sum of its bytes and a fixed version of 1. The
     * device's reply with byte 3 of 0x18 then schedules the body write.
     */
    public void writeHeaderFirmware() throws IOException {
        LogPost.saveData(mContext, "writeHeaderFirmware");
        Log.i(TAG, "flash firmware");
        Intent i = new Intent("ACTION_FLASH_FIRMWARE");
        mContext.sendBroadcast(i);

        byte[] firmware;
        try (InputStream is = mContext.getResources().openRawResource(R.interpolator.mr_linear_out_slow_in)) {
            firmware = new byte[is.available()];
            is.read(firmware);
        }

        Log.i(TAG, "writeHeaderFirmware: " + firmware.length);
        byte[] len = ByteUtils.integerToByteArray(firmware.length);
        connectManager.write(solarbox.firmware, len, 100, 20);

        // Adds each byte as a signed value into an int; for example the bytes 0x01 and 0xFF give 1
        // + (-1) = 0.
        int crc32 = 0;
        for (byte aFirmware : firmware) {
            crc32 += aFirmware;
        }
        byte[] crc = ByteUtils.integerToByteArray(crc32);
        connectManager.write(solarbox.firmware, crc, 100, 20);

        byte[] ver = ByteUtils.integerToByteArray(1);
        connectManager.write(solarbox.firmware, ver, 100, 20);
        Log.i(TAG, "writeHeaderFirmware: " + Arrays.toString(ver));
    }

    /**
     * Same three-field header as writeHeaderFirmware, but built from the downloaded file at
     * path_firmware and carrying versionServer as the version field.
     */
    public void writeHeaderUpdateFirmware() throws IOException {
        LogPost.saveData(mContext, "writeHeaderUpdateFirmware, path = " + path_firmware);
        Log.i(TAG, "update firmware");
        Intent i = new Intent("ACTION_UPDATE_FIRMWARE");
        mContext.sendBroadcast(i);

        File f = new File(path_firmware);
        byte[] firmware;
        try (FileInputStream is = new FileInputStream(f)) {
            firmware = new byte[is.available()];
            is.read(firmware);
        }

        Log.i(TAG, "writeHeaderFirmware: " + firmware.length);
        byte[] len = ByteUtils.integerToByteArray(firmware.length);
        connectManager.write(solarbox.firmware, len, 100, 20);

        int crc32 = 0;
        for (byte aFirmware : firmware) {
            crc32 += aFirmware;
        }
        byte[] crc = ByteUtils.integerToByteArray(crc32);
        connectManager.write(solarbox.firmware, crc, 100, 20);

        byte[] ver = ByteUtils.integerToByteArray(versionServer);
        connectManager.write(solarbox.firmware, ver, 100, 20);
        Log.i(TAG, "writeHeaderFirmware: " + Arrays.toString(ver));

        LogPost.saveData(mContext, "writeHeaderUpdateFirmware version = " + versionServer);
    }

    /**
     * Sends the whole bundled image in one chunked write after a 500 ms pause, with the same 100
     * and 20 arguments as the header writes.
     */
    public void writeBodyFirmware() throws IOException {
        LogPost.saveData(mContext, "writeBodyFirmware");
        byte[] firmware;
        try (InputStream is = mContext.getResources().openRawResource(R.interpolator.mr_linear_out_slow_in)) {
            firmware = new byte[is.available()];
            is.read(firmware);
        }

        Log.i(TAG, "writeBodyFirmware: " + firmware.length);
        SystemClock.sleep(500);
        connectManager.write(solarbox.firmware, firmware, 100, 20);
    }

    /**
     * Body of an update: the downloaded file is sent in one chunked write after a 500 ms pause.
     */
    public void writeBodyUpdateFirmware() throws IOException {
        LogPost.saveData(mContext, "writeBodyUpdateFirmware");
        File f = new File(path_firmware);
        byte[] firmware;
        try (FileInputStream is = new FileInputStream(f)) {
            firmware = new byte[is.available()];
            is.read(firmware);
        }

        Log.i(TAG, "writeBodyFirmware: " + firmware.length);
        SystemClock.sleep(500);
        connectManager.write(solarbox.firmware, firmware, 100, 20);
    }

    /**
     * Sends the server time as an 8-byte value after adding the local UTC offset in seconds; for
     * example a server value of 1000 with an offset of 25200 (UTC+7) is sent as 26200.
     */
    private void setTime() {
        LogPost.saveData(mContext, "setTime");
        Log.i(TAG, "setTime");
        Intent i = new Intent("ACTION_SET_TIME");
        mContext.sendBroadcast(i);

        long time = Long.parseLong(Utils.getTimeFromServer());

        TimeZone tz = TimeZone.getDefault();
        Date now = new Date();
        // getOffset gives milliseconds for the current instant, including daylight saving, and the
        // division turns it into seconds.
        int offsetFromUtc = tz.getOffset(now.getTime()) / 1000;
        byte[] TIME = ByteUtils.longToByteArray(time + offsetFromUtc);

        Log.i(TAG, "setTime: " + time);
        connectManager.write(solarbox.time, TIME);
    }

    /**
     * Position in list of the next token that test will send.
     */
    private int index = 0;
    /**
     * Type of the token sent last by test; the token reply branch compares byte 11 against it.
     */
    String type = "";

    /**
     * Token rows loaded by testToken() and walked one per device reply by test.
     */
    RealmResults<Token> list;

    /**
     * Sends the token at index, stores its type for the reply check and advances index; any
     * exception, such as index passing the end of list or list never loaded, ends the sequence
     * without a report.
     */
    public void test() {
        try {
            String token = list.get(index).realmGet$token();
            Log.i(TAG, "=====================================================");
            Log.i(TAG, "index = " + index + ", token: " + token + ", type = " + list.get(index).realmGet$type());
            type = list.get(index).realmGet$type();
            testToken(token);
            index++;
        } catch (Exception e) {
        }
    }

    /**
     * Loads the stored tokens and sends one fixed token; the device's reply on the log
     * characteristic then calls test, which sends the stored tokens one by one.
     */
    public void testToken() {
        list = RealmDatabase.getInstance().getTokenData();
        testToken("12345678");
    }

    /**
     * Converts the token to a long, keeps the last six of its eight bytes and writes them, joined
     * after an empty header, to the firmware characteristic.
     */
    public void testToken(String token) {
        long num = StringUtils.convertToLong(token);
        byte[] header = {};
        byte[] tmp = ByteUtils.longToByteArray(num);
        byte[] bytes = {tmp[2], tmp[3], tmp[4], tmp[5], tmp[6], tmp[7]};

        byte[] b = ByteUtils.add2ByteArray(header, bytes);
        connectManager.write(solarbox.firmware, b);
    }

    /**
     * The upload runs on a new thread because it blocks in several writes and sleeps, and the
     * token response is fetched on that same thread.
     */
    public void setToken() {
        Intent i = new Intent("ACTION_SEND_TOKEN_TO_SOLARBOX");
        mContext.sendBroadcast(i);

        new Thread(new Runnable() {
            @Override
            public void run() {
                sendTokenToDevice(GetTokenManager.getTokenResponse());
            }
        }).start();
    }

    private void sendBufferLength() {
        LogPost.saveData(mContext, "sendBufferLength");

        // 4004 is the total that follows: 4 bytes of device id, 1000 bytes of types and 3000 bytes
        // of tokens.
        int numBytes = 4004;
        byte[] len = ByteUtils.integerToByteArray(numBytes);
        connectManager.write(solarbox.token, len);
        SystemClock.sleep(200);
    }

    private void sendBufferDeviceId(PostTokenResponse response) {
        LogPost.saveData(mContext, "sendBufferDeviceId");

        // The stored device id must parse as a decimal int; a NumberFormatException here is caught
        // in sendTokenToDevice and reported as a token failure.
        int number = Integer.parseInt(Utils.getDeviceId(mContext));
        byte[] id_device = ByteUtils.integerToByteArray(number);
        connectManager.write(solarbox.token, id_device);
        SystemClock.sleep(200);
    }

    /**
     * Builds 1000 bytes: for each of the first 10 token groups, bytes 2 and 3 of its 4-byte type
     * are repeated 50 times, so 10 × 50 × 2 = 1000. The response needs at least 10 groups, or get
     * throws and the upload fails.
     */
    private void sendBufferType(PostTokenResponse response) {
        LogPost.saveData(mContext, "sendBufferType");

        byte[] typeArray = new byte[1000];
        int count = 0;
        for (int i = 0; i < 10; i++) {
            String str = response.list_token.get(i).type;
            int num = Integer.parseInt(str);
            Log.i(TAG, "sendBufferType: " + num);
            byte[] type = ByteUtils.integerToByteArray(num);
            for (int j = 0; j < 50; j++) {
                typeArray[count++] = type[2];
                typeArray[count++] = type[3];
            }
        }
        connectManager.write(solarbox.token, typeArray, 200, 20);
        SystemClock.sleep(200);
    }

    /**
     * Packs every token of the first 10 groups as six bytes at offset count × 6, so the 3000-byte
     * buffer holds up to 500 tokens; a group of 50 tokens fills 300 bytes, and unused space stays
     * zero.
     */
    private void sendBufferToken(PostTokenResponse response) {
        LogPost.saveData(mContext, "sendBufferToken");

        byte[] tokenArray = new byte[3000];
        int count = 0;
        for (int i = 0; i < 10; i++) {
            ArrayList<String> list = response.list_token.get(i).list_token;
            for (String strToken : list) {
                long num = StringUtils.convertToLong(strToken);
                byte[] tmp = ByteUtils.longToByteArray(num);
                byte[] bytes = {tmp[2], tmp[3], tmp[4], tmp[5], tmp[6], tmp[7]};
                ByteUtils.append(tokenArray, bytes, count * 6);
                count++;
            }
        }

        connectManager.write(solarbox.token, tokenArray, 200, 20);
    }

    /**
     * Sends the four parts in the order the device expects: length, device id, types, tokens. Any
     * exception stops the sequence, its stack trace goes to the log, and onSetupTokenFail is
     * reported.
     */
    private void sendTokenToDevice(PostTokenResponse response) {
        Log.i(TAG, "start sending");

        LogPost.saveData(mContext, "Send token to device");
        Intent i = new Intent("ACTION_SEND_TOKEN_TO_SOLARBOX");
        mContext.sendBroadcast(i);

        try {
            sendBufferLength();
            sendBufferDeviceId(response);
            sendBufferType(response);
            sendBufferToken(response);
        } catch (Exception e) {
            e.printStackTrace();
            Writer writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            e.printStackTrace(printWriter);
            LogPost.saveData(mContext, writer.toString());
            if (mListener != null) {
                mListener.onSetupTokenFail();
            }
        }
    }

    /**
     * Decodes the 40-byte record: bytes 4 to 7 device id, 8 to 15 start time, 16 to 23 stop time,
     * 24 to 25 type, 26 to 29 two 2-byte values and 30 to 31 an extra value, each read with
     * toLongFirstLeastSignificant. Bytes 0 to 3 are the header checked by isNotFirstPacket.
     */
    public void parseReceiveData() {
        long startTime = ByteUtils.toLongFirstLeastSignificant(ByteUtils.subByteArray(receiverArray, 8, 8));
        long stopTime = ByteUtils.toLongFirstLeastSignificant(ByteUtils.subByteArray(receiverArray, 16, 8));
        long type = ByteUtils.toLongFirstLeastSignificant(ByteUtils.subByteArray(receiverArray, 24, 2));
        long batLevelStop = ByteUtils.toLongFirstLeastSignificant(ByteUtils.subByteArray(receiverArray, 26, 2));
        long batLevelStart = ByteUtils.toLongFirstLeastSignificant(ByteUtils.subByteArray(receiverArray, 28, 2));
        long deviceId = ByteUtils.toLongFirstLeastSignificant(ByteUtils.subByteArray(receiverArray, 4, 4));

        TimeZone tz = TimeZone.getDefault();
        Date now = new Date();
        int offsetFromUtc = tz.getOffset(now.getTime()) / 1000;

        // Subtracts the local offset that setTime added; for example a device time of 26200 with
        // an offset of 25200 becomes 1000.
        startTime -= offsetFromUtc;
        stopTime -= offsetFromUtc;

        long cycle_count = 0;
        long pv_voltage = 0;
        long temperature = 0;
        long previous_full_capacity = 0;
        long present_full_capacity = 0;
        long port = 0;

        // Maps type to port: 0x00F0 gives 0 and 0x00F2 to 0x00F8 give 2 to 8; any other type,
        // 0x00F1 included, leaves port at 0. For 0x00F6 to 0x00F8 bytes 26 to 29 carry other
        // readings, so the battery levels are zeroed.
        if (type == 0x00F0) {
            port = 0x0000;
        } else if (type == 0x00F2) {
            port = 0x0002;
        } else if (type == 0x00F3) {
            port = 0x0003;
        } else if (type == 0x00F4) {
            port = 0x0004;
        } else if (type == 0x00F5) {
            port = 0x0005;
            cycle_count = ByteUtils.toLongFirstLeastSignificant(ByteUtils.subByteArray(receiverArray, 30, 2));
        } else if (type == 0x00F6) {
            port = 0x0006;

            batLevelStart = 0;
            batLevelStop = 0;
            pv_voltage = ByteUtils.toLongFirstLeastSignificant(ByteUtils.subByteArray(receiverArray, 26, 2));
        } else if (type == 0x00F7) {
            port = 0x0007;

            batLevelStart = 0;
            batLevelStop = 0;
            previous_full_capacity = ByteUtils.toLongFirstLeastSignificant(ByteUtils.subByteArray(receiverArray, 26, 2));
            present_full_capacity = ByteUtils.toLongFirstLeastSignificant(ByteUtils.subByteArray(receiverArray, 28, 2));
        } else if (type == 0x00F8) {
            port = 0x0008;

            batLevelStart = 0;
            batLevelStop = 0;
            temperature = ByteUtils.toLongFirstLeastSignificant(ByteUtils.subByteArray(receiverArray, 26, 2));
        }

        Log.i(TAG, "parseReceiveData: " + startTime
                + ", " + stopTime + ", " + type
                + ", " + batLevelStop + ", " + batLevelStart
                + ", " + deviceId + ", " + port);

        final SolarBoxData data = new SolarBoxData();
        data.realmSet$deviceId(deviceId);
        data.realmSet$batLevelStart(batLevelStart);
        data.realmSet$batLevelStop(batLevelStop);
        data.realmSet$stopTime(stopTime);
        data.realmSet$startTime(startTime);
        data.realmSet$port(port);

        // Only the extra field that belongs to the port is set; other ports keep the defaults of
        // SolarBoxData.
        if (port == 0x0005) data.realmSet$cycle_count(cycle_count);
        else if (port == 0x0006) data.realmSet$pv_voltage(pv_voltage);
        else if (port == 0x0007) {
            data.realmSet$prev_full_cap(previous_full_capacity);
            data.realmSet$cur_full_cap(present_full_capacity);
        } else if (port == 0x0008) data.realmSet$temperature(temperature);

        // Storing and posting run on the main looper, after the parse on the caller's thread has
        // finished.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                RealmDatabase.getInstance().addSolarboxData(data);
                new PostManager().postSolarBoxData(data);
            }
        });
    }


    /**
     * True when any of the first four bytes differs from the header, meaning the packet cannot
     * start a new record.
     */
    public boolean isNotFirstPacket(byte[] data) {
        return data[0] != Constant.kReceiverHeaderArray[0] ||
                data[1] != Constant.kReceiverHeaderArray[1] ||
                data[2] != Constant.kReceiverHeaderArray[2] ||
                data[3] != Constant.kReceiverHeaderArray[3];
    }

    /**
     * Callbacks for connection state and the outcome of the firmware, token and time setup steps.
     */
    public interface BluetoothManagerListener {
        void onConnected();

        void onDisconnected();

        void onConnectFail();

        void onSetupFirmwareSuccess();

        void onSetupFirmwareFail();

        void onSetupTokenSuccess();

        void onSetupTokenFail();

        void onSetupSuccess();
    }

    /**
     * Runs the download off the caller's thread; an IOException is only printed.
     */
    private class FirmwareTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... strings) {
            try {
                downloadFirmware(strings[0]);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * sendPost runs on the calling thread and blocks on the network; only the download moves to a
     * FirmwareTask, and only when sendPost returned a URL.
     */
    public void updateFirmware() {
        try {
            LogPost.saveData(mContext, "Update firmware");
            String newFirmwareUrl = sendPost("https://firmware-api.example/index.php/apis/ControllerApisCheckVersion", "" + versionSolarbox);
            Log.i(TAG, "updateFirmware: " + newFirmwareUrl);
            LogPost.saveData(mContext, "New firmware url = \"" + newFirmwareUrl + "\"");
            if (newFirmwareUrl != null) {
                Log.i(TAG, "updateFirmware: " + newFirmwareUrl);

                new FirmwareTask().execute(newFirmwareUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads the file into the app's files directory, named after the text that follows the
     * last slash in the URL, for example a URL ending in fw_v4.bin gives the file fw_v4.bin. The
     * path and version are set before the device is asked to start the update, so its later
     * requests read the new file.
     */
    public void downloadFirmware(String urlString) throws IOException {
        Log.i(TAG, "downloadFirmware");
        LogPost.saveData(mContext, "Download firmware");

        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(urlString);
        HttpResponse response = httpclient
                .execute(httpget);
        HttpEntity entity = response.getEntity();
        if (entity != null) {
            entity.getContentLength();

            String fileName = urlString.substring(urlString.lastIndexOf('/') + 1);

            try (InputStream inputStream = entity.getContent();
                 FileOutputStream fos = new FileOutputStream(new File(mContext.getFilesDir().getPath() + "/" + fileName))) {
                int inByte;
                // Copies one byte per read call until the stream returns -1.
                while ((inByte = inputStream.read()) != -1) {
                    fos.write(inByte);
                }
            }

            Log.i(TAG, "downloadFirmware: complete");
            path_firmware = mContext.getFilesDir().getPath() + "/" + fileName;
            versionServer = versionTmp;
            sendUpdateFirmwareRequest();
        }
    }

    /**
     * Posts device_version=N as the body and parses the reply as JSON; when has_new_ver is "1" it
     * returns bin_url and keeps the version in versionTmp, otherwise it returns null and leaves
     * versionTmp unchanged.
     */
    private String sendPost(String url, String version) throws Exception {
        String resultURL = null;

        URL obj = new URL(url);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();

        //add request header
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Accept-Language", "");

        String urlParameters = "device_version=" + version;
        Log.i(TAG, "sendPost: " + urlParameters);
        LogPost.saveData(mContext, "send post to get firmware version: " + urlParameters);


        // Send post request
        DataOutputStream wr = new DataOutputStream(con.getOutputStream());
        wr.writeBytes(urlParameters);
        wr.flush();
        wr.close();

        BufferedReader in = new BufferedReader(
                new InputStreamReader(con.getInputStream()));
        String inputLine;
        StringBuffer response = new StringBuffer();

        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();

        Log.i(TAG, "Response: " + response.toString());
        LogPost.saveData(mContext, "Response get firmware version: " + response.toString());

        JSONObject reader = new JSONObject(response.toString());

        if (reader.getString("has_new_ver").equalsIgnoreCase("1")) {
            resultURL = reader.getString("bin_url");
            versionTmp = Integer.parseInt(reader.getString("version"));
        }

        return resultURL;
    }

    /**
     * Empty write to the firmware characteristic; the int returned by connectManager.write is
     * passed straight back.
     */
    public int sendUpdateFirmwareRequest() {
        LogPost.saveData(mContext, "Send update firmware request");
        return connectManager.write(solarbox.firmware, new byte[]{});
    }

    /**
     * Runs at once on a new timer; numHandShake is incremented before handShake, so the first
     * attempt sees 1.
     */
    public void createHandshakeTask() {
        Timer timer = new Timer();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                Log.i(TAG, "createHandshakeTask");
                numHandShake++;
                handShake();
            }
        };
        timer.schedule(tt, 0);
        TimerManager.shareInstance().addTask(timer);
    }

    /**
     * Fifteen seconds after a handshake write, retries while fewer than four attempts have been
     * made: counts 1 to 3 retry, and at 4 the link is released, the flag cleared and a reconnect
     * scheduled, so up to four attempts over about a minute.
     */
    public void createCheckHandshakeTask() {
        Timer timer = new Timer();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                Log.i(TAG, "createCheckHandshakeTask: " + hasReceiveHandshakeData);
                if (!hasReceiveHandshakeData) {
                    if (numHandShake < 4) {
                        createHandshakeTask();
                    } else {
                        numHandShake = 0;
                        LogPost.saveData(mContext, "handShake fail");
                        release();
                        reconnecting = false;
                        createReconnectTask();
                    }
                }
            }
        };
        timer.schedule(tt, 3 * 5000);
        TimerManager.shareInstance().addTask(timer);
    }

    /**
     * Tries reConnect five seconds later; the guards inside reConnect decide whether anything
     * happens.
     */
    public void createReconnectTask() {
        Timer timer = new Timer();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                Log.i(TAG, "createReconnectTask: ");
                reConnect();
            }
        };
        timer.schedule(tt, 5000);
        TimerManager.shareInstance().addTask(timer);
    }

    /**
     * Writes the bundled firmware header five seconds later on a timer that removeAllTask can
     * cancel.
     */
    public void createWriteHeaderFirmwareTask() {
        Timer timer = new Timer();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                try {
                    writeHeaderFirmware();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        timer.schedule(tt, 5000);
        TimerManager.shareInstance().addTask(timer);
    }

    /**
     * Writes the bundled firmware body five seconds later; a disconnect before then cancels it
     * through removeAllTask.
     */
    public void createSendBodyFirmwareTask() {
        Timer timer = new Timer();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                try {
                    writeBodyFirmware();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        timer.schedule(tt, 5000);
        TimerManager.shareInstance().addTask(timer);
    }

    /**
     * Reports setup success ten seconds after setTime unless a reply with byte 10 of 0x00 or a
     * disconnect cancels this timer first.
     */
    public void setTimeTimeoutTask() {
        Timer timer = new Timer();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                Log.i(TAG, "setTimeTimeoutTask: ");
                if (mListener != null) {
                    mListener.onSetupSuccess();
                }
            }
        };
        timer.schedule(tt, 2 * 5000);
        TimerManager.shareInstance().addTask(timer);
    }


    /**
     * Writes the downloaded update body five seconds later on a cancellable timer.
     */
    public void writeBodyUpdateFirmwareTask() {
        Timer timer = new Timer();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                try {
                    writeBodyUpdateFirmware();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        timer.schedule(tt, 5000);
        TimerManager.shareInstance().addTask(timer);
    }

    /**
     * Sends an empty write to the firmware characteristic and pauses 200 ms before returning.
     */
    public void eraseFirmwareRequest() {
        LogPost.saveData(mContext, "Send request erase firmware");
        connectManager.write(solarbox.firmware, new byte[]{});
        SystemClock.sleep(200);
    }
    /**
     * Same empty firmware write and 200 ms pause as eraseFirmwareRequest, with the same log text.
     */
    public void generatepin() {
        LogPost.saveData(mContext, "Send request erase firmware");
        connectManager.write(solarbox.firmware, new byte[]{});
        SystemClock.sleep(200);
    }

    /**
     * Same empty firmware write, log text and pause as eraseFirmwareRequest.
     */
    public void unlinkToken() {
        LogPost.saveData(mContext, "Send request erase firmware");
        connectManager.write(solarbox.firmware, new byte[]{});
        SystemClock.sleep(200);
    }
}
