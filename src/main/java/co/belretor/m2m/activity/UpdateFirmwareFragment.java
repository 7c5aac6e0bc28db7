/*
 * Runs a three-step firmware update screen. The check step sends the device version to a server by
 * HTTP POST and asks whether a newer image exists. The download step fetches that image into the
 * app's private files folder. The update step asks the FioTBluetoothManager singleton to send it
 * to the device. sendPost stores firmwareUrl and newVersion for the download step, which then
 * hands the file path and version to the manager. Network calls run on worker threads and post
 * their UI changes to the main looper, and the buttons are hidden or shown as each step finishes.
 */
package co.belretor.m2m.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import co.belretor.m2m.Log.LogPost;
import co.belretor.m2m.R;
import co.belretor.m2m.ble.FioTBluetoothManager;
import co.belretor.m2m.phong.utils.DialogUtils;
import co.belretor.m2m.utils.Utils;

import com.loopj.android.http.HttpGet;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class UpdateFirmwareFragment extends Fragment {
    private static final String TAG = "UpdateFirmwareFragment";
    /**
     * Image URL from the last check whose reply had has_new_ver of "1"; it is null until such a
     * check, and a later check that finds nothing new leaves the old value in place.
     */
    private String firmwareUrl;
    /**
     * Version parsed from the check reply; it is 0 until a check finds a new version, is shown in
     * the status text and is copied to the Bluetooth manager after a download.
     */
    private int newVersion;
    private Button btCheck;
    private Button btDownload;
    private Button btUpdate;
    private TextView tvStatus;
    /**
     * Spinner shared by the check and download steps; it is created and dismissed only inside
     * runnables posted to the main looper.
     */
    private ProgressDialog progress;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Every view lookup in onViewCreated expects its ID to exist in this layout.
        return inflater.inflate(R.layout.layout_lock_phone, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // erase key
        view.findViewById(R.id.btEraseKey).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FioTBluetoothManager.getInstance().eraseFirmwareRequest();
            }
        });
        // unlink token
        view.findViewById(R.id.btRestart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FioTBluetoothManager.getInstance().unlinkToken();
            }
        });
        view.findViewById(R.id.btPin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FioTBluetoothManager.getInstance().generatepin();
            }
        });

        tvStatus = (TextView) view.findViewById(R.id.tv_status);
        btDownload = (Button) view.findViewById(R.id.bt_download);
        //post
        view.findViewById(R.id.btPost).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Any exception thrown by LogPost.post is printed, and the click then has no
                    // other effect.
                    LogPost.post(getActivity());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        btCheck = (Button) view.findViewById(R.id.bt_check);
        //check firmware
        btCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check blocks on the network, so it runs on its own thread, and
                // checkFirmwareVersion posts its own UI work back to the main looper.
                new Thread(new Runnable() {
                    public void run() {
                        checkFirmwareVersion();
                    }
                }).start();
            }
        });
        // download
        btDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // firmwareUrl is read when this thread runs, so the task gets whatever the last
                // check stored.
                new Thread(new Runnable() {
                    public void run() {
                        new FirmwareTask().execute(firmwareUrl);
                    }
                }).start();

            }
        });

        // update
        btUpdate = (Button) view.findViewById(R.id.bt_update);
        btUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A return of 0 counts as success; any other value is reported as a Bluetooth
                // error.
                int ret = FioTBluetoothManager.getInstance().sendUpdateFirmwareRequest();
                if (ret == 0) {
                    DialogUtils.showMessage(getActivity(), "Send update firmware request success", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                } else {
                    DialogUtils.showMessage(getActivity(), "bluetooth error. Could not send update firmware request", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                }
                // Whatever the result, the screen goes back to its first step, so another update
                // needs a new check (and download) first.
                btCheck.setVisibility(View.VISIBLE);
                tvStatus.setText("");
                btUpdate.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Must be called off the main thread because sendPost blocks. It posts the spinner first and
     * then exactly one of three outcomes. A non-null URL means a newer image, and newVersion has
     * already been set by sendPost. A null URL means the server reported nothing newer. Any
     * exception, such as an HTTP error, bad JSON or a non-numeric version, shows the failure text
     * and offers check again. Example: device version 12 and a reply with version "13" shows
     * "Firmware version 13 is available".
     */
    public void checkFirmwareVersion() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    progress = ProgressDialog.show(getActivity(), "",
                            "Checking ...", true);
                    // Back can dismiss the spinner, but that does not stop the request, and the
                    // later dismiss still runs.
                    progress.setCancelable(true);
                    btCheck.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        Log.i(TAG, "checkFirmwareVersion: ");
        // Concatenating with "" turns the device version into a String, which is both sent as
        // device_version and shown in the "is newest" message.
        String versionSolarbox = "" + Utils.getSolarBoxDeviceVersion(getActivity());
        try {
            String url = sendPost("https://firmware.example/index.php/apis/ControllerApisCheckVersion", versionSolarbox);
            Log.i(TAG, "updateFirmware: " + url);
            if (url != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Both posts go to the main looper's queue in order, so the show posted
                        // earlier has already assigned progress when this runs.
                        progress.dismiss();
                        tvStatus.setText("Firmware version " + newVersion + " is available");
                        btDownload.setVisibility(View.VISIBLE);
                        btCheck.setVisibility(View.GONE);
                    }
                });
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        tvStatus.setText("Firmware version " + versionSolarbox + " is newest");
                        btCheck.setVisibility(View.VISIBLE);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    progress.dismiss();
                    btCheck.setVisibility(View.VISIBLE);
                    tvStatus.setText("Could not check update firmware");
                }
            });
        }
    }

    /**
     * Takes the image URL as its only parameter. It does the download in doInBackground and posts
     * the dialog and results to the main looper rather than using onPreExecute or onPostExecute.
     * Only IOException leads to the failure message.
     */
    private class FirmwareTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            try {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        progress = ProgressDialog.show(getActivity(), "",
                                "Downloading ...", true);
                    }
                });
                // Blocks until the whole file is written, and the success runnable is posted only
                // if this returns normally.
                downloadFirmware(params[0]); // eg: http://localhost/file.bin
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();

                        // After a download the screen offers only the update step.
                        btDownload.setVisibility(View.GONE);
                        btUpdate.setVisibility(View.VISIBLE);
                        DialogUtils.showMessage(getActivity(), "Download firmware success", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        DialogUtils.showMessage(getActivity(), "Could not download firmware", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                    }
                });
            }
            return null;
        }
    }

    /**
     * Sends a GET for url and copies the body into getFilesDir()/<text after the last slash>,
     * replacing any file with that name. Example: a URL ending in /fw/image_13.bin is saved as
     * files/image_13.bin. It then records that path and newVersion on the Bluetooth manager, which
     * the update step relies on. With no response entity, nothing is written and the manager
     * fields stay as they were. Needs an attached activity and must run off the main thread.
     */
    public void downloadFirmware(String url) throws IOException {
        Log.i(TAG, "downloadFirmware");
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(url);

        HttpResponse response = httpclient.execute(httpget);
        HttpEntity entity = response.getEntity();

        if (entity != null) {
            String fileName = url.substring(url.lastIndexOf('/') + 1);
            // Only the app reads the image back, so it goes to the app's private files folder
            try (InputStream inputStream = entity.getContent();
                 FileOutputStream fos = new FileOutputStream(new File(getActivity().getFilesDir().getPath() + "/" + fileName))) {
                int inByte;
                // Copies until read returns -1 at end of stream; try-with-resources closes both
                // streams even if a read or write fails, and the IOException then reaches
                // FirmwareTask.
                while ((inByte = inputStream.read()) != -1)
                    fos.write(inByte);
            }
            Log.i(TAG, "downloadFirmware: complete");

            // Set only after the file has been fully written and closed, so the manager is not
            // pointed at a partly written file from this download.
            FioTBluetoothManager.getInstance().path_firmware = getActivity().getFilesDir().getPath() + "/" + fileName;
            FioTBluetoothManager.getInstance().versionServer = newVersion;
        }
    }

    /**
     * HTTP Post request to get firmware update info.
     *
     * @return Firmware url (eg: http://192.168.1.222/file.bin) or null
     */
    private String sendPost(String url, String version) throws Exception {
        String urlParameters = "";
        String newFirmwareUrl = null;
        URL obj = new URL(url);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
        // The body is the single pair device_version=<version>, written with writeBytes, which
        // keeps only the low byte of each char and applies no URL encoding.
        urlParameters = "device_version=" + version;
        Log.i(TAG, "sendPost: " + urlParameters);
        // Send post request
        try (DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
            wr.writeBytes(urlParameters);
            wr.flush();
        }

        String inputLine;
        StringBuffer response = new StringBuffer();
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(con.getInputStream()))) {
            // Lines are joined without separators, which leaves the JSON valid because line breaks
            // between tokens carry no meaning.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
        } finally {
            // disconnect runs even when reading fails; an error status makes getInputStream throw,
            // and that exception reaches checkFirmwareVersion's catch.
            con.disconnect();
        }
        Log.i(TAG, "Response: " + response.toString());
        JSONObject reader = new JSONObject(response.toString());

        // Only "1", in any case, counts as a new version, and then bin_url and version must be
        // present or getString throws. Example:
        // {"has_new_ver":"1","bin_url":".../a.bin","version":"13"} returns the URL and sets
        // newVersion to 13. Any other value returns null and leaves both fields as they were.
        if (reader.getString("has_new_ver").equalsIgnoreCase("1")) {
            newFirmwareUrl = reader.getString("bin_url");
            firmwareUrl = newFirmwareUrl;
            newVersion = Integer.parseInt(reader.getString("version"));
        }

        return newFirmwareUrl;
    }
}
