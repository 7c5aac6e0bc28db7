/*
 * Screen for buying a 7-day or 30-day token, or an unlock, for the device. On creation it binds
 * the views and loads prices through GetListTokenPriceManager, showing spinners until the list
 * arrives. Tapping one of three rows marks it and sets tokenType. Releasing the buy button then
 * starts a purchase through PurchaseTokenManager or, for the unlock row, UnlockDeviceManager. A
 * successful answer shows the token, asks LockManager to check the device status and queues the
 * token on ConnectionManager's transmit task with a type taken from tokenType; after a purchase it
 * also reloads the prices. String events posted on EventBus while the activity is started replace
 * the status text.
 */
package co.belretor.m2m.activity.purchase_token;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.belretor.m2m.R;
import co.belretor.m2m.ble.ConnectionManager;
import co.belretor.m2m.ble.task.TransmitTokenTask;
import co.belretor.m2m.activity.LockManager;
import co.belretor.m2m.utils.Utils;

import dmax.dialog.SpotsDialog;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PurchaseToken extends AppCompatActivity {
    private static final String TAG = "PurchaseToken";
    private ImageView imv7DaysLoading, imv30DaysLoading, imvUnlockLoading;
    private TextView buy;
    private RelativeLayout back;
    private TextView tv_money_7_days, tv_money_30_days, tv_token, tv_7_days, tv_30_days, tv_unlock_token, tv_select_token, tv_unlock_quote;
    private LinearLayout line_7_token, line_30_token, line_unlock_token;
    private Context mContext;
    private SpotsDialog loadingWebsiteProgress;
    /**
     * Check-mark view ids in row order. A row's tag 0, 1 or 2 indexes this array and matches the
     * cases of setTokenType.
     */
    private int listCheck[] = {R.id.check_7, R.id.check_30, R.id.check_unlock};
    private List<TextView> listTextView = new ArrayList<>();
    /**
     * Defaults to the 7-day option until a row is tapped. It is read when buy is released and
     * again later when the token is transmitted.
     */
    private TOKEN_TYPE tokenType = TOKEN_TYPE.TYPE_7_DAYS;
    private View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag has to be a numeric string from 0 to 2; anything else throws here or when
            // indexing listCheck. Hiding all three marks first leaves exactly one visible: tag 1
            // shows check_30 and selects TYPE_30_DAYS.
            int tag = Integer.parseInt(v.getTag().toString());

            for (int i : listCheck) {
                findViewById(i).setVisibility(View.GONE);
            }
            findViewById(listCheck[tag]).setVisibility(View.VISIBLE);
            setTokenType(tag);

        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_purchase);
        mContext = this;
        // The views have to be bound before getTokenPrice, which starts animations on them at
        // once.
        DeclareUI();
        getTokenPrice();
    }

    private void getTokenPrice() {
        // Both callers of getTokenPrice (onCreate and the purchase-success Runnable) are on the UI
        // thread, so this Runnable runs immediately.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startRotateUnlockLoading();
            }
        });

        new GetListTokenPriceManager().get(Utils.getDeviceId(this), new GetListTokenPriceManager.GetListTokenPriceManagerListener() {
            @Override
            public void didGetListTokenPrice(GetListTokenPriceManager.State result, List<GetListTokenPriceManager.TokenPrice> listPrice, int unlockRemaining, String message) {
                Log.d(TAG, "didGetListTokenPrice() called with: result = [" + result + "], listPrice = [" + listPrice + "], unlockRemaining = [" + unlockRemaining + "], message = [" + message + "]");
                // Error results carry no price list
                if (listPrice == null) {
                    return;
                }
                Log.d(TAG, "didGetListTokenPrice: " + Arrays.toString(listPrice.toArray()));
                PurchaseToken.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Entries are matched by their day value, so only entries with day 7 or 30
                        // fill a price field and the rest are ignored. day has to parse as an
                        // integer, or parseInt throws here on the UI thread.
                        for (GetListTokenPriceManager.TokenPrice tokenPrice: listPrice) {
                            stopRotateUnlockLoading();
                            // The pattern groups thousands and shows no decimals: price "15000"
                            // becomes "TZS 15,000". A fractional price is rounded half-even, so
                            // "15000.5" also shows as 15,000.
                            DecimalFormat df = new DecimalFormat("#,###");
                            if (Integer.parseInt(tokenPrice.day) == 7){
                                tv_money_7_days.setText("TZS " + df.format(new BigDecimal(tokenPrice.price)));
                            }
                            if (Integer.parseInt(tokenPrice.day) == 30){
                                tv_money_30_days.setText("TZS " + df.format(new BigDecimal(tokenPrice.price)));
                            }

                            // The remaining unlock amount does not depend on the entry, so each
                            // pass writes the same text; 250000 shows as "TZS 250,000".
                            if (unlockRemaining >= 0){
                                tv_unlock_quote.setVisibility(View.VISIBLE);
                                DecimalFormat formatter = new DecimalFormat("#,###,###");
                                tv_unlock_quote.setText("TZS " + formatter.format(unlockRemaining));
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Reverses startRotateUnlockLoading: it stops and hides the three spinners and shows the three
     * price texts.
     */
    private void stopRotateUnlockLoading() {
        imv7DaysLoading.clearAnimation();
        imv30DaysLoading.clearAnimation();
        imvUnlockLoading.clearAnimation();

        imv7DaysLoading.setVisibility(View.GONE);
        imv30DaysLoading.setVisibility(View.GONE);
        imvUnlockLoading.setVisibility(View.GONE);
        tv_money_7_days.setVisibility(View.VISIBLE);
        tv_money_30_days.setVisibility(View.VISIBLE);
        tv_unlock_quote.setVisibility(View.VISIBLE);
    }

    private void startRotateUnlockLoading() {
        // One animation object drives all three spinners. It turns each half a turn about its
        // centre every 500 ms and restarts until clearAnimation is called.
        RotateAnimation rotate = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(500);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setRepeatMode(Animation.RESTART);
        rotate.setInterpolator(new LinearInterpolator());

        imv7DaysLoading.startAnimation(rotate);
        imv30DaysLoading.startAnimation(rotate);
        imvUnlockLoading.startAnimation(rotate);

        imv7DaysLoading.setVisibility(View.VISIBLE);
        imv30DaysLoading.setVisibility(View.VISIBLE);
        imvUnlockLoading.setVisibility(View.VISIBLE);
        tv_money_7_days.setVisibility(View.GONE);
        tv_money_30_days.setVisibility(View.GONE);
        tv_unlock_quote.setVisibility(View.GONE);
    }

    private void DeclareUI() {
        imv7DaysLoading = (ImageView) findViewById(R.id.imv_7_days_loading);
        imv30DaysLoading = (ImageView) findViewById(R.id.imv_30_days_loading);
        imvUnlockLoading = (ImageView) findViewById(R.id.imv_unlock_loading);
        tv_unlock_quote = (TextView) findViewById(R.id.tv_unlock_quote);
        tv_select_token = (TextView) findViewById(R.id.tv_select_token);
        tv_7_days = (TextView) findViewById(R.id.tv_7_days);
        // The three option labels are added in the same order as listCheck: 7 days, 30 days,
        // unlock.
        listTextView.add(tv_7_days);
        tv_money_7_days = (TextView) findViewById(R.id.tv_money_7_days);

        tv_30_days = (TextView) findViewById(R.id.tv_30_days);
        listTextView.add(tv_30_days);
        tv_money_30_days = (TextView) findViewById(R.id.tv_money_30_days);

        tv_unlock_token = (TextView) findViewById(R.id.tv_unlock_token);
        listTextView.add(tv_unlock_token);

        tv_token = (TextView) findViewById(R.id.tv_token);
        tv_token.setTextSize(20);

        line_7_token = (LinearLayout) findViewById(R.id.line_7_token);
        line_30_token = (LinearLayout) findViewById(R.id.line_30_token);
        line_unlock_token = (LinearLayout) findViewById(R.id.line_unlock_token);

        line_7_token.setOnClickListener(mOnClick);
        line_30_token.setOnClickListener(mOnClick);
        line_unlock_token.setOnClickListener(mOnClick);

        back = (RelativeLayout) findViewById(R.id.iv_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        buy = (TextView) findViewById(R.id.buy);
        // A touch listener lets the text colour change while the button is pressed. Returning true
        // for ACTION_DOWN is what makes the view receive the later ACTION_UP.
        buy.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        buy.setTextColor(ContextCompat.getColor(mContext, R.color.colorwhite));
                        break;
                    // The request starts on release. tokenTypeToString returns null only for the
                    // unlock option, which takes the second branch.
                    case MotionEvent.ACTION_UP:
                        tv_token.setText("");
                        buy.setTextColor(ContextCompat.getColor(mContext, R.color.colorGrayText));
                        if (tokenTypeToString() != null) {
                            tv_token.setText("Please wait ...");
                            PurchaseTokenManager purchaseTokenManager = new PurchaseTokenManager();
                            // Sends the customer id, the device id and the day count "7" or "30"
                            // as the token type.
                            purchaseTokenManager.purchaseToken(
                                    Utils.getCustomerId(PurchaseToken.this),
                                    Utils.getDeviceId(PurchaseToken.this),
                                    tokenTypeToString(),
                                    new PurchaseTokenManager.PurchaseTokenListener() {
                                        @Override
                                        public void didPurchaseToken(PurchaseTokenManager.State result, String token, String message, String awardToken) {
                                            Log.d(TAG, "didPurchaseToken() called with: result = [" + result + "], message = [" + message + "]");
                                            PurchaseToken.this.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    switch (result) {
                                                        case SUCCESS:
                                                            // RESULT_OK tells the calling activity that a token
                                                            // was obtained.
                                                            setResult(RESULT_OK);
                                                            tv_token.setTextSize(24);
                                                            tv_token.setText(token);
                                                            new LockManager(PurchaseToken.this).checkDeviceStatus();
                                                            // An award token, when the server sends one, is
                                                            // transmitted after the main token with the same
                                                            // type. Reloading the prices afterwards restarts the
                                                            // spinners.
                                                            transmitToken(token);
                                                            if (awardToken != null){
                                                                transmitToken(awardToken);
                                                            }
                                                            getTokenPrice();
                                                            break;
                                                        case ERROR_INFO:
                                                            tv_token.setTextSize(20);
                                                            tv_token.setText(message);
                                                            // Server-side refusals also trigger a device status
                                                            // check; network errors do not.
                                                            new LockManager(PurchaseToken.this).checkDeviceStatus();
                                                            break;
                                                        case ERROR_NETWORK:
                                                            tv_token.setTextSize(20);
                                                            tv_token.setText("Network error");
                                                            break;
                                                        default:
                                                            tv_token.setTextSize(20);
                                                            tv_token.setText("Unknown error");
                                                    }
                                                }
                                            });
                                        }
                                    });
                        }else {
                            tv_token.setText("Please wait ...");
                            UnlockDeviceManager unlockDeviceManager = new UnlockDeviceManager();
                            unlockDeviceManager.post(Utils.getCustomerId(PurchaseToken.this),
                                    Utils.getDeviceId(PurchaseToken.this),
                                    new UnlockDeviceManager.Listener() {
                                @Override
                                public void didpost(UnlockDeviceManager.State result, String token, String message) {
                                    Log.d(TAG, "didpost() called with: result = [" + result + "], message = [" + message + "]");
                                    // The token is written before the switch, so on SUCCESS it
                                    // stays shown, while the error cases overwrite it with their
                                    // own text.
                                    tv_token.setText(token);
                                    PurchaseToken.this.runOnUiThread(new Runnable() {
                                        public void run() {
                                            switch (result) {
                                                case SUCCESS:
                                                    setResult(RESULT_OK);
                                                    tv_token.setTextSize(24);
                                                    new LockManager(PurchaseToken.this).checkDeviceStatus();
                                                    // Transmitted with type 0, because tokenType is
                                                    // TYPE_UNLOCK on this path unless the selection
                                                    // changed while the request was pending.
                                                    transmitToken(token);
                                                    break;
                                                case ERROR_INFO:
                                                    tv_token.setTextSize(20);
                                                    tv_token.setText(message);
                                                    new LockManager(PurchaseToken.this).checkDeviceStatus();
                                                    break;
                                                case ERROR_NETWORK:
                                                    tv_token.setTextSize(20);
                                                    tv_token.setText("Network error");
                                                    break;
                                                default:
                                                    tv_token.setTextSize(20);
                                                    tv_token.setText("Unknown error");
                                            }
                                        }
                                    });
                                }
                            });
                        }
                        break;
                }

                return true;
            }
        });
    }

    /**
     * Maps the selection to the day count sent to the server. null marks the unlock option and
     * steers the buy handler to UnlockDeviceManager.
     */
    private String tokenTypeToString() {
        String type = null;
        switch (tokenType) {
            case TYPE_7_DAYS:
                type = "7";
                break;
            case TYPE_30_DAYS:
                type = "30";
                break;
            case TYPE_UNLOCK:
                type = null;
                break;
        }

        return type;
    }

    /**
     * An index outside 0 to 2 leaves tokenType unchanged.
     */
    private void setTokenType(int selectedIndex) {
        switch (selectedIndex) {
            case 0:
                tokenType = TOKEN_TYPE.TYPE_7_DAYS;
                break;
            case 1:
                tokenType = TOKEN_TYPE.TYPE_30_DAYS;
                break;
            case 2:
                tokenType = TOKEN_TYPE.TYPE_UNLOCK;
                break;
        }
    }

    /**
     * Reads tokenType when called, not when the request started, so a row tapped while the request
     * was pending decides the type: 7, 30, or 0 for unlock. The command name, token and type go
     * into a Bundle, and the Message is queued on the transmit task's handler to be handled later.
     */
    private void transmitToken(String token) {
        int type = 0;
        if (tokenType == TOKEN_TYPE.TYPE_7_DAYS) {
            type = 7;
        } else if (tokenType == TOKEN_TYPE.TYPE_30_DAYS) {
            type = 30;
        }

        Bundle bundle = new Bundle();
        bundle.putString(TransmitTokenTask.COMMAND_NAME, TransmitTokenTask.TRANSMIT_ONE_TOKEN);
        bundle.putString(TransmitTokenTask.TOKEN_TAG, token);
        bundle.putInt(TransmitTokenTask.TYPE_TAG, type);
        Message message = new Message();
        message.setData(bundle);
        ConnectionManager.shareInstance(this).getTransmitTokenTask().handler.sendMessage(message);
    }


    private enum TOKEN_TYPE {TYPE_7_DAYS, TYPE_30_DAYS, TYPE_UNLOCK}

    /**
     * Receives every String posted to the default EventBus while the activity is registered.
     * Delivery is on the main thread, so it can write to the view directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        tv_token.setText(event);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop limits delivery to the time between
        // the two, so no events reach the activity after it stops.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

}
