/*
 * Keeps one Bluetooth LE link to a solar box and runs the device conversations over it: a
 * handshake, reconnects, firmware and token uploads, and an echo test. initBLE registers one
 * service and six characteristics with a FioTConnectManager, whose callbacks in connectListener
 * react to connect, disconnect and incoming packets. Each incoming packet is queued in dataQueue,
 * and a background thread writes it back on the echo characteristic. After a test header arrives,
 * packets are also collected into a 200-byte buffer, which is then written back on the token
 * characteristic. Delayed steps run on their own Timer objects, registered with TimerManager, so
 * one removeAllTask call cancels every pending step. reConnect and parseReceiveData share the lock
 * object, and numBytes is changed under this instance's monitor.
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
import co.belretor.m2m.phong.utils.ByteUtils;
import co.belretor.m2m.phong.utils.StringUtils;
import co.belretor.m2m.token.PostTokenResponse;
import co.belretor.m2m.utils.Constant;
import co.belretor.m2m.utils.TimerManager;
import co.belretor.m2m.utils.Utils;

import com.bluetooth.le.FioTBluetoothCharacteristic;
import com.bluetooth.le.FioTBluetoothLE;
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
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.json.JSONObject;

/**
 * Keeps one shared instance in a static field; the constructor starts the echo thread and
 * registers the BLE setup as soon as it runs.
 */
public class FioTTestBluetoothManager {
    private static final String TAG = "";
    /**
     * Passed as the timeout to both the first connect and every reConnect call on the connection
     * manager.
     */
    private static final int CONNECT_TIMEOUT_MILLI = 10000;
    /**
     * Sets the size of testBuffer, and the exact byte count that ends a firmware test in
     * onHasData.
     */
    private static final int BYTE_NUM = 200;
    private static IntentFilter bluetoothFilter;
    private static FioTTestBluetoothManager instance = null;
    private Context mContext;
    private SolarBoxDevice solarbox;
    private FioTConnectManager connectManager;
    private BluetoothManagerListener mListener;
    /**
     * Set to true only inside reConnect, under lock. Cleared by a failed connect, a disconnect, an
     * adapter on/off broadcast or a failed handshake. While it is true, later reConnect calls
     * return at once; it is volatile because timer threads and the broadcast receiver read it.
     */
    private volatile boolean reconnecting;
    private String devAddress, devName;
    private int receiverCount = 0;
    /**
     * Holds the 40-byte record that parseReceiveData decodes; the highest field it reads ends at
     * offset 32.
     */
    private byte[] receiverArray = new byte[40];
    private Object lock = new Object();
    /**
     * Cleared by handShake just before the handshake write; the check task reads it 15 seconds
     * later to decide whether to retry.
     */
    private volatile boolean hasReceiveHandshakeData;
    /**
     * Counts handshake tasks that have run; the check task keeps retrying while it is below 4 and
     * resets it to 0 when it gives up.
     */
    private int numHandShake;
    /**
     * Sent as the version word in the update-firmware header. It is copied from versionTmp only
     * after a download finishes.
     */
    public int versionServer;
    /**
     * Sent to the server as device_version when checking for a newer firmware.
     */
    public int versionSolarbox;
    /**
     * Holds the version parsed by sendPost until the download completes, so a failed download
     * leaves versionServer unchanged.
     */
    private int versionTmp;
    /**
     * Set by downloadFirmware to the saved file; both update writers open it, so it must be set
     * before they run.
     */
    public String path_firmware;
    /**
     * Replaced on every received packet after the previous one is cancelled, so only the newest
     * packet's 1500 ms timeout can fire.
     */
    Timer echoTimer;
    /**
     * Set when a test header packet arrives; cleared on disconnect or once exactly BYTE_NUM bytes
     * have been collected.
     */
    private boolean isTestingFirmware;
    private byte[] testBuffer = new byte[BYTE_NUM];
    /**
     * Holds up to 200 packets waiting for the echo thread; add throws IllegalStateException when
     * the queue is full.
     */
    private BlockingQueue<byte[]> dataQueue = new ArrayBlockingQueue<>(200);
    // data temp for test
    RealmResults<Token> list;
    private Object echolock = new Object();

    /**
     * Number of bytes written so far into testBuffer, which is also the offset for the next
     * append. The timeout task can lower it by 20.
     */
    private int numBytes;

    /**
     * Field initializers run before this body, so thread and connectListener already exist here.
     * solarbox must be created first because the echo thread and initBLE both use its
     * characteristics.
     */
    public FioTTestBluetoothManager(Context ctx) {
        mContext = ctx;
        solarbox = SolarBoxDevice.createSolarBoxDevice();
        thread.start();
        initBLE();
    }

    /**
     * Creates the instance lazily; once one exists, the given context is ignored and the same
     * instance is returned.
     */
    public static FioTTestBluetoothManager createInstance(Context ctx) {
        if (instance == null) {
            instance = new FioTTestBluetoothManager(ctx);
        }

        return instance;
    }

    /**
     * Clears only the static reference; the echo thread, the receiver and the connection stay
     * active until release is called.
     */
    public static void destroy() {
        instance = null;
    }

    public static FioTTestBluetoothManager getInstance() {
        return instance;
    }

    /**
     * Interrupting the thread ends the echo loop while it waits in take. Any exception in the try
     * block skips the remaining steps, so if unregisterReceiver throws, the manager is neither
     * ended nor detached.
     */
    public void release() {
        Log.i(TAG, "release");
        thread.interrupt();
        try {
            mContext.unregisterReceiver(mBluetoothReceiver);
            connectManager.end();
            connectManager.setFioTConnectManagerListener(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setBluetoothManagerListener(BluetoothManagerListener mListener) {
        this.mListener = mListener;
    }

    public void connect(String address, String name) {
        // Stores the chosen device first; reConnect later reads the address and name back through
        // Utils.
        Utils.saveChoseSolarBox(name, address, mContext.getApplicationContext());
        connectManager.connect(address, CONNECT_TIMEOUT_MILLI);
    }

    /**
     * Builds a new FioTConnectManager and registers the adapter-state receiver again on every
     * call; reConnect relies on this after release has ended the old manager.
     */
    public void initBLE() {
        bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mBluetoothReceiver, bluetoothFilter);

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

        // Services, characteristics and the listener are set on the new manager before any connect
        // call uses it.
        connectManager.setService(services);
        connectManager.setCharacteristics(characteristics);

        connectManager.setFioTConnectManagerListener(connectListener);
    }

    /**
     * Compares only the first four bytes with the test header; a packet shorter than four bytes
     * throws ArrayIndexOutOfBoundsException.
     */
    private boolean isTestFirmwareHeader(byte[] data) {
        return data[0] == Constant.kReceiverHeaderTestFirmwareArray[0] &&
                data[1] == Constant.kReceiverHeaderTestFirmwareArray[1] &&
                data[2] == Constant.kReceiverHeaderTestFirmwareArray[2] &&
                data[3] == Constant.kReceiverHeaderTestFirmwareArray[3];
    }

    /**
     * Skips the write when the link is down. Otherwise it clears the handshake flag before
     * writing, so the check task only counts data that arrives after this request.
     */
    private void handShake() {
        LogPost.saveData(mContext, "handShake");
        Log.i(TAG, "handShake");
        if (!connectManager.isConnected()) {
            Log.i(TAG, "handShake: ble disconnect");
            LogPost.saveData(mContext, "handShake: ble disconnect");
        } else {
            hasReceiveHandshakeData = false;
            byte[] len = {};
            // The handshake is an empty payload written with response on the time characteristic;
            // the 200 ms pause that follows spaces it from later writes.
            connectManager.writeWithResponse(solarbox.time, len, null);

            SystemClock.sleep(200);
        }
    }

    /**
     * The whole body runs under lock, so two timer callbacks cannot both pass the reconnecting
     * check. If the adapter is off, nothing is scheduled; the STATE_ON broadcast starts the next
     * attempt.
     */
    public void reConnect() {
        synchronized (lock) {
            if (reconnecting) {
                Log.i(TAG, "reConnect: is reconnecting");
                LogPost.saveData(mContext, "reConnect: is reconnecting");

                return;
            }
            BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager.getAdapter();

            if (!adapter.isEnabled()) {
                Log.i(TAG, "reConnect: bluetooth is off");
                LogPost.saveData(mContext, "reConnect: bluetooth is off");

                return;
            } else {
                reconnecting = true;
                // Cancels every pending handshake, firmware or reconnect timer before a new
                // attempt starts.
                TimerManager.shareInstance().removeAllTask();
                LogPost.saveData(mContext, "re connect");
                Log.i(TAG, "reConnect");
                // When the link is already up, nothing else happens, and reconnecting stays true
                // until a connect-fail, disconnect or adapter broadcast clears it.
                if (connectManager.isConnected()) {
                    LogPost.saveData(mContext, "Reconnect, already connected");

                } else {
                    devAddress = Utils.getSolarBoxAddress(mContext.getApplicationContext());
                    devName = Utils.getSolarBoxName(mContext.getApplicationContext());
                    Log.i(TAG, "address " + devAddress + ", name = " + devName);
                    // The non-short-circuit | checks both values; the attempt runs only when
                    // address and name are both stored, and otherwise reconnecting stays true.
                    if (!((devAddress == null) | (devName == null))) {
                        // A new manager and receiver are needed here because release ended the old
                        // manager and unregistered the receiver.
                        initBLE();
                        connectManager.reConnect(devAddress, devName, CONNECT_TIMEOUT_MILLI);
                    }
                }
            }
        }
    }

    /**
     * Broadcasts the flash action, then writes three header words on the firmware characteristic,
     * each followed by a 200 ms pause: the image length, the additive checksum and the fixed
     * version 1.
     */
    public void writeHeaderFirmware() throws IOException {
        LogPost.saveData(mContext, "writeHeaderFirmware");
        Log.i(TAG, "flash firmware");
        Intent intent = new Intent("ACTION_FLASH_FIRMWARE");
        mContext.sendBroadcast(intent);

        byte[] firmware;
        // The array is sized from available(), and a single read fills it; the try-with-resources
        // block closes the stream.
        try (InputStream is = mContext.getResources().openRawResource(R.interpolator.mr_linear_out_slow_in)) {
            firmware = new byte[is.available()];

            is.read(firmware);
        }

        Log.i(TAG, "writeHeaderFirmware: " + firmware.length);

        byte[] len = ByteUtils.integerToByteArray(firmware.length);
        connectManager.write(solarbox.firmware, len);
        SystemClock.sleep(200);

        // simple additive checksum over all firmware bytes
        int crc32 = 0;

        // Bytes are signed, so 0x01, 0xFF, 0x02 sum to 1 + (-1) + 2 = 2; the int total wraps if it
        // overflows.
        for (byte aFirmware : firmware) {
            crc32 += aFirmware;
        }

        byte[] crc = ByteUtils.integerToByteArray(crc32);
        connectManager.write(solarbox.firmware, crc);
        SystemClock.sleep(200);

        // The bundled image always announces version 1, while the downloaded image announces
        // versionServer.
        byte[] ver = ByteUtils.integerToByteArray(1);

        connectManager.write(solarbox.firmware, ver);
        SystemClock.sleep(200);

        Log.i(TAG, "writeHeaderFirmware: " + Arrays.toString(ver));
    }

    /**
     * Same three-word header as writeHeaderFirmware, but the image is the downloaded file and the
     * version is versionServer. If path_firmware is still null, new File throws
     * NullPointerException.
     */
    public void writeHeaderUpdateFirmware() throws IOException {
        LogPost.saveData(mContext, "writeHeaderUpdateFirmware, path = " + path_firmware);
        Log.i(TAG, "update firmware");
        Intent intent = new Intent("ACTION_UPDATE_FIRMWARE");
        mContext.sendBroadcast(intent);
        File f = new File(path_firmware);
        byte[] firmware;
        try (FileInputStream is = new FileInputStream(f)) {
            firmware = new byte[is.available()];

            is.read(firmware);
        }

        Log.i(TAG, "writeHeaderFirmware: " + firmware.length);

        byte[] len = ByteUtils.integerToByteArray(firmware.length);
        connectManager.write(solarbox.firmware, len);
        SystemClock.sleep(200);

        int crc32 = 0;

        for (byte aFirmware : firmware) {
            crc32 += aFirmware;
        }
        byte[] crc = ByteUtils.integerToByteArray(crc32);
        connectManager.write(solarbox.firmware, crc);
        SystemClock.sleep(200);

        byte[] ver = ByteUtils.integerToByteArray(versionServer);

        connectManager.write(solarbox.firmware, ver);
        SystemClock.sleep(200);

        Log.i(TAG, "writeHeaderFirmware: " + Arrays.toString(ver));
        LogPost.saveData(mContext, "writeHeaderUpdateFirmware version = " + versionServer);
    }

    /**
     * Reads the same bundled resource again, waits 500 ms after the header, then writes the whole
     * image through the connection manager's chunked write overload.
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
        connectManager.write(solarbox.firmware, firmware, 200, 20);
    }

    /**
     * Body of the downloaded image; it reads the same path_firmware file as the header, so both
     * must run after downloadFirmware.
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
        connectManager.write(solarbox.firmware, firmware, 200, 20);
    }

    /**
     * Sends local time on the time characteristic. parseLong throws NumberFormatException if the
     * server time is not numeric.
     */
    private void setTime() {
        LogPost.saveData(mContext, "setTime");
        Log.i(TAG, "setTime");
        Intent intent = new Intent("ACTION_SET_TIME");
        mContext.sendBroadcast(intent);
        // set time
        long time = Long.parseLong(Utils.getTimeFromServer());
        TimeZone tz = TimeZone.getDefault();
        Date now = new Date();
        // getOffset returns milliseconds, and this converts them to seconds; in a zone 7 hours
        // ahead of UTC the offset is 25200, so a server value of 1000 is sent as 26200.
        int offsetFromUtc = tz.getOffset(now.getTime()) / 1000;
        byte[] TIME = ByteUtils.longToByteArray(offsetFromUtc + time);
        Log.i(TAG, "setTime: " + time);
        connectManager.write(solarbox.time, TIME);
    }

    /**
     * Runs the token upload on a new thread because it sleeps between writes; sendTokenToDevice
     * broadcasts the same action a second time.
     */
    public void setToken() {
        Intent intent = new Intent("ACTION_SEND_TOKEN_TO_SOLARBOX");
        mContext.sendBroadcast(intent);
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendTokenToDevice(GetTokenManager.getTokenResponse());
            }
        }).start();

    }

    // echoes every received packet back on the echo characteristic until interrupted
    Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
            while (true) {
                try {
                    // take blocks until a packet arrives. An interrupt while waiting ends the
                    // thread, and a finished Java thread cannot be started again.
                    byte[] data = dataQueue.take();
                    connectManager.write(solarbox.echo, data);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    });

    FioTConnectManager.FioTConnectManagerListener connectListener = new FioTConnectManager.FioTConnectManagerListener() {
        @Override
        public void onConnectFail(int i) {
            LogPost.saveData(mContext, "ble connect fail");
            Log.i(TAG, "onConnectFail");
            reconnecting = false;
            release();
            createReconnectTask();
        }

        @Override
        public void onConnected() {
            LogPost.saveData(mContext, "ble connected");

            Log.i(TAG, "onStartListenNotificationComplete: ");
            if (Utils.hasSetup(mContext)) {
                DisableUserInteraction.createInstance(mContext).enableUserInteract();
            }
            if (mListener != null) {
                mListener.onConnected();
            }

            createHandshakeTask();
        }

        @Override
        public void onDisconnected() {
            isTestingFirmware = false;
            receiverCount = 0;
            TimerManager.shareInstance().removeAllTask();
            reconnecting = false;
            LogPost.saveData(mContext, "ble disconnected");
            if (Utils.hasSetup(mContext.getApplicationContext())) {
                DisableUserInteraction.createInstance(mContext).startCounter(0);
            }
            if (mListener != null) {
                mListener.onDisconnected();
            }
            release();
        }

        @Override
        public void onHasData(final byte[] bytes, FioTBluetoothCharacteristic fioTBluetoothCharacteristic) {
            // Each new packet cancels the previous packet's timeout before arming its own.
            if (echoTimer != null) {
                echoTimer.cancel();
            }

            Log.i(TAG, "onHasData: " + Arrays.toString(ByteUtils.toHex(bytes)));
            LogPost.saveData(mContext, "ble receive, lengh =  " + bytes.length + ", " + Arrays.toString(ByteUtils.toHex(bytes)));

            // Sleeps 200 ms on the callback thread before the timeout is re-armed and the packet
            // is queued.
            SystemClock.sleep(200);
            echoTimer = new Timer();
            // If no packet arrives within 1500 ms during a test, 20 bytes are taken off the count
            // when at least 20 are held. For example, 60 becomes 40, so the next packet overwrites
            // the last 20 bytes in testBuffer.
            echoTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (FioTTestBluetoothManager.this) {
                        if (isTestingFirmware) {
                            Log.i(TAG, "run: Timeout");
                            if (numBytes >= 20) {
                                numBytes -= 20;
                            }
                        }
                    }
                }
            }, 1500);

            // Every packet, including the test header, is queued for the echo thread, whether or
            // not a test is running.
            dataQueue.add(bytes);

            if (isTestingFirmware) {
                // Appends at offset numBytes and then advances the count under the same monitor
                // the timeout task uses. For example, ten 20-byte packets bring it from 0 to 200.
                if (numBytes < BYTE_NUM) {
                    ByteUtils.append(testBuffer, bytes, numBytes);
                    synchronized (FioTTestBluetoothManager.this) {
                        numBytes += bytes.length;
                        Log.i(TAG, "onHasData: " + numBytes);

                    }

                    // Broadcasts the running byte count after each appended packet.
                    Intent intent = new Intent("ACTION_ENABLE_USE_APP");
                    intent.putExtra("ACTION_ENABLE_USE_APP", numBytes);
                    mContext.sendBroadcast(intent);
                }

                // Only an exact total of BYTE_NUM ends the test; it resets the count and the flag
                // and cancels the timeout.
                if (numBytes == BYTE_NUM) {
                    Log.i(TAG, "onHasData: 200");
                    numBytes = 0;
                    isTestingFirmware = false;
                    try {
                        echoTimer.cancel();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // After one second, the echo thread is interrupted so it stops writing, and
                    // the collected buffer is written back on the token characteristic.
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Log.i(TAG, "run: start write back");
                            try {
                                thread.interrupt();
                                writeTestBuffer();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }, 1000);
                }
            } else {
                // The header packet is not appended because the flag was still false when it
                // arrived; it cancels all pending timers and starts collection with the next
                // packet.
                if (isTestFirmwareHeader(bytes)) {
                    TimerManager.shareInstance().removeAllTask();
                    isTestingFirmware = true;
                }
            }
        }
    };

    /**
     * The first word of the token upload. 4004 equals the 1000-byte type buffer plus the 3000-byte
     * token buffer plus four more bytes.
     */
    private void sendBufferLength() {
        LogPost.saveData(mContext, "sendBufferLength");
        byte[] len = ByteUtils.integerToByteArray(4004);
        // write buffer len

        connectManager.write(solarbox.token, len);
        SystemClock.sleep(200);
    }

    private void sendBufferDeviceId(PostTokenResponse response) {
        LogPost.saveData(mContext, "sendBufferDeviceId");
        // parseInt throws NumberFormatException on a non-numeric device id; sendTokenToDevice
        // catches it and reports a token setup failure.
        int number = Integer.parseInt(Utils.getDeviceId(mContext));
        byte[] id_device = ByteUtils.integerToByteArray(number);
        connectManager.write(solarbox.token, id_device);
        SystemClock.sleep(200);
    }

    /**
     * Needs at least 10 entries in list_token, or get throws IndexOutOfBoundsException, which
     * sendTokenToDevice catches. Each group's type is parsed as an int, and its bytes at indexes 2
     * and 3 are written 50 times.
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

            // 10 groups × 50 × 2 bytes fills exactly 1000 bytes, giving 500 two-byte entries that
            // match the 500 six-byte slots in sendBufferToken.
            for (int j = 0; j < 50; j++) {
                typeArray[count++] = type[2];
                typeArray[count++] = type[3];
            }
        }

        connectManager.write(solarbox.token, typeArray, 200, 20);
        SystemClock.sleep(200);
    }

    private void sendBufferToken(PostTokenResponse response) {
        LogPost.saveData(mContext, "sendBufferToken");
        // Holds 500 six-byte slots; slots not reached by any token stay zero. No pause follows
        // this last write.
        byte[] tokenArray = new byte[3000];
        int count = 0;
        for (int i = 0; i < 10; i++) {
            ArrayList<String> list = response.list_token.get(i).list_token;
            for (String strToken : list) {
                long num = StringUtils.convertToLong(strToken);
                byte[] tmp = ByteUtils.longToByteArray(num);
                // each token is packed as its low 6 bytes
                byte[] bytes = {tmp[2], tmp[3], tmp[4], tmp[5], tmp[6], tmp[7]};
                // Slots are filled in order across all groups; count is never reset, so the fifth
                // token overall lands at offset 24.
                ByteUtils.append(tokenArray, bytes, count * 6);
                count++;
            }
        }

        connectManager.write(solarbox.token, tokenArray, 200, 20);
    }

    /**
     * Sends length, device id, types and tokens in that order. Any exception stops the remaining
     * steps, saves the stack trace through LogPost and calls onSetupTokenFail. No success callback
     * is made here.
     */
    private void sendTokenToDevice(PostTokenResponse response) {
        Log.i(TAG, "start sending");
        LogPost.saveData(mContext, "Send token to device");
        Intent intent = new Intent("ACTION_SEND_TOKEN_TO_SOLARBOX");
        mContext.sendBroadcast(intent);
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

    private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Only adapter on and off are handled. Off cancels all timers; on schedules a
            // reconnect after 5 seconds. Both clear reconnecting so the next attempt is not
            // rejected.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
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

    /**
     * Decodes receiverArray under lock. Device id is at offset 4 (4 bytes), start and stop times
     * at 8 and 16 (8 bytes each), type at 24 and battery levels at 26 and 28 (2 bytes each).
     */
    public void parseReceiveData() {
        synchronized (lock) {
            long startTime = ByteUtils.toLongFirstLeastSignificant(ByteUtils.subByteArray(receiverArray, 8, 8));
            long stopTime = ByteUtils.toLongFirstLeastSignificant(ByteUtils.subByteArray(receiverArray, 16, 8));
            long type = ByteUtils.toLongFirstLeastSignificant(ByteUtils.subByteArray(receiverArray, 24, 2));
            long batLevelStop = ByteUtils.toLongFirstLeastSignificant(ByteUtils.subByteArray(receiverArray, 26, 2));
            long batLevelStart = ByteUtils.toLongFirstLeastSignificant(ByteUtils.subByteArray(receiverArray, 28, 2));
            long deviceId = ByteUtils.toLongFirstLeastSignificant(ByteUtils.subByteArray(receiverArray, 4, 4));

            long cycle_count = 0;
            long pv_voltage = 0;
            long temperature = 0;
            long previous_full_capacity = 0;
            long present_full_capacity = 0;
            long port = 0;

            TimeZone tz = TimeZone.getDefault();
            Date now = new Date();
            int offsetFromUtc = tz.getOffset(now.getTime()) / 1000;
            // Subtracts the same local offset that setTime adds, turning device local times back
            // into the server's time base.
            startTime -= offsetFromUtc;
            stopTime -= offsetFromUtc;
            // Maps types 240 and 242 to 248 onto ports 0 and 2 to 8; any other type, 241 included,
            // leaves port 0. From 246 upward, offsets 26 and 28 carry other readings and the
            // battery levels are zeroed.
            if (type == 240L) {
                port = 0;
            } else if (type == 242L) {
                port = 2;
            } else if (type == 243L) {
                port = 3;
            } else if (type == 244L) {
                port = 4;
            } else if (type == 245L) {
                port = 5;
                cycle_count = ByteUtils.toLongFirstLeastSignificant(ByteUtils.subByteArray(receiverArray, 30, 2));
            } else if (type == 246L) {
                port = 6;
                batLevelStart = 0;
                batLevelStop = 0;
                pv_voltage = ByteUtils.toLongFirstLeastSignificant(ByteUtils.subByteArray(receiverArray, 26, 2));
            } else if (type == 247L) {
                port = 7;
                batLevelStart = 0;
                batLevelStop = 0;
                previous_full_capacity = ByteUtils.toLongFirstLeastSignificant(ByteUtils.subByteArray(receiverArray, 26, 2));
                // For type 247, offset 26 holds the previous full capacity and offset 28 the
                // present one; both are stored only for port 7.
                present_full_capacity = ByteUtils.toLongFirstLeastSignificant(ByteUtils.subByteArray(receiverArray, 28, 2));
            } else if (type == 248L) {
                port = 8;
                batLevelStart = 0;
                batLevelStop = 0;
                temperature = ByteUtils.toLongFirstLeastSignificant(ByteUtils.subByteArray(receiverArray, 26, 2));
            }

            Log.i(TAG, "parseReceiveData: " + startTime + ", " + stopTime + ", " + type + ", " + batLevelStop + ", " + batLevelStart + ", " + deviceId + ", " + port);

            final SolarBoxData data = new SolarBoxData();
            data.realmSet$deviceId(deviceId);
            data.realmSet$batLevelStart(batLevelStart);
            data.realmSet$batLevelStop(batLevelStop);
            data.realmSet$startTime(startTime);
            data.realmSet$stopTime(stopTime);
            data.realmSet$port(port);

            // Only the extra field that belongs to the port is set; the others keep their
            // defaults.
            if (port == 5) {
                data.realmSet$cycle_count(cycle_count);
            } else if (port == 6) {
                data.realmSet$pv_voltage(pv_voltage);
            } else if (port == 7) {
                data.realmSet$prev_full_cap(previous_full_capacity);
                data.realmSet$cur_full_cap(present_full_capacity);
            } else if (port == 8) {
                data.realmSet$temperature(temperature);
            }

            // The record is saved to Realm and posted from the main looper, after the lock has
            // been released.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    RealmDatabase.getInstance().addSolarboxData(data);
                    new PostManager().postSolarBoxData(data);
                }
            });
        }
    }

    /**
     * Returns true when any of the first four bytes differs from the receive header; it needs at
     * least four bytes.
     */
    public boolean isNotFirstPacket(byte[] bytes) {
        return bytes[0] != Constant.kReceiverHeaderArray[0] ||
                bytes[1] != Constant.kReceiverHeaderArray[1] ||
                bytes[2] != Constant.kReceiverHeaderArray[2] ||
                bytes[3] != Constant.kReceiverHeaderArray[3];
    }

    /**
     * Callbacks for the owner of this manager; calls in this class first check that a listener is
     * set.
     */
    public interface BluetoothManagerListener {
        void onConnected();

        void onDisconnected();

        void onSetupSuccess();

        void onSetupTokenSuccess();

        void onSetupTokenFail();

        void onSetupFirmwareSuccess();

        void onSetupFirmwareFail();

        void onConnectFail();
    }

    /**
     * The version check runs on the calling thread. A null result means no newer version;
     * otherwise the download runs in an AsyncTask, and any exception is only printed.
     */
    public void updateFirmware() {
        try {
            LogPost.saveData(mContext, "Update firmware");
            String url = sendPost("https://firmware-api.example/index.php/apis/ControllerApisCheckVersion", versionSolarbox + "");
            Log.i(TAG, "updateFirmware: " + url);
            LogPost.saveData(mContext, "New firmware url = \"" + url + "\"");
            if (url != null) {
                Log.i(TAG, "updateFirmware: " + url);
                new FirmwareTask().execute(url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs downloadFirmware on the AsyncTask background thread; an IOException is printed and the
     * task ends.
     */
    private class FirmwareTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            try {
                downloadFirmware(params[0]);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Saves the response body under the app files directory, using the text after the last '/' in
     * the address as the file name. For example, "a/b/fw.bin" gives "fw.bin".
     */
    public void downloadFirmware(String urlString) throws IOException {
        Log.i(TAG, "downloadFirmware");
        LogPost.saveData(mContext, "Download firmware");
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(urlString);
        HttpResponse response = httpclient.execute(httpget);
        HttpEntity entity = response.getEntity();
        if (entity != null) {
            entity.getContentLength();
            String fileName = urlString.substring(urlString.lastIndexOf('/') + 1);
            try (InputStream inputStream = entity.getContent();
                 FileOutputStream fos = new FileOutputStream(new File(mContext.getFilesDir().getPath() + "/" + fileName))) {
                // Copies one byte at a time until read returns -1; try-with-resources closes both
                // streams.
                while (true) {
                    int rb = inputStream.read();
                    if (rb == -1) {
                        break;
                    }
                    fos.write(rb);
                }
            }

            Log.i(TAG, "downloadFirmware: complete");
            // Path and version are updated only after the file is complete, then an empty request
            // is sent on the firmware characteristic. Nothing happens when the entity is null.
            path_firmware = mContext.getFilesDir().getPath() + "/" + fileName;
            versionServer = versionTmp;
            sendUpdateFirmwareRequest();
        }
    }

    /**
     * Posts device_version=<version> as the request body and joins the response lines without
     * separators before parsing them as JSON.
     */
    private String sendPost(String url, String version) throws Exception {
        String newFirmwareUrl = null;
        URL obj = new URL(url);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();

        //add reuqest header
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Accept-Language", "");

        String urlParameters = "device_version=" + version;
        Log.i(TAG, "sendPost: "+urlParameters);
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

        //print result
        Log.i(TAG, "Response: " + response.toString());
        LogPost.saveData(mContext, "Response get firmware version: " + response.toString());

        JSONObject reader = new JSONObject(response.toString());

        // has_new_ver is compared case-insensitively with "1". Only then are bin_url returned and
        // version stored in versionTmp; a missing key makes getString throw JSONException.
        if (reader.getString("has_new_ver").equalsIgnoreCase("1")) {
            newFirmwareUrl = reader.getString("bin_url");
            versionTmp = Integer.parseInt(reader.getString("version"));
        }

        return newFirmwareUrl;
    }

    /**
     * Writes an empty payload on the firmware characteristic and returns the int result of that
     * write.
     */
    public int sendUpdateFirmwareRequest() {
        LogPost.saveData(mContext, "Send update firmware request");
        return connectManager.write(solarbox.firmware, new byte[]{});
    }

    /**
     * Runs the handshake at once on a new Timer thread and registers the timer, so removeAllTask
     * cancels it if it has not run yet.
     */
    public void createHandshakeTask() {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.i(TAG, "createHandshakeTask");
                numHandShake++;
                handShake();
            }
        }, 0);
        TimerManager.shareInstance().addTask(timer);
    }

    /**
     * After 15 seconds with no handshake data, it retries while fewer than 4 handshakes have been
     * counted. Otherwise it resets the counter, releases the connection, clears reconnecting and
     * schedules a reconnect.
     */
    public void createCheckHandshakeTask() {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.i(TAG, "createCheckHandshakeTask: " + (hasReceiveHandshakeData));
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
        }, 15000);
        TimerManager.shareInstance().addTask(timer);
    }

    /**
     * Waits 5 seconds before reConnect, which then rejects the attempt if one is running or the
     * adapter is off.
     */
    public void createReconnectTask() {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.i(TAG, "createReconnectTask: ");
                reConnect();
            }
        }, 5000);
        TimerManager.shareInstance().addTask(timer);
    }

    /**
     * Writes the bundled firmware header after 5 seconds; removeAllTask cancels it if it is still
     * pending.
     */
    public void createWriteHeaderFirmwareTask() {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    writeHeaderFirmware();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, 5000);
        TimerManager.shareInstance().addTask(timer);
    }

    /**
     * Writes the bundled firmware body after 5 seconds; an IOException is only printed.
     */
    public void createSendBodyFirmwareTask() {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    writeBodyFirmware();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, 5000);
        TimerManager.shareInstance().addTask(timer);
    }

    /**
     * After 10 seconds, reports onSetupSuccess without checking any device reply, unless
     * removeAllTask has cancelled it first.
     */
    public void setTimeTimeoutTask() {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.i(TAG, "setTimeTimeoutTask: ");
                if (mListener != null) {
                    mListener.onSetupSuccess();
                }
            }
        }, 10000);
        TimerManager.shareInstance().addTask(timer);
    }

    /**
     * Writes the downloaded firmware body after 5 seconds, so path_firmware must be set by then.
     */
    public void writeBodyUpdateFirmwareTask() {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    writeBodyUpdateFirmware();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, 5000);
        TimerManager.shareInstance().addTask(timer);
    }

    /**
     * Writes all BYTE_NUM bytes of testBuffer on the token characteristic and broadcasts the int
     * that each sent callback reports.
     */
    public void writeTestBuffer() throws IOException {
        Log.i(TAG, "writeTestBuffer: ");
        LogPost.saveData(mContext, "writeTestBuffer");
        connectManager.write(solarbox.token, testBuffer, 200, 20, new FioTBluetoothLE.SendListener() {
            @Override
            public void sent(int i) {
                Intent intent = new Intent("ACTION_TEST_SENT_NUMBER");
                intent.putExtra("ACTION_TEST_SENT_NUMBER", i);
                mContext.sendBroadcast(intent);
            }
        });
    }

    /**
     * Writes an empty payload on the firmware characteristic and pauses 200 ms.
     */
    public void eraseFirmwareRequest() {
        LogPost.saveData(mContext, "Send request erase firmware");
        connectManager.write(solarbox.firmware, new byte[]{});
        SystemClock.sleep(200);
    }

    /**
     * Sends the same empty firmware-characteristic write as eraseFirmwareRequest.
     */
    public void generatepin() {
        LogPost.saveData(mContext, "Send request erase firmware");
        connectManager.write(solarbox.firmware, new byte[]{});
        SystemClock.sleep(200);
    }

    /**
     * Sends the same empty firmware-characteristic write as eraseFirmwareRequest.
     */
    public void unlinkToken() {
        LogPost.saveData(mContext, "Send request erase firmware");
        connectManager.write(solarbox.firmware, new byte[]{});
        SystemClock.sleep(200);
    }

    /**
     * Position in list for the next test call; it advances only after testToken returns.
     */
    private int index = 0;
    String type = "";
    /**
     * Sends the token at index and records its type. Any exception, such as list still null or
     * index past the end, is swallowed and index stays put.
     */
    public void test() {
        try {
            String token = list.get(index).realmGet$token();
            Log.i(TAG, "=====================================================");
            Log.i(TAG, "index = " + index + ", type = " + list.get(index).realmGet$type());
            type = list.get(index).realmGet$type();
            testToken(token);
            index++;
        } catch (Exception e) {

        }
    }

    /**
     * Loads the stored tokens into list for later test calls, then sends the fixed token
     * "12345678".
     */
    public void testToken() {
        list = RealmDatabase.getInstance().getTokenData();
        testToken("12345678");
    }

    /**
     * Packs the token the way sendBufferToken does, keeping bytes 2 to 7 of its long form, adds
     * the empty header in front and writes the result on the firmware characteristic.
     */
    public void testToken(String token) {
        long num = StringUtils.convertToLong(token);
        byte[] header = {};
        byte[] tmp = ByteUtils.longToByteArray(num);
        byte[] bytes = {tmp[2], tmp[3], tmp[4], tmp[5], tmp[6], tmp[7]};
        byte[] b = ByteUtils.add2ByteArray(header, bytes);
        connectManager.write(solarbox.firmware, b);
    }
}
