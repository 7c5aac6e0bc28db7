/*
 * Asks for a serial number and customer ID, checks them through GetTokenManager, and if they pass,
 * connects to the chosen device over FioTBluetoothManager to set it up. The button leads to
 * getToken, and its answer comes back to onGetToken. Only result 0 saves the entered values and
 * the device ID and starts the Bluetooth connection, whose listener callbacks then update the
 * status text and the progress dialogs. A broadcast receiver registered in onCreate swaps the
 * dialog text for each named setup stage. All of these share the single progress field, each
 * dismissing the dialog shown there and showing a new one, and onSetupSuccess ends by opening
 * TokenActivity.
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
import co.belretor.m2m.ble.FioTBluetoothManager;
import co.belretor.m2m.phong.utils.DialogUtils;
import co.belretor.m2m.token.GetTokenManager;
import co.belretor.m2m.utils.Utils;

public class SetupDeviceActivity extends AppCompatActivity implements View.OnClickListener, GetTokenManager.GetTokenManagerListener {

    private static final String TAG = SetupDeviceActivity.class.getSimpleName();

    private Button bt_setup;
    /**
     * Device address and display name, read from the "ADDRESS" and "NAME" extras of the starting
     * intent and passed to connect.
     */
    private String address;
    private String name;
    private FioTBluetoothManager mBluetoothManager;
    /**
     * The one dialog shared by every stage. It stays null until getToken first shows one. Each
     * handler dismisses it before putting up the next one.
     */
    private ProgressDialog progress;
    private EditText mEDCustomerId;
    private EditText mEDSerialNumber;
    /**
     * Copies of the entered values taken when the check starts, so the values saved on success are
     * the ones that were checked, even if the fields are edited while waiting.
     */
    private String serialNumber;
    private String customerId;
    private TextView mTvStatus;
    private GetTokenManager tokenManager;

    private View.OnClickListener mOnClickBackButton = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.i(TAG, "onClick: ");
            finish();
        }
    };

    /**
     * Changes only the progress text for each stage broadcast. The action names are plain strings
     * that must match the filter in onCreate. The try catches the failure when no dialog has been
     * shown yet.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            SetupDeviceActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if ("ACTION_FLASH_FIRMWARE".equals(intent.getAction())) {
                            progress.dismiss();
                            progress = ProgressDialog.show(SetupDeviceActivity.this, "", "Flashing firmware ...", true);
                        } else if ("ACTION_UPDATE_FIRMWARE".equals(intent.getAction())) {
                            progress.dismiss();
                            progress = ProgressDialog.show(SetupDeviceActivity.this, "", "Updating firmware ...", true);
                        } else if ("ACTION_GET_TOKEN_FROM_SERVER".equals(intent.getAction())) {
                            progress.dismiss();
                            progress = ProgressDialog.show(SetupDeviceActivity.this, "", "Getting token ...", true);
                        } else if ("ACTION_SEND_TOKEN_TO_SOLARBOX".equals(intent.getAction())) {
                            progress.dismiss();
                            progress = ProgressDialog.show(SetupDeviceActivity.this, "", "Setting token ...", true);
                        } else if ("ACTION_SET_TIME".equals(intent.getAction())) {
                            progress.dismiss();
                            progress = ProgressDialog.show(SetupDeviceActivity.this, "", "Setting time ...", true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.design_navigation_item_separator);
        mEDCustomerId = (EditText) findViewById(R.id.edCustomerId);
        mEDSerialNumber = (EditText) findViewById(R.id.edSerialNumber);
        mTvStatus = (TextView) findViewById(R.color.wallet_secondary_text_holo_dark);

        Toolbar toolbar = (Toolbar) findViewById(2131558579);
        setSupportActionBar(toolbar);
        final Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_clear_material);
        // Tints the close icon used as the toolbar's up indicator.
        upArrow.setColorFilter(getResources().getColor(2131492894), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(mOnClickBackButton);


        // Every action handled by receiver has to be added here, or it is never delivered.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_FLASH_FIRMWARE");
        filter.addAction("ACTION_UPDATE_FIRMWARE");
        filter.addAction("ACTION_GET_TOKEN_FROM_SERVER");
        filter.addAction("ACTION_SEND_TOKEN_TO_SOLARBOX");
        filter.addAction("ACTION_SET_TIME");
        registerReceiver(receiver, filter);

        // Requires the starting intent to carry extras; otherwise getExtras returns null and this
        // line throws.
        address = getIntent().getExtras().getString("ADDRESS");
        name = getIntent().getExtras().getString("NAME");
        if (name != null) {
            Set_Title_Toolbar(name);
        } else {
            Set_Title_Toolbar("Unnamed");
        }

        bt_setup = (Button) findViewById(R.id.btn_setup);
        bt_setup.setOnClickListener(this);
    }

    public void Set_Title_Toolbar(String title) {
        // Html.fromHtml colours the title through a font tag. The name is put into the markup as
        // it is.
        getSupportActionBar().setTitle(Html.fromHtml("<font color='#BDBDBD'>" + title + "</font>"));
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        try {
            if (mBluetoothManager != null) {
                // Removing the listener keeps late Bluetooth callbacks from touching this
                // destroyed activity's views and dialogs.
                mBluetoothManager.setBluetoothManagerListener(null);
            }
            // Paired with registerReceiver in onCreate. The empty catch swallows any failure from
            // either step.
            unregisterReceiver(receiver);
        } catch (Exception e) {

        }
    }

    /**
     * Runs the Bluetooth stages on the UI thread, since every one of them changes views or the
     * shared dialog.
     */
    FioTBluetoothManager.BluetoothManagerListener listener = new FioTBluetoothManager.BluetoothManagerListener() {
        @Override
        public void onConnected() {
            Log.i(TAG, "onConnected");
            SetupDeviceActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    SetupDeviceActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The setup dialog replaces the "Connect ..." dialog shown by
                            // onGetToken.
                            mTvStatus.setText("CONNECTED");
                            try {
                                progress.dismiss();
                                progress = ProgressDialog.show(SetupDeviceActivity.this, "", "Setting up ...", true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });

        }

        @Override
        public void onConnectFail() {
            SetupDeviceActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    // The connecting dialog cannot be cancelled; closed here so setup can be tried again
                    progress.dismiss();
                    mTvStatus.setText("DISCONNECTED");
                }
            });
        }

        @Override
        public void onDisconnected() {
            SetupDeviceActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    mTvStatus.setText("DISCONNECTED");
                }
            });
        }

        @Override
        public void onSetupSuccess() {
            SetupDeviceActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    // The setup flag is saved before any UI work, so it is stored even if showing
                    // the message fails.
                    Utils.saveHasSetup(SetupDeviceActivity.this);
                    try {
                        progress.dismiss();
                        DialogUtils.showMessage(SetupDeviceActivity.this, "Setup success", new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // The next screen opens only when the success message is
                                // dismissed.
                                startActivity(new Intent(SetupDeviceActivity.this, TokenActivity.class));
                                finish();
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
        public void onSetupFirmwareSuccess() {
            SetupDeviceActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    try {

                        progress.dismiss();
                        // Firmware is done, so the dialog moves on to the general setup stage.
                        progress = ProgressDialog.show(SetupDeviceActivity.this, "", "Setup ...", true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onSetupFirmwareFail() {
            SetupDeviceActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        progress.dismiss();
                        // This dialog cannot be cancelled by the user. It stays up until a later
                        // broadcast or callback replaces it.
                        progress = ProgressDialog.show(SetupDeviceActivity.this, "", "Flashing firmware fail. Try again ...", true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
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

    @Override
    public void onGetToken(final int result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Closes the checking dialog shown by getToken. Result values other than 0, 1 and
                // 2 only close it.
                progress.dismiss();
                // 0: success, 2: network error, 1: invalid serial number or customer id
                if (result == 0) {
                    Log.i(TAG, "onGetToken: success");
                    Utils.saveSerialNumber(SetupDeviceActivity.this, SetupDeviceActivity.this.serialNumber);
                    Utils.saveCustomerId(SetupDeviceActivity.this, SetupDeviceActivity.this.customerId);
                    // The device ID comes from the response GetTokenManager keeps statically after
                    // a successful check.
                    Utils.saveDeviceId(SetupDeviceActivity.this, GetTokenManager.getTokenResponse().device_id);

                    // The Bluetooth manager is created only after a successful check. The listener
                    // is set before connect, so the first callbacks are not missed.
                    mBluetoothManager = FioTBluetoothManager.createInstance(SetupDeviceActivity.this);
                    mBluetoothManager.setBluetoothManagerListener(listener);
                    mBluetoothManager.connect(address, name);
                    mTvStatus.setText("CONNECTING");

                    try {
                        progress = ProgressDialog.show(SetupDeviceActivity.this, "", "Connect ...", true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (result == 2) {
                    try {
                        // The OK button does nothing, so the user can fix the fields and press
                        // setup again.
                        DialogUtils.showMessage(SetupDeviceActivity.this, "Network error. Please try again", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (result == 1) {
                    try {
                        DialogUtils.showMessage(SetupDeviceActivity.this, "Serial number or Customer ID is invalid", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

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
     * Shows the checking dialog, records the entered values, and starts the request. A new
     * GetTokenManager is made on each call, and its answer arrives in onGetToken.
     */
    private void getToken() {
        try {
            progress = ProgressDialog.show(this, "", "Checking serial number and customer id ...", true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.serialNumber = mEDSerialNumber.getText().toString();
        this.customerId = mEDCustomerId.getText().toString();
        tokenManager = new GetTokenManager(this);
        tokenManager.getToken(mEDSerialNumber.getText().toString(), mEDCustomerId.getText().toString(), this);
    }

    @Override
    public void onClick(View view) {
        // Only bt_setup is registered with this listener, so every click starts a token check.
        getToken();
    }


}
