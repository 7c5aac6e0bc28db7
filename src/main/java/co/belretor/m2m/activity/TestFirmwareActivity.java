/*
 * Runs a Bluetooth firmware-test session for one device whose address and name come in the
 * launching intent's extras. onCreate connects through FioTTestBluetoothManager and registers a
 * broadcast receiver. The receiver and the manager's listener callbacks then swap one shared
 * progress dialog and the status text as steps report in, each moving to the UI thread first. A
 * token lookup path (getToken, then onGetToken) checks the typed serial number and customer id,
 * saves them and reconnects on success. A successful setup records that fact and opens
 * TokenActivity, and a disconnect releases the manager and closes the screen.
 */
package co.belretor.m2m.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import co.belretor.m2m.R;
import co.belretor.m2m.ble.FioTTestBluetoothManager;
import co.belretor.m2m.phong.utils.DialogUtils;
import co.belretor.m2m.token.GetTokenManager;
import co.belretor.m2m.utils.Utils;

public class TestFirmwareActivity extends AppCompatActivity implements View.OnClickListener, GetTokenManager.GetTokenManagerListener {

    private static final String TAG = "TestFirmwareActivity";
    /**
     * Snapshots of the two text fields, taken in getToken, so that onGetToken saves the values
     * that were actually submitted even if the user edits the fields while the lookup runs.
     */
    private String serialNumber;
    private String customerId;

    private TextView mTvStatus;

    private String address;
    private String name;

    /**
     * The one progress dialog the whole screen shares. Many handlers dismiss it and assign a newly
     * shown one, and others only change its message, so it must be non-null before any callback
     * runs.
     */
    private ProgressDialog progress;

    private Button bt_setup;

    /**
     * Reassigned in onGetToken on success, so the disconnect handler's release() and onDestroy act
     * on whichever manager was created last.
     */
    private FioTTestBluetoothManager mBluetoothManager;
    private GetTokenManager tokenManager;

    private EditText mEDCustomerId;
    private EditText mEDSerialNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.design_navigation_menu);

        mEDCustomerId = (EditText)findViewById(R.id.txt_customer_id);
        mEDSerialNumber = (EditText)findViewById(R.id.txt_serial_number);


        mTvStatus =(TextView)findViewById(R.color.wallet_secondary_text_holo_dark);
        Toolbar toolbar_top = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        TestFirmwareActivity.this.setSupportActionBar(toolbar_top);

        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_clear_material);

        upArrow.setColorFilter(getResources().getColor(R.color.wallet_color_gray1),PorterDuff.Mode.SRC_ATOP);
        TestFirmwareActivity.this.getSupportActionBar().setHomeAsUpIndicator(upArrow);
        TestFirmwareActivity.this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar_top.setNavigationOnClickListener(mOnClickBackButton);

        // Only the actions listed here reach the receiver below; a new progress step needs both a
        // filter entry and a branch in onReceive.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_FLASH_FIRMWARE");
        filter.addAction("ACTION_UPDATE_FIRMWARE");
        filter.addAction("ACTION_GET_TOKEN_FROM_SERVER");
        filter.addAction("ACTION_SEND_TOKEN_TO_SOLARBOX");
        filter.addAction("ACTION_SET_TIME");
        filter.addAction("ACTION_ENABLE_USE_APP");
        filter.addAction("ACTION_TEST_SENT_NUMBER");

        // Registered before connect() is called further down, so broadcasts sent once the
        // connection starts are not missed.
        registerReceiver(receiver, filter);


        // getExtras() is dereferenced directly, so this activity must be started with an intent
        // that carries extras; ADDRESS is passed on to connect().
        address = getIntent().getExtras().getString("ADDRESS");
        name = getIntent().getExtras().getString("NAME");
        // A missing NAME extra only changes the title to "Unnamed"; the null name is still passed
        // to connect().
        if(name!=null){
            Set_Title_Toolbar(name);
        }
        else
        {
            Set_Title_Toolbar("Unnamed");
        }

        bt_setup = (Button)findViewById(R.id.bt_setup);
        bt_setup.setOnClickListener(this);


        // Created here but not shown, so the first dismiss(), setMessage() or show() from a
        // callback has an object to work on before any ProgressDialog.show() replaces it.
        progress = new ProgressDialog(this);

        // The listener is attached before connect() so that connection callbacks fired early still
        // reach this screen.
        mBluetoothManager = FioTTestBluetoothManager.createInstance(this);
        mBluetoothManager.setBluetoothManagerListener(listener);
        mBluetoothManager.connect(address, name);
        mTvStatus.setText("CONNECTING");
    }
    /**
     * Wraps the name in an HTML font tag and parses it with Html.fromHtml, which colours the
     * toolbar title grey; any markup in the name is parsed as well.
     */
    public void Set_Title_Toolbar(String nameSolarBox){
        TestFirmwareActivity.this.getSupportActionBar().setTitle(Html.fromHtml("<font color='#BDBDBD'>" + nameSolarBox + "</font>"));
    }

    private View.OnClickListener mOnClickBackButton = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Log.i(TAG, "onClick: ");
            finish();
        }
    };

    @Override
    public void onClick(View view) {
    }

    /**
     * Shows an indeterminate dialog, captures both fields, then starts the lookup with this
     * activity as listener; the answer comes back in onGetToken. A failure to show the dialog is
     * caught and logged, so the lookup still starts.
     */
    private void getToken() {
        try {
            progress = ProgressDialog.show(this, "", "Checking serial number and customer id ...", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        serialNumber = mEDSerialNumber.getText().toString();
        customerId = mEDCustomerId.getText().toString();

        tokenManager = new GetTokenManager(this);
        tokenManager.getToken(mEDSerialNumber.getText().toString(), mEDCustomerId.getText().toString(), this);
    }

    /**
     * The callback may arrive off the main thread, so all work is posted to the UI thread. The
     * dialog is always dismissed; 0 means success, 1 an invalid serial or customer id, 2 a network
     * error, and any other code shows nothing further.
     */
    @Override
    public void onGetToken(int result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.dismiss();
                if (result == 0) {
                    Log.i(TAG, "onGetToken: success");
                    Utils.saveSerialNumber(TestFirmwareActivity.this, serialNumber);
                    Utils.saveCustomerId(TestFirmwareActivity.this, customerId);
                    // The device id is read from the static response held by GetTokenManager, so
                    // it is valid only after a successful lookup.
                    Utils.saveDeviceId(TestFirmwareActivity.this, GetTokenManager.getTokenResponse().device_id);

                    // A fresh manager is created and connected with the same address and name, and
                    // a "Connect ..." dialog is shown until a later callback replaces it.
                    mBluetoothManager = FioTTestBluetoothManager.createInstance(TestFirmwareActivity.this);
                    mBluetoothManager.setBluetoothManagerListener(listener);
                    mBluetoothManager.connect(address, name);
                    mTvStatus.setText("CONNECTING");
                    try {
                        progress = ProgressDialog.show(TestFirmwareActivity.this, "", "Connect ...", true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else if(result ==2){
                    try {
                        DialogUtils.showMessage(TestFirmwareActivity.this, "Network error. Please try again", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else if(result ==1){
                    try {
                        DialogUtils.showMessage(TestFirmwareActivity.this, "Serial number or Customer ID is invalid", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Maps each progress broadcast to dialog text on the UI thread. The first five actions dismiss
     * the current dialog and show a new one; the last two only update the message of the dialog
     * already held. Exceptions, for example from a dialog whose window has gone, are caught so one
     * bad update does not crash the screen.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if("ACTION_FLASH_FIRMWARE".equals(intent.getAction())){
                            progress.dismiss();
                            progress = ProgressDialog.show(TestFirmwareActivity.this, "", "Flashing firmware ...", true);
                        }
                        else if("ACTION_UPDATE_FIRMWARE".equals(intent.getAction())){
                            progress.dismiss();
                            progress = ProgressDialog.show(TestFirmwareActivity.this, "", "Updating firmware ...", true);

                        }
                        else if("ACTION_GET_TOKEN_FROM_SERVER".equals(intent.getAction())){
                            progress.dismiss();
                            progress = ProgressDialog.show(TestFirmwareActivity.this, "", "Getting token ...", true);

                        }
                        else if("ACTION_SEND_TOKEN_TO_SOLARBOX".equals(intent.getAction())){
                            progress.dismiss();
                            progress = ProgressDialog.show(TestFirmwareActivity.this, "", "Setting token ...", true);

                        }
                        else if("ACTION_SET_TIME".equals(intent.getAction())){
                            progress.dismiss();
                            progress = ProgressDialog.show(TestFirmwareActivity.this, "", "Setting time ...", true);

                        } else if("ACTION_ENABLE_USE_APP".equals(intent.getAction())){
                            Log.i(TAG,"run test");
                            // The byte count travels in an int extra keyed by the action name;
                            // without it the message reads "Receive 0 bytes".
                            int index = intent.getIntExtra("ACTION_ENABLE_USE_APP", 0);
                            progress.setMessage("Receive "+index+" bytes");
                            progress.show();
                        }else if("ACTION_TEST_SENT_NUMBER".equals(intent.getAction())){
                            // Remaining is 2000 minus the reported count: an extra of 500 gives
                            // "Sent 500 bytes" and "Remain 1500 bytes", and an extra above 2000
                            // yields a negative remainder.
                            int index = intent.getIntExtra("ACTION_TEST_SENT_NUMBER", 0);
                            progress.setMessage("Sent "+index+" bytes" +
                                    "\nRemain "+(2000-index)+" bytes");
                            progress.show();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    };


    /**
     * Receives connection and setup events from the Bluetooth manager. Every UI change is posted
     * with runOnUiThread, because the callbacks may arrive on a Bluetooth thread.
     */
    FioTTestBluetoothManager.BluetoothManagerListener listener = new FioTTestBluetoothManager.BluetoothManagerListener() {
        @Override
        public void onConnected() {
            Log.i(TAG, "onConnected");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mTvStatus.setText("CONNECTED");
                        }
                    });
                }
            });

        }

        @Override
        public void onConnectFail() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTvStatus.setText("DISCONNECTED");
                }
            });
        }

        @Override
        public void onDisconnected() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTvStatus.setText("DISCONNECTED");
                    // The manager is released and the activity finished only when the user
                    // dismisses the message, so the disconnect notice stays visible until
                    // acknowledged.
                    DialogUtils.showMessage(TestFirmwareActivity.this, "Device disconnected", new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mBluetoothManager.release();
                            TestFirmwareActivity.this.finish();
                        }
                    });
                }
            });
        }

        @Override
        public void onSetupFirmwareFail() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        progress.dismiss();
                        progress = ProgressDialog.show(TestFirmwareActivity.this, "", "Flashing firmware fail. Try again ...", true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onSetupFirmwareSuccess() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        progress.dismiss();
                        progress = ProgressDialog.show(TestFirmwareActivity.this, "", "Setup ...", true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onSetupSuccess() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The setup flag is saved before the dialog work, so it persists even if
                    // showing the message throws.
                    Utils.saveHasSetup(TestFirmwareActivity.this);
                    try {
                        progress.dismiss();
                        DialogUtils.showMessage(TestFirmwareActivity.this, "Setup success", new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // TokenActivity starts only after the success message is
                                // dismissed, and this screen then finishes so Back does not return
                                // to it.
                                startActivity(new Intent(TestFirmwareActivity.this, TokenActivity.class));
                                TestFirmwareActivity.this.finish();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.i(TAG, "onSetupSuccess");
                }
            });
        }

        @Override
        public void onSetupTokenFail() {

        }

        @Override
        public void onSetupTokenSuccess() {

        }
    };


    /**
     * Detaches the listener and unregisters the receiver, and the static manager instance is
     * destroyed in every case.
     */
    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        try{
            // The receiver is unregistered only when a manager exists; any exception raised here,
            // such as one from an already unregistered receiver, is swallowed.
            if(mBluetoothManager != null){
                mBluetoothManager.setBluetoothManagerListener(null);
                unregisterReceiver(receiver);


            }
        }catch (Exception e){}
        finally {
            // In finally, so the static manager is destroyed even if detaching or unregistering
            // throws.
            FioTTestBluetoothManager.destroy();
        }
    }
}
