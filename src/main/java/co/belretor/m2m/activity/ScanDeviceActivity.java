/*
 * Scans for nearby Bluetooth LE devices through a FioTScanManager set up with the filter "SOLAR",
 * lists what it finds, and opens TestFirmwareActivity for the row the user taps. Every scan start
 * goes through checkBlueToothState, which checks for an adapter, asks for Bluetooth to be turned
 * on, requests runtime permissions on Android M and later, and only then clears the list and
 * starts the manager. The enable-Bluetooth result and the permission result both call
 * checkBlueToothState again. Found devices arrive in onFoundDevice and are added on the UI thread
 * to the static mFoundedDevices list, which the inner Devices_Adapter reads directly. The
 * isScanning flag decides whether results are kept and whether the button starts or stops a scan.
 */
package co.belretor.m2m.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import co.belretor.m2m.R;

import com.bluetooth.le.FioTScanManager;

import java.util.ArrayList;
import java.util.List;

public class ScanDeviceActivity extends AppCompatActivity implements FioTScanManager.ScanManagerListener, View.OnClickListener {
    private static String TAG = ScanDeviceActivity.class.getSimpleName();
    /**
     * Request code for the system overlay-permission screen; onActivityResult matches on it.
     */
    public static final int REQUEST_CODE = 1231;
    /**
     * Request code for the system enable-Bluetooth dialog; its result makes onActivityResult run
     * checkBlueToothState again.
     */
    private static final int REQUEST_ENABLE_BT = 1232;

    /**
     * Intent extra key that clickDeviceListener uses when handing the chosen device to
     * TestFirmwareActivity.
     */
    public static String NAME = "NAME";

    private Button scanBtn;
    private RecyclerView recyclerView;
    private Devices_Adapter mAdapter;
    private TextView tvStatus;
    private Context mContext;

    /**
     * Static, so it outlives any one activity instance. The adapter holds this same list object,
     * and checkBlueToothState clears it before each scan start. Every change to it runs on the UI
     * thread, followed by notifyDataSetChanged.
     */
    public static ArrayList<BLEDevice> mFoundedDevices = new ArrayList<BLEDevice>();

    private FioTScanManager manager;
    /**
     * True while a scan started by checkBlueToothState is running. onFoundDevice drops results
     * while it is false, and onClick uses it to choose between stopping and starting a scan.
     */
    private volatile boolean isScanning;

    /**
     * Toolbar back navigation simply closes the screen; onDestroy then stops the scanner.
     */
    private View.OnClickListener mOnClickBackButton = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            setContentView(R.layout.design_navigation_item_header);
            tvStatus = (TextView) findViewById(R.id.tvStatus);
            mContext = this;

            Toolbar toolbar = (Toolbar) findViewById(R.id.apptoolbar);
            setSupportActionBar(toolbar);
            Set_Title_Toolbar("Connect Device");
            toolbar.setNavigationOnClickListener(mOnClickBackButton);

            scanBtn = (Button) findViewById(R.id.scanButton);
            scanBtn.setOnClickListener(this);


            recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
            // The adapter wraps the shared static list itself, so every later change to
            // mFoundedDevices needs a notifyDataSetChanged call to redraw the rows.
            mAdapter = new Devices_Adapter(mFoundedDevices);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(mAdapter);

            // get BLE manager instance
            manager = new FioTScanManager(this);
            // The manager is created once per activity, and the filter is set before any start
            // call can happen.
            manager.setFilter("SOLAR");

            // Tries to scan right away. If Bluetooth is off or permissions are missing, the scan
            // starts later from onActivityResult or onRequestPermissionsResult instead.
            checkBlueToothState();
    }

    /**
     * Only opens the settings screen when the overlay right is missing. The result comes back to
     * onActivityResult under REQUEST_CODE. Settings.canDrawOverlays needs API 23, and this is
     * called only from the M-and-later branch.
     */
    public void checkDrawOverlayPermission() {
        if (!Settings.canDrawOverlays(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        /** check if received result code
         is equal our requested code for draw permission  */
        if (requestCode == REQUEST_CODE) {
            if (Settings.canDrawOverlays(this)) {
            }
        } else if (requestCode == REQUEST_ENABLE_BT) {
            // Starts the whole check again, so if Bluetooth was turned on, the flow goes straight
            // on to the permission check and the scan.
            checkBlueToothState();
        }
    }

    public void Set_Title_Toolbar(String title) {
        // Html.fromHtml colours the title through a font tag. The title text is put into the
        // markup as it is.
        getSupportActionBar().setTitle(Html.fromHtml("<font color='#454545'>" + title + "</font>"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops scanning so no more callbacks reach this destroyed activity.
        manager.stop();
    }

    @Override
    public void onFoundDevice(final String name, final String address, int type, int bondState, int rssi) {
        // The scan callback may arrive on another thread. The list and the adapter are only
        // touched on the UI thread. Each report adds a new entry, with no check by address, so a
        // device reported twice is listed twice. The type, bondState and rssi values are ignored.
        runOnUiThread(new Runnable() {
            public void run() {
                if(isScanning){
                    mFoundedDevices.add(new BLEDevice(name, address));
                    mAdapter.notifyDataSetChanged();
                }
            }
        });

    }

    @Override
    public void onClick(View view) {
        // The same button both stops and starts. Stopping resets the label and the status text,
        // while starting goes through the full Bluetooth and permission check.
        if (isScanning) {
            isScanning = !isScanning;
            manager.stop();
            ((Button) view).setText("Scan");
            tvStatus.setText("");
        } else {
            checkBlueToothState();
        }
    }

    private void checkBlueToothState() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null default adapter means the hardware has no Bluetooth. Pressing OK in the dialog
        // closes the activity.
        if (bluetoothAdapter == null) {
            try {
                new AlertDialog.Builder(this)
                        .setTitle("")
                        .setMessage("Your device does not support bluetooth")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Device supports Bluetooth
            if (bluetoothAdapter.isEnabled()) {
                // Bluetooth is enabled
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Opens the overlay settings screen without waiting for it. The permission
                    // check below goes on in the same call.
                    checkDrawOverlayPermission();
                    // If any of the three rights is missing, all four are requested under code 1.
                    // The return then leaves the scan to onRequestPermissionsResult.
                    if (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            || checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                            || checkSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE}, 1);
                        return;
                    } else {
                        // The list is cleared and redrawn before start so that results from an
                        // earlier scan go away. isScanning ends up true whatever its value was
                        // before.
                        isScanning = !isScanning;
                        mFoundedDevices.clear();
                        mAdapter.notifyDataSetChanged();
                        manager.start(this, true);
                        scanBtn.setText("Stop");
                        tvStatus.setText("SCANNING");
                        isScanning = true;
                    }
                } else {
                    // Before M, rights are granted at install time, so the scan starts at once.
                    isScanning = !isScanning;
                    mFoundedDevices.clear();
                    mAdapter.notifyDataSetChanged();
                    manager.start(this, true);
                    scanBtn.setText("Stop");
                    tvStatus.setText("SCANNING");
                    isScanning = true;
                }

            } else {
                // Bluetooth is not enabled
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The user's answer comes back through onActivityResult as REQUEST_ENABLE_BT.
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // A denial ends the asking here (the scan button asks again); the overlay right is not
        // granted through this request, so only the others must be granted.
        for (int i = 0; i < grantResults.length; i++) {
            // The request code is not checked. An empty grantResults, which Android delivers when
            // the request is interrupted, passes the loop and leads to a fresh check.
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED && !Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permissions[i])) {
                return;
            }
        }
        checkBlueToothState();
    }

    /**
     * A found device. Only the name and address are filled in here, and status, serial and date
     * stay null unless their setters are called. It is an inner class, so each instance is tied to
     * an activity instance.
     */
    public class BLEDevice {
        private String name_device;
        private String status;
        private String serial;
        private String date;
        private String address; // MAC address

        public BLEDevice(String name_device, String address) {
            this.name_device = name_device;
            this.address = address;
        }

        public String getName_device() {
            return name_device;
        }

        public String getStatus() {
            return status;
        }

        public String getSerial() {
            return serial;
        }

        public String getDate() {
            return date;
        }

        public void setName_device(String name_device) {
            this.name_device = name_device;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setSerial(String serial) {
            this.serial = serial;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }
    }

    /**
     * Shows one row per entry of the list it was given, and sends row taps to clickDeviceListener.
     */
    class Devices_Adapter extends RecyclerView.Adapter<Devices_Adapter.MyViewHolder> {

        private List<BLEDevice> mList;

        public Devices_Adapter(List<BLEDevice> mList) {
            this.mList = mList;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.design_menu_item_action_area, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            BLEDevice devices = mList.get(position);
            // A null status sets empty text. A null name is shown as "Unnamed".
            holder.tv_status.setText(devices.getStatus());
            if (devices.getName_device() != null) {
                holder.tv_name_device.setText(devices.getName_device());
            } else {
                holder.tv_name_device.setText("Unnamed");
            }

            // The adapter position is stored as each view's tag, so the shared listener can find
            // the device without knowing which holder it belongs to.
            holder.iv_setup.setTag(position);
            holder.iv_setting.setTag(position);
            holder.cell.setTag(position);
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {

            public TextView tv_name_device, tv_status;
            public ImageView iv_setup, iv_setting;

            public View cell;

            public MyViewHolder(View itemView) {
                super(itemView);

                cell = itemView;

                tv_name_device = (TextView) itemView.findViewById(R.color.wallet_primary_text_holo_light);
                tv_status = (TextView) itemView.findViewById(R.color.wallet_secondary_text_holo_dark);
                iv_setup = (ImageView) itemView.findViewById(R.id.iv_setup);
                iv_setting = (ImageView) itemView.findViewById(R.color.switch_thumb_material_light);


                // Both the whole row and the setup icon open the device. iv_setting gets a tag in
                // onBindViewHolder but no listener here.
                cell.setOnClickListener(clickDeviceListener);
                iv_setup.setOnClickListener(clickDeviceListener);
            }
        }

        View.OnClickListener clickDeviceListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isScanning is cleared first, so scan results still queued on the UI thread are
                // dropped instead of shifting the list under the chosen position.
                isScanning = false;
                manager.stop();
                manager.end();
                // The tag is the Integer set in onBindViewHolder. It is turned into text and
                // parsed back, then used to index the shared list.
                int position = Integer.parseInt(v.getTag().toString());
                Log.d(TAG, "position: " + position);

                Intent intent = new Intent(ScanDeviceActivity.this, TestFirmwareActivity.class);
                intent.putExtra(NAME, position);
                intent.putExtra("ADDRESS", mFoundedDevices.get(position).getAddress());
                intent.putExtra("NAME", mFoundedDevices.get(position).getName_device());
                mContext.startActivity(intent);
                // This screen closes after handing off, and onDestroy stops the manager again.
                finish();
            }
        };
    }

}
