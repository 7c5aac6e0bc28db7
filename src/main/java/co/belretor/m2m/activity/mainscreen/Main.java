/*
 * Home screen that shows the logged-in customer's avatar, name, address and balance, and links to
 * setup, token purchase, deposit, promotions and transaction history. onCreate initializes Hawk,
 * starts STService and PostDataToServerService when a device is already set up, binds the views
 * and fills the profile. It takes the profile first from the copy Utils stores and otherwise from
 * GetCustomerInfo. onResume toggles the setup-dependent rows each time the screen returns. The
 * profile is fetched again after a successful purchase and from the popup menu's refresh item.
 */
package co.belretor.m2m.activity.mainscreen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import co.belretor.m2m.R;
import co.belretor.m2m.activity.deposit.Deposit;
import co.belretor.m2m.activity.launcher.LoginInformation;
import co.belretor.m2m.activity.promotion.Promotions;
import co.belretor.m2m.activity.purchase_token.PurchaseToken;
import co.belretor.m2m.activity.setup.SetupDevices;
import co.belretor.m2m.activity.transaction_history.Transactions;
import co.belretor.m2m.ble.STService;
import co.belretor.m2m.postdata.PostDataToServerService;
import co.belretor.m2m.utils.Utils;

import com.orhanobut.hawk.Hawk;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class Main extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {

    /**
     * Request code for PurchaseToken, matched in onActivityResult. Only a RESULT_OK result leads
     * to a profile refresh.
     */
    public static final int TOKEN_ACTIVITY_REQUEST = 1995;
    private final static String TAG = "Main";
    private TextView tv_nameuser, tv_address;
    private CircleImageView avatar;
    private LinearLayout line_setupnewdevices, line_purchase, line_despoit, line_promotions,
            line_transaction, line_null, line_device_sr, menu;
    private TextView sr;
    private TextView tv_money;
    private Context mContext;

    // OnClickListener
    private View.OnClickListener mOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // One listener serves all five menu rows and picks the target screen by view id. Only
            // the purchase screen is started for a result.
            if (v.getId() == R.id.line_setupnewdevices) {
                Intent intent = new Intent(Main.this, SetupDevices.class);
                Main.this.startActivity(intent);
            } else if (v.getId() == R.id.line_purchase) {
                Intent intent = new Intent(Main.this, PurchaseToken.class);
                Main.this.startActivityForResult(intent, TOKEN_ACTIVITY_REQUEST);
            } else if (v.getId() == R.id.line_despoit) {
                Intent intent = new Intent(Main.this, Deposit.class);
                Main.this.startActivity(intent);
            } else if (v.getId() == R.id.line_promotions) {
                Intent intent = new Intent(Main.this, Promotions.class);
                Main.this.startActivity(intent);
            } else if (v.getId() == R.id.line_transaction) {
                Intent intent = new Intent(Main.this, Transactions.class);
                Main.this.startActivity(intent);
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_main);
        this.mContext = this;
        //Hawk
        Hawk.init(this).build();
        // init service
        if (Utils.hasSetup(this)) {
            // The services start only if a device was already set up when this activity was
            // created, so completing setup later does not start them here.
            startService(new Intent(this, STService.class));
            startService(new Intent(this, PostDataToServerService.class));
        }
        // init ui
        DeclareUI();
        // get customer information
        getCustomerInformation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UIChangeTracking();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TOKEN_ACTIVITY_REQUEST) {
            if (resultCode == RESULT_OK) {
                // A purchase changes the balance, so the profile is fetched again.
                updateNewestCustomerInfo();
            }
        }
    }

    /**
     * This method to get customer information
     */
    private void getCustomerInformation() {
        Log.d(TAG, "getCustomerInformation: ");
        // Without a stored profile the server is asked, and the reply both fills the views and is
        // stored for next time.
        if (Utils.getCustomerInfo(this) == null) {
            Log.d(TAG, "getCustomerInformation: null obj");
            // update
            updateNewestCustomerInfo();
        } else {
            try {
                LoginInformation info = Utils.getCustomerInfo(this);
                // info.avatar is appended to the host as a path, and Picasso shows the placeholder
                // until the image loads.
                Picasso.with(this).load("http://backend.example/" + info.avatar).placeholder(R.drawable.default_avatar).into(avatar);
                DecimalFormat df = new DecimalFormat("#,###");
                // The grouping pattern has no decimals: a balance of "1234567" shows as "TZS
                // 1,234,567", and "1234.56" rounds to "TZS 1,235".
                tv_money.setText("TZS " + df.format(new BigDecimal(info.balance)));
                tv_nameuser.setText(info.name);
                tv_address.setText(info.address + ", " + info.subcounty);
                Log.i(TAG, "getCustomerInformation: " + info.avatar + ", " + avatar);
            } catch (Exception e) {
                e.printStackTrace();
                // update
                updateNewestCustomerInfo();
            }
        }
    }

    /**
     * This method to update newest information
     */
    private void updateNewestCustomerInfo() {
        Log.d(TAG, "updateNewestCustomerInfo: ");
        // A new GetCustomerInfo is made for each refresh, so each request has its own listener.
        GetCustomerInfo getCustomerInfo = new GetCustomerInfo();
        getCustomerInfo.getCustomerInfo(Utils.getCustomerId(Main.this), new GetCustomerInfo.GetCustomerInfoListener() {
            @Override
            public void didGetCustomerInfo(GetCustomerInfo.State result, GetCustomerInfo.CustomerInformation info, String message) {
                // Errors leave the views as they were. An exception thrown in this block, such as
                // one from a bad balance, is caught by GetCustomerInfo and answered with
                // ERROR_NETWORK, which this check ignores.
                if (result == GetCustomerInfo.State.SUCCESS) {
                    Picasso.with(Main.this).load("http://backend.example/" + info.avatar).placeholder(R.drawable.default_avatar).into(avatar);
                    DecimalFormat df = new DecimalFormat("#,###");
                    tv_money.setText("TZS " + df.format(new BigDecimal(info.balance)));
                    tv_nameuser.setText(info.name);
                    tv_address.setText(info.address + ", " + info.subcounty);
                    // After logging, the profile is stored so the next onCreate can fill the views
                    // without waiting for the network.
                    Log.d(TAG, "didGetCustomerInfo: " + info.toString());
                    // save info
                    Utils.saveCustomerInfo(Main.this, info);
                }
            }
        });
    }

    /**
     * Binds the views that getCustomerInformation and UIChangeTracking use, so onCreate must call
     * it after setContentView and before both of them.
     */
    private void DeclareUI() {
        avatar = (CircleImageView) findViewById(R.id.avatar);
        tv_nameuser = (TextView) findViewById(R.id.tv_nameuser);
        tv_address = (TextView) findViewById(R.id.tv_address);
        tv_money = (TextView) findViewById(R.id.tv_money);
        line_setupnewdevices = (LinearLayout) findViewById(R.id.line_setupnewdevices);
        line_setupnewdevices.setOnClickListener(mOnClick);
        line_purchase = (LinearLayout) findViewById(R.id.line_purchase);
        line_purchase.setOnClickListener(mOnClick);
        line_despoit = (LinearLayout) findViewById(R.id.line_despoit);
        line_despoit.setOnClickListener(mOnClick);
        line_promotions = (LinearLayout) findViewById(R.id.line_promotions);
        line_promotions.setOnClickListener(mOnClick);
        line_transaction = (LinearLayout) findViewById(R.id.line_transaction);
        line_transaction.setOnClickListener(mOnClick);
        line_null = (LinearLayout) findViewById(R.id.line_null);
        line_device_sr = (LinearLayout) findViewById(R.id.line_device_serial_number);
        menu = (LinearLayout) findViewById(R.id.menu);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    PopupMenu popup = new PopupMenu(mContext, v);
                    // The cast holds because this activity implements OnMenuItemClickListener, so
                    // menu clicks reach onMenuItemClick.
                    popup.setOnMenuItemClickListener((PopupMenu.OnMenuItemClickListener) mContext);
                    popup.inflate(R.menu.menu_main_1);
                    popup.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The serial number view sits inside the serial-number row, so it is looked up from that
        // row.
        sr = (TextView) line_device_sr.findViewById(R.id.tv_device_serial_number);
    }

    private void UIChangeTracking() {
        // Runs on every resume, so returning from SetupDevices switches from the setup row to the
        // purchase row and the serial number.
        if (Utils.hasSetup(this)) {
            line_purchase.setVisibility(View.VISIBLE);
            line_null.setVisibility(View.GONE);
            line_setupnewdevices.setVisibility(View.GONE);
            line_device_sr.setVisibility(View.VISIBLE);
            sr.setText(Utils.getSerialNumber(this));
        } else {
            line_purchase.setVisibility(View.GONE);
            line_null.setVisibility(View.VISIBLE);
            line_setupnewdevices.setVisibility(View.VISIBLE);
            line_device_sr.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            // Only the refresh item is handled here, and other items return false as unhandled.
            case R.id.action_refresh:
                // refresh menu
                updateNewestCustomerInfo();
                return true;
            default:
                return false;
        }
    }
}
