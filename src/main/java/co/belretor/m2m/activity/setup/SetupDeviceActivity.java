/*
 * Runs first-time setup of a Bluetooth device, from checking a serial number to showing a success
 * panel. Releasing a touch on textMenu calls getToken, and GetTokenManager answers through
 * onGetToken. A result of 0 saves the returned device details and starts the connection to the
 * static device. Progress then arrives as SetupEvent messages on the main thread: "Set time
 * success" requests the free token, and "Get free token done" calls setupDone, which saves the
 * setup flags, starts STService and shows the success panel. Leaving by back, or being destroyed
 * before setup has been saved, stops the connection without a restart.
 */
package co.belretor.m2m.activity.setup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.belretor.m2m.R;
import co.belretor.m2m.ble.ConnectionManager;
import co.belretor.m2m.ble.STService;
import co.belretor.m2m.data.BuyTokenHistory;
import co.belretor.m2m.database.RealmDatabase;
import co.belretor.m2m.push.MyFirebaseInstanceIDService;
import co.belretor.m2m.token.GetTokenManager;
import co.belretor.m2m.utils.Utils;

import com.bluetooth.le.FioTBluetoothDevice;

import io.realm.RealmResults;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SetupDeviceActivity extends AppCompatActivity implements View.OnClickListener, GetTokenManager.GetTokenManagerListener {
    private final static String TAG = "SetupDeviceActivity";
    /**
     * Static and read in onGetToken, so it must be set before this activity receives a successful
     * token result.
     */
    public static FioTBluetoothDevice device;
    private RelativeLayout layoutEnterInformation;
    private TextView tvGetTokenStatus;
    private LinearLayout layoutStatus;
    private GetTokenManager tokenManager;
    private TextView tvUpdating;
    private EditText mEDSerialNumber;
    private String serialNumber;
    private RelativeLayout back;
    ImageView bigWheel;
    ImageView smallWheel;
    private FrameLayout layoutFreeToken;
    TextView tvFreeToken1;
    TextView tvFreeToken2;
    private LinearLayout layoutSuccess;
    private ConnectionManager connectionManager;
    private TextView textMenu;

    /**
     * The back button stops the connection without restarting it before finishing, so no
     * connection attempt is left running once the screen is gone.
     */
    private View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    connectionManager.stopWithoutRestart();
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is kept on so the display does not sleep while the wheels spin and status
        // text updates.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.layout_enter_information);
        layoutEnterInformation = (RelativeLayout) findViewById(R.id.layout_enter_information);
        tvGetTokenStatus = (TextView) layoutEnterInformation.findViewById(R.id.tv_get_token_status);
        layoutStatus = (LinearLayout) findViewById(R.id.layout_status);
        // Only the entry panel is shown at first; the status panel appears after onGetToken
        // receives 0.
        layoutEnterInformation.setVisibility(View.VISIBLE);
        layoutStatus.setVisibility(View.GONE);
        tvUpdating = (TextView) findViewById(R.id.tv_updating);
        mEDSerialNumber = (EditText) findViewById(R.id.tv_serial_number);
        bigWheel = (ImageView) findViewById(R.id.imv_big_wheel);
        smallWheel = (ImageView) findViewById(R.id.imv_small_wheel);
        layoutFreeToken = (FrameLayout) findViewById(R.id.ln_free_token);
        tvFreeToken1 = (TextView) layoutFreeToken.findViewById(R.id.tv_free_token_01);
        tvFreeToken2 = (TextView) layoutFreeToken.findViewById(R.id.tv_free_token_02);
        layoutSuccess = (LinearLayout) findViewById(R.id.ln_setup_success);
        // By the time this button is visible, setup has been saved, so onDestroy leaves the
        // connection running.
        layoutSuccess.findViewById(R.id.bt_setup_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        connectionManager = ConnectionManager.shareInstance(this);
        back = (RelativeLayout) findViewById(R.id.back);
        back.setOnClickListener(mOnClick);
        textMenu = (TextView) findViewById(R.id.textMenu);
        // Returning true consumes every event, so textMenu works as a button only through this
        // listener: it turns white on press and acts on release.
        textMenu.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        textMenu.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorwhite));
                        break;

                    case MotionEvent.ACTION_UP:
                        textMenu.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorGrayText));
                        // A device that is already set up skips the check and goes straight to the
                        // success panel.
                        if (Utils.hasSetup(SetupDeviceActivity.this)) {
                            layoutFreeToken.setVisibility(View.GONE);
                            layoutSuccess.setVisibility(View.VISIBLE);
                            textMenu.setVisibility(View.GONE);
                        } else {
                            getToken();
                        }
                        break;
                }
                return true;
            }
        });
        // The wheels spin from creation until setupDone clears their animations.
        rotateWheel();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SetupEvent message) {
        // Messages are compared ignoring case, and any text that matches neither step is shown as
        // the status line.
        if (message.message.equalsIgnoreCase("Set time success")) {
            RealmDatabase.getInstance().clearFreeToken();
            // A new local manager is used here and the field is left untouched; clearing the
            // stored free tokens first means the request starts from an empty set.
            GetTokenManager tokenManager = new GetTokenManager(this);
            tokenManager.getFreeToken(Utils.getDeviceId(this));
            // Because this activity is registered, the event comes straight back through
            // onMessageEvent, falls into the last branch and shows as the status text.
            EventBus.getDefault().postSticky(new SetupEvent("Getting free token ..."));
        } else if (message.message.equalsIgnoreCase("Get free token done")) {
            setupDone();
        } else {
            tvUpdating.setText(message.message);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means progress events that arrive
        // while the activity is stopped are not delivered to it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity first, and then the connection is stopped
        // without a restart.
        super.onBackPressed();
        connectionManager.stopWithoutRestart();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        try {
            // Once saveHasSetup has run, the connection started in onGetToken outlives this
            // activity; before that it is stopped. Any exception from the check or the stop is
            // swallowed.
            if (!Utils.hasSetup(this)) {
                connectionManager.stopWithoutRestart();
            }
        } catch (Exception e) {
        }
    }

    /**
     * saveHasSetup must run before the user can leave, because onDestroy reads that flag to decide
     * whether to stop the connection.
     */
    private void setupDone() {
        Utils.saveShowFreeToken(this, false);
        Utils.saveHasSetup(this);
        MyFirebaseInstanceIDService.sendFCMTokenToServer(this);
        Intent intent = new Intent(this, STService.class);
        startService(intent);
        bigWheel.clearAnimation();
        smallWheel.clearAnimation();
        layoutFreeToken.setVisibility(View.GONE);
        layoutStatus.setVisibility(View.GONE);
        layoutSuccess.setVisibility(View.VISIBLE);
    }

    /**
     * Counts history entries whose day equals "Free", ignoring case, and returns true when the
     * count is above zero. For example, two "Free" rows and one other row give 2, so the result is
     * true.
     */
    private boolean isHaveFreeToken() {
        int numFreeToken = 0;
        RealmResults<BuyTokenHistory> results = RealmDatabase.getInstance().getBuyTokenHistory();
        for (BuyTokenHistory result : results) {
            if (result.realmGet$day().equalsIgnoreCase("Free")) {
                Log.d(TAG, "isHaveFreeToken() called" + result.realmGet$day() + ", " + result.realmGet$token());
                numFreeToken++;
            }
        }
        Log.i(TAG, "isHaveFreeToken: " + (numFreeToken > 0));
        return !(numFreeToken <= 0);
    }

    /**
     * Both wheels pivot on their own centres and turn 180 degrees every 2000 ms, which is 90
     * degrees per second, in opposite directions. The linear interpolator keeps the speed even,
     * and RESTART jumps each wheel back to its start angle on every repeat.
     */
    private void rotateWheel() {
        final RotateAnimation bigRotate = new RotateAnimation(0f, 180f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        bigRotate.setDuration(2000);
        bigRotate.setRepeatCount(Animation.INFINITE);
        bigRotate.setRepeatMode(Animation.RESTART);
        bigRotate.setInterpolator(new LinearInterpolator());

        final RotateAnimation smallRotate = new RotateAnimation(180f, 0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        smallRotate.setDuration(2000);
        smallRotate.setRepeatCount(Animation.INFINITE);
        smallRotate.setRepeatMode(Animation.RESTART);
        smallRotate.setInterpolator(new LinearInterpolator());
        bigWheel.startAnimation(bigRotate);
        smallWheel.startAnimation(smallRotate);
    }

    // result: 0 = token received, 1 = invalid serial number or customer id, 2 = network error
    @Override
    public void onGetToken(final int result) {
        // The token callback may arrive off the main thread, so all view changes are posted to the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (result == 0) {
                    textMenu.setVisibility(View.GONE);
                    // The SKU, serial number, device id and unlock flag are saved before the
                    // connection starts. A result code other than 0, 1 or 2 changes nothing on
                    // screen.
                    Utils.saveSolarBoxDeviceSku(SetupDeviceActivity.this, GetTokenManager.getTokenResponse().sku);
                    Utils.saveSerialNumber(SetupDeviceActivity.this, serialNumber);
                    Utils.saveDeviceId(SetupDeviceActivity.this, GetTokenManager.getTokenResponse().device_id);
                    Utils.saveUnlocked(SetupDeviceActivity.this, GetTokenManager.getTokenResponse().is_unlock);
                    connectionManager.start(device);
                    try {
                        tvUpdating.setText("Connect ...");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    layoutStatus.setVisibility(View.VISIBLE);
                    layoutEnterInformation.setVisibility(View.GONE);
                } else if (result == 2) {
                    // On either error textMenu is shown again so the user can retry; getToken
                    // hides it while a check is pending.
                    textMenu.setVisibility(View.VISIBLE);
                    tvGetTokenStatus.setText("Network error. Please try again");
                } else if (result == 1) {
                    textMenu.setVisibility(View.VISIBLE);
                    tvGetTokenStatus.setText("Serial number or Customer ID is invalid");
                }
            }
        });
    }

    private void getToken() {
        // Hiding textMenu stops a second check from being started while the first is pending.
        textMenu.setVisibility(View.GONE);
        tvGetTokenStatus.setVisibility(View.VISIBLE);
        tvGetTokenStatus.setText("Checking serial number and customer id ...");
        // The serial number is captured when the request is sent, so the value saved on success is
        // the one that was checked, even if the field is edited later.
        serialNumber = mEDSerialNumber.getText().toString();
        // Each check creates a new manager, with this activity as its listener.
        tokenManager = new GetTokenManager(this);
        tokenManager.getToken(mEDSerialNumber.getText().toString(), Utils.getCustomerId(this), this);
    }

    /**
     * Starts the same serial number check as releasing a touch on textMenu.
     */
    @Override
    public void onClick(View v) {
        getToken();
    }
}
