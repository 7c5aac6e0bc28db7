/*
 * Finds nearby Bluetooth LE devices named "SOLAR", lists them, and opens SetupDeviceActivity for
 * the one the user taps. onCreate builds the views and creates the scan manager, then runs
 * checkBlueToothState. That check re-runs from onActivityResult and onRequestPermissionsResult
 * until the adapter, the overlay right and the runtime permissions are all in place, and then it
 * starts a scan. Scan callbacks append to listDevices, a list this activity shares with its
 * adapter, while isScanning decides whether results are still accepted. A separate form gates its
 * menu text on a non-empty serial number and swaps to the update panel on release.
 */
package co.belretor.m2m.activity.setup;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.belretor.m2m.R;
import co.belretor.m2m.phong.utils.DialogUtils;

import com.bluetooth.le.FioTBluetoothDevice;
import com.bluetooth.le.FioTScanManager;
import com.bluetooth.le.FiotBluetoothAdapterState;
import com.bluetooth.le.FiotBluetoothUtils;
import com.bluetooth.le.scanner.ScanFilter;
import com.bluetooth.le.scanner.ScanResult;

import java.util.ArrayList;
import java.util.List;

public class SetupDevices extends AppCompatActivity implements FioTScanManager.ScanManagerListener {

    private RecyclerView recyclerview_devices;
    private RelativeLayout back;
    private FioTScanManager manager;
    /**
     * Request code for the overlay-permission settings screen. onActivityResult treats it like
     * REQUEST_ENABLE_BT.
     */
    public static final int REQUEST_CODE = 1231;
    private LinearLayout linear_list, linear_enter, linear_update;
    private ImageView refresh, smallWheel, bigWheel;
    private TextView tv_available, textMenu, tv_setting_up, tv_updating;
    private EditText tv_custome_id, tv_serial_number;
    /**
     * Set to true by startScanning and to false when a row is tapped. onFoundDevice drops results
     * while it is false.
     */
    private volatile boolean isScanning;
    private static String TAG = "ScanDeviceActivity";
    private static final int REQUEST_ENABLE_BT = 1232;
    /**
     * Used for the whole four-permission request, not only coarse location.
     * onRequestPermissionsResult does not compare it.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    /**
     * The same list instance that mAdapter holds as devicesList, so changing it here changes what
     * the RecyclerView shows once it is notified.
     */
    private List<FioTBluetoothDevice> listDevices;
    private DevicesAdapter mAdapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_setupnewdevices);
        DeclareUI();

        // Runs after DeclareUI and before the check, because checkBlueToothState may reach
        // startScanning, which needs listDevices, mAdapter and manager to exist.
        manager = new FioTScanManager();
        checkBlueToothState();
    }


    private void DeclareUI() {
        recyclerview_devices = (RecyclerView) findViewById(R.id.recyclerview_devices);
        tv_available = (TextView) findViewById(R.id.tv_available);
        tv_custome_id = (EditText) findViewById(R.id.tv_custome_id);
        tv_serial_number = (EditText) findViewById(R.id.tv_serial_number);
        // textMenu is assigned further down in this method; the watcher reads it only when the
        // text changes later.
        tv_serial_number.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing "A" gives length 1 and makes the menu clickable; deleting it gives length
                // 0 and blocks it again.
                if(tv_serial_number.getText().toString().length()>0){
                    textMenu.setClickable(true);
                }else{
                    textMenu.setClickable(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        tv_setting_up = (TextView) findViewById(R.id.tv_setting_up);
        tv_updating = (TextView) findViewById(R.id.tv_updating);
        listDevices = new ArrayList<>();
        mAdapter = new DevicesAdapter(listDevices);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerview_devices.setLayoutManager(mLayoutManager);
        recyclerview_devices.setItemAnimator(new DefaultItemAnimator());
        recyclerview_devices.setAdapter(mAdapter);
        back = (RelativeLayout) findViewById(R.id.back);
        back.setOnClickListener(mOnClick);
        refresh = (ImageView) findViewById(R.id.refresh);
        refresh.setClickable(false);
        // Rotates the icon about its centre from 0 to 180 degrees every 700 ms, restarting forever
        // at a constant rate.
        RotateAnimation rotate = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(700);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setRepeatMode(Animation.RESTART);
        rotate.setInterpolator(new LinearInterpolator());
        refresh.startAnimation(rotate);

        linear_list = (LinearLayout) findViewById(R.id.linear_list);
        linear_enter = (LinearLayout) findViewById(R.id.linear_enter);
        linear_update = (LinearLayout) findViewById(R.id.linear_update);
        textMenu = (TextView) findViewById(R.id.textMenu);
        textMenu.setClickable(false);
        // Returning true consumes every event, so the listener draws its own press feedback: white
        // text on down, grey text and the panel switch on up.
        textMenu.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Not clickable while the serial number is empty: the touch does nothing
                if (!textMenu.isClickable()) {
                    return true;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        textMenu.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorwhite));
                        break;
                    case MotionEvent.ACTION_UP:
                        textMenu.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorGrayText));
                        // Hides the device list, the entry form and the menu text, and shows the
                        // update panel in their place.
                        linear_list.setVisibility(View.GONE);
                        linear_enter.setVisibility(View.GONE);
                        linear_update.setVisibility(View.VISIBLE);
                        textMenu.setVisibility(View.GONE);

                        // The wheel views are looked up only here, so they stay null until the
                        // first release on the menu.
                        smallWheel = (ImageView) findViewById(R.id.imv_small_wheel);
                        bigWheel = (ImageView) findViewById(R.id.imv_big_wheel);
                        break;
                }
                return true;
            }
        });

    }

    /**
     * Back closes the activity. The refresh case shows a toast and restarts the scan, which clears
     * the current rows.
     */
    private View.OnClickListener mOnClick = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    finish();
                    break;
                case R.id.refresh:
                    Toast.makeText(getApplicationContext(),"Refresh",Toast.LENGTH_SHORT).show();


                    startScanning();
                    break;

            }
        }
    };

    public void requestDrawOverlayPermission() {
        // Opens the system screen for granting this package the draw-over-other-apps right. Its
        // result arrives under REQUEST_CODE.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Checks run in this order: adapter present, adapter enabled, overlay permission (API 23+),
     * runtime permissions, then scan. Each prompt comes back through onActivityResult or
     * onRequestPermissionsResult (once the permissions are granted), which calls this again until
     * every step passes. A missing adapter shows a dialog that closes the activity.
     */
    private void checkBlueToothState() {
        // A null default adapter means the device has no Bluetooth hardware.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            showBluetoothError();
        } else {
            if (bluetoothAdapter.isEnabled()) {
                //Request permission if don't have yet
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {

                    requestDrawOverlayPermission();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasPermission()) {
                    requestPermission();
                } else {
                    // start scanning
                    startScanning();
                }
            } else { //If bluetooth is disabled, request to enable bluetooth
                // onActivityResult ignores the result code, so if the user declines, the next
                // check finds the adapter still off and asks again.
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermission() {
        // Asks for every permission hasPermission checks
        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE}, PERMISSION_REQUEST_COARSE_LOCATION);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasPermission() {
        // SYSTEM_ALERT_WINDOW is left out on purpose, because the overlay right is checked through
        // Settings.canDrawOverlays before this runs.
        return checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    private void showBluetoothError() {

        // If showing the dialog throws, the exception is only printed and the activity stays open.
        try {

            new AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage("Your device does not support bluetooth")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Clearing the shared list and notifying the adapter empties the screen before new results
     * come in. Whatever isScanning held before, it ends up true.
     */
    private void startScanning() {
        isScanning = !isScanning;
        listDevices.clear();
        mAdapter.notifyDataSetChanged();
        isScanning = true;
        // Scan only for devices named "SOLAR", with default scan settings
        try {
            List<ScanFilter> filters = new ArrayList<>();
            filters.add(new ScanFilter.Builder().setDeviceName("SOLAR").build());

            // This activity receives onFoundDevice and onScanFailed. If start throws, the error is
            // printed and no scan runs.
            manager.start(filters, null, this);
        }catch (Exception e){e.printStackTrace();}
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Both prompts lead back to the full check, whether the user accepted or not.
        if (requestCode == REQUEST_ENABLE_BT || requestCode == REQUEST_CODE) {
            checkBlueToothState();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denial ends the asking here; the overlay right is not granted through this request, so
        // only the others must be granted before the full check runs again.
        for (int i = 0; i < grantResults.length; i++) {
            // Example: results GRANTED, DENIED for SYSTEM_ALERT_WINDOW, GRANTED, GRANTED pass the
            // loop and re-run the check; a denial of coarse location at index 0 returns at once.
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED && !Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permissions[i])) {
                return;
            }
        }
        checkBlueToothState();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the scan manager so that no further results are delivered for this closed screen.
        manager.stop();
    }

    @Override
    public void onFoundDevice(final FioTBluetoothDevice device, ScanResult result) {
        // The list and the adapter are touched only on the UI thread. isScanning is read inside
        // run, so results queued after a row was tapped are dropped.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isScanning) {
                    Log.i(TAG, "run: Found new device");
                    // Each reported device is appended as given; this list does no de-duplication
                    // of its own.
                    listDevices.add(device);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onScanFailed(int errorCode) {
        // The error code is not used. After the user confirms, Bluetooth is switched off and a
        // state listener switches it back on when it reports state 0.
        DialogUtils.showMessage(this, "Bluetooth error", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                FiotBluetoothUtils.disableBluetooth(SetupDevices.this);
                FiotBluetoothAdapterState listener = new FiotBluetoothAdapterState();
                listener.startListener(SetupDevices.this, new FiotBluetoothAdapterState.FiotBluetoothAdapterStateListener() {
                    @Override
                    public void onStateChanged(int state) {
                        if (state == 0) {
                            FiotBluetoothUtils.enableBluetooth(SetupDevices.this);
                        }
                    }
                });
            }
        });

    }

    /**
     * Binds each entry of the shared device list to one row showing the device's Bluetooth name.
     */
    public class DevicesAdapter extends RecyclerView.Adapter<DevicesAdapter.MyViewHolder> {

        private List<FioTBluetoothDevice> devicesList;

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView title;
            public RelativeLayout click;

            public MyViewHolder(View view) {
                super(view);
                title = (TextView) view.findViewById(R.id.title);
                click = (RelativeLayout) view.findViewById(R.id.click);
            }
        }


        public DevicesAdapter(List<FioTBluetoothDevice> devicesList) {
            this.devicesList = devicesList;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_item_devices, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            // position is captured as final, so the click handler later reads the entry at the
            // index it had when the row was bound.
            final FioTBluetoothDevice devices = devicesList.get(position);
            holder.title.setText(devices.getBluetoothDevice().getName());
            holder.click.setTag(position);
            holder.click.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clearing the flag and stopping the manager first keeps new rows from
                    // arriving while the next screen opens.
                    isScanning = false;
                    manager.stop();
                    // The chosen device is handed over through a static field rather than the
                    // intent, and finish removes this screen from the back stack.
                    SetupDeviceActivity.device = listDevices.get(position);
                    Intent intent = new Intent(SetupDevices.this, SetupDeviceActivity.class);
                    startActivity(intent);
                    finish();

                }
            });
        }

        @Override
        public int getItemCount() {
            // Reads the shared list, so the count follows whatever startScanning and onFoundDevice
            // have done to it.
            return devicesList.size();
        }
    }
}
