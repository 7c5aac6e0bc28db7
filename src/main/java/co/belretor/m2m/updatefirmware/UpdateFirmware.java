/*
 * Checks a server for newer device firmware, downloads the binary into app storage and, in alarm
 * mode, asks the device over BLE to install it. updateFirmware sets the mode and starts the chain:
 * checkFirmwareVersion posts the installed version, the reply handler stores the binary URL and
 * server version, and downloadFirmware writes the file whose path getFirmwareInputStream later
 * opens. In manual and setup modes each outcome is broadcast, and the chain stops after a found
 * version and after a finished download, leaving the next call to the caller. In alarm mode
 * results go to LogPost and the chain runs through to the device request. URL, local path and
 * version are static, so all instances share them.
 */
package co.belretor.m2m.updatefirmware;

import android.content.Context;
import android.util.Log;

import co.belretor.m2m.Log.LogPost;
import co.belretor.m2m.ble.ConnectionManager;
import co.belretor.m2m.utils.BroadcastUtils;
import co.belretor.m2m.utils.Utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateFirmware {
    // Action
    public static final String ACTION_NEW_FIRMWARE = "ACTION_NEW_FIRMWARE";
    public static final String ACTION_NO_NEW_FIRMWARE = "ACTION_NO_NEW_FIRMWARE";
    public static final String ACTION_DOWNLOADING_FIRMWARE = "ACTION_DOWNLOADING_FIRMWARE";
    public static final String ACTION_DOWNLOAD_FIRMWARE_FAIL = "ACTION_DOWNLOAD_FIRMWARE_FAIL";
    public static final String ACTION_DOWNLOAD_FIRMWARE_SUCCESS = "ACTION_DOWNLOAD_FIRMWARE_SUCCESS";
    public static final String ACTION_COULD_NOT_CHECK_FIRMWARE = "ACTION_COULD_NOT_CHECK_FIRMWARE";
    public static final String ACTION_START_CHECK_FIRMWARE_VERSION = "ACTION_START_CHECK_FIRMWARE_VERSION";

    // Extra
    public static final String ACTION_NEW_FIRMWARE_EXTRA_VERSION = "ACTION_NEW_FIRMWARE_EXTRA_VERSION";
    /**
     * Extra keys for ACTION_NEW_FIRMWARE; both the version and the URL are sent as strings.
     */
    public static final String ACTION_NEW_FIRMWARE_EXTRA_URL = "ACTION_NEW_FIRMWARE_EXTRA_URL";

    private static final String TAG = "UpdateFirmware";
    /**
     * Created by shareInstance; the public constructor can still make other instances, and they
     * share the static fields below.
     */
    private static UpdateFirmware instance;
    private static String serverFirmwareUrl;
    private static String firmwareLocalPath;

    /**
     * -1 means no server version is known yet; reset restores it.
     */
    private static int serverVersion = -1;
    private Context context;

    /**
     * Creates the instance on the first call with that call's context; later calls ignore their
     * context and return the first instance.
     */
    public static synchronized UpdateFirmware shareInstance(Context context) {
        Log.i(TAG, "shareInstance: " + instance);

        if (instance == null) {
            instance = new UpdateFirmware(context);
        }

        return instance;
    }

    /**
     * Set by updateFirmware and read by every callback; until then it is null, and a null mode
     * makes every branch below neither broadcast nor log.
     */
    private MODE mode;

    public UpdateFirmware(Context context) {
        this.context = context;
    }

    /**
     * Records the mode first so the callbacks can branch on it, then checks the device version
     * that Utils reports for this context.
     */
    public void updateFirmware(MODE mode) {
        Log.i(TAG, "updateFirmware: startSendHeader");
        this.mode = mode;
        checkFirmwareVersion(Utils.getSolarBoxDeviceVersion(context));
    }

    /**
     * Posts the version as form field device_version; a reply goes to
     * handleCheckFirmwarePostResult, while a network or HTTP failure is broadcast or logged
     * according to mode.
     */
    public void checkFirmwareVersion(int deviceVersion) {
        if (mode == MODE.MANUAL || mode == MODE.SETUP) {
            BroadcastUtils.sendBroadcast(context, ACTION_START_CHECK_FIRMWARE_VERSION, null);
        }

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("device_version", deviceVersion);

        ResponseHandlerInterface handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                handleCheckFirmwarePostResult(responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (mode == MODE.MANUAL || mode == MODE.SETUP) {
                    BroadcastUtils.sendBroadcast(context, ACTION_COULD_NOT_CHECK_FIRMWARE, null);
                } else if (mode == MODE.ALARM) {
                    Log.i(TAG, "Could not check firmware version, network error");
                    LogPost.saveData("Could not check firmware version, network error");
                }
            }
        };
        // Callbacks run on the HTTP pool thread rather than being posted to a Looper.
        handler.setUsePoolThread(true);
        client.post(context, "https://cloud.example/index.php/apis/ControllerApisCheckVersion", params, handler);

    }

    /**
     * Only a has_new_ver whose string form is 1 counts as new. For example,
     * {"has_new_ver":"1","bin_url":".../fw.bin","version":"12"} stores that URL and server version
     * 12, and any other value takes the no-new-firmware branch.
     */
    private void handleCheckFirmwarePostResult(byte[] responseBody) {
        try {
            String response = new String(responseBody);
            JSONObject reader = new JSONObject(response);
            // A missing key throws JSONException and ends up in the catch below.
            String result = reader.getString("has_new_ver");

            Log.i(TAG, "onSuccess: " + new String(responseBody));
            if (result.equalsIgnoreCase("1")) {
                // The URL and version are stored before any broadcast or download, so
                // downloadFirmware and getServerVersion see the new values.
                serverFirmwareUrl = reader.getString("bin_url");
                serverVersion = Integer.parseInt(reader.getString("version"));
                Log.i(TAG, "handleCheckFirmwarePostResult: " + mode);
                if (mode == MODE.MANUAL || mode == MODE.SETUP) {
                    HashMap<String, String> maps = new HashMap<>();
                    maps.put(ACTION_NEW_FIRMWARE_EXTRA_VERSION, "" + serverVersion);
                    maps.put(ACTION_NEW_FIRMWARE_EXTRA_URL, "" + serverFirmwareUrl);
                    BroadcastUtils.sendBroadcast(context, ACTION_NEW_FIRMWARE, maps);
                } else if (mode == MODE.ALARM) {
                    // Alarm mode goes straight on to the download with no confirmation step.
                    downloadFirmware();
                }
            } else {
                if (mode == MODE.MANUAL || mode == MODE.SETUP) {
                    BroadcastUtils.sendBroadcast(context, ACTION_NO_NEW_FIRMWARE, null);
                } else if (mode == MODE.ALARM) {
                    Log.i(TAG, "No new firmware");
                    LogPost.saveData("No new firmware");
                }
            }
        } catch (JSONException e) {
            // Malformed or incomplete JSON is broadcast as no new firmware, not as a failed check.
            e.printStackTrace();
            if (mode == MODE.MANUAL || mode == MODE.SETUP) {
                BroadcastUtils.sendBroadcast(context, ACTION_NO_NEW_FIRMWARE, null);
            } else if (mode == MODE.ALARM) {
                Log.i(TAG, "Error parse version firmware");
                LogPost.saveData("Error parse version firmware");
            }
        }
    }

    /**
     * Fetches serverFirmwareUrl, so a check that stored a URL has to come first; the whole body
     * arrives in memory and is written out as one file.
     */
    public void downloadFirmware() {
        if (mode == MODE.MANUAL || mode == MODE.SETUP) {
            BroadcastUtils.sendBroadcast(context, ACTION_DOWNLOADING_FIRMWARE, null);
        }
        AsyncHttpClient client = new AsyncHttpClient();
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {
                    // The file name is the URL text after its last slash, so .../v12/fw.bin gives
                    // fw.bin; a URL with no slash keeps its whole text, because lastIndexOf
                    // returns -1.
                    String fileName = serverFirmwareUrl.substring(serverFirmwareUrl.lastIndexOf('/') + 1);
                    // The path is stored before the write, so getFirmwareLocalPath returns it even
                    // if the write then fails.
                    firmwareLocalPath = context.getFilesDir().getPath() + "/" + fileName;
                    // try-with-resources closes the stream whether the write succeeds or throws.
                    try (FileOutputStream fos = new FileOutputStream(new File(firmwareLocalPath))) {
                        fos.write(responseBody);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A write error goes through onFailure so it is reported like a failed
                    // download, and the return skips the success branch.
                    onFailure(statusCode, headers, responseBody, e);
                    return;
                }

                if (mode == MODE.MANUAL || mode == MODE.SETUP) {
                    BroadcastUtils.sendBroadcast(context, ACTION_DOWNLOAD_FIRMWARE_SUCCESS, null);
                } else if (mode == MODE.ALARM) {
                    // Alarm mode then asks the device to take the new file.
                    requestDeviceUpdateFirmware();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (mode == MODE.MANUAL || mode == MODE.SETUP) {
                    BroadcastUtils.sendBroadcast(context, ACTION_DOWNLOAD_FIRMWARE_FAIL, null);
                } else if (mode == MODE.ALARM) {
                    Log.i(TAG, "Could not download firmware");
                    LogPost.saveData("Could not download firmware");
                }
            }
        };
        handler.setUsePoolThread(true);
        client.get(context, serverFirmwareUrl, handler);
    }

    // Send a firmware notification to device
    public int requestDeviceUpdateFirmware() {
        // Hands the request to the BLE connection manager; the method returns 0 in every case.
        ConnectionManager.shareInstance(context).sendUpdateFirmwareRequest();
        return 0;
    }

    public int getServerVersion() {
        return serverVersion;
    }

    /**
     * Writes the shared static value, so every instance sees the change.
     */
    public void setServerVersion(int serverVersion) {
        this.serverVersion = serverVersion;
    }

    /**
     * Overrides the static path that getFirmwareInputStream opens.
     */
    public void setFirmwareLocalPath(String firmwareLocalPath) {
        this.firmwareLocalPath = firmwareLocalPath;
    }

    /**
     * Goes through shareInstance, which creates the shared instance if none exists. With no path
     * stored, as after reset, new File throws NullPointerException, a missing file throws
     * FileNotFoundException, and the caller closes the returned stream.
     */
    public InputStream getFirmwareInputStream(Context context) throws FileNotFoundException {
        Log.i(TAG, "getFirmwareInputStream: get firmware from server");
        File firmwareFile = new File(shareInstance(context).getFirmwareLocalPath());
        InputStream fis = new FileInputStream(firmwareFile);
        return fis;
    }

    public String getServerFirmwareUrl() {
        return serverFirmwareUrl;
    }

    public String getFirmwareLocalPath() {
        return firmwareLocalPath;
    }

    @Override
    public String toString() {
        // Logs the URL, the path and the version, then returns the default Object text.
        Log.d(TAG, "toString() returned: " + serverFirmwareUrl);
        Log.d(TAG, "toString() returned: " + firmwareLocalPath);
        Log.d(TAG, "toString() returned: " + serverVersion);
        return super.toString();
    }

    /**
     * Returns URL, path and version to their initial values; the mode and the downloaded file are
     * left as they are.
     */
    public void reset() {
        serverFirmwareUrl = null;
        serverVersion = -1;
        firmwareLocalPath = null;
    }

    /**
     * SETUP and MANUAL report each step by broadcast, while ALARM logs through LogPost and runs
     * the whole chain without stopping.
     */
    public enum MODE {
        SETUP,
        ALARM,
        MANUAL
    }
}
