package co.belretor.m2m;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import co.belretor.m2m.activity.HistoryBuyTokenFragment;
import co.belretor.m2m.activity.TokenActivity;
import co.belretor.m2m.ble.FioTBluetoothManager;
import co.belretor.m2m.utils.Utils;

import com.bluetooth.le.SimulatedBox;
import com.google.gson.JsonElement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import static co.belretor.m2m.TestSupport.setBalance;
import static co.belretor.m2m.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** TokenActivity's tabs: buying a token, its history, the firmware test page and promotions. */
@RunWith(RobolectricTestRunner.class)
public class TokenTabsTest extends Phone {
    private static final String CUSTOMER = "10002";
    private static final String TEST_BOX = "C0:FF:EE:00:00:03";

    @Before
    public void customerBox() throws Exception {
        // the customer's box, as the old setup saved it
        Utils.saveCustomerId(app, CUSTOMER);
        Utils.saveDeviceId(app, "84281096");
        setBalance(CUSTOMER, 0);
    }

    @After
    public void noBalanceLeft() throws Exception {
        setBalance(CUSTOMER, 0);
        // with the link dropped mid-flash, the box discards the firmware bytes it had taken
        reset();
        SimulatedBox.find(TEST_BOX).requestFlash();
    }

    @Test
    public void tabsBuyHistoryPromotionsAndFirmwareTest() throws Exception {
        FioTBluetoothManager link = FioTBluetoothManager.createInstance(app);
        TokenActivity tabs = Robolectric.buildActivity(TokenActivity.class).setup().get();
        TabLayout tabBar = tabs.findViewById(R.id.tr_tabs);
        assertEquals("PROMOTIONS", tabBar.getTabAt(2).getText().toString());
        assertEquals(app.getString(R.string.no_promotions), text(tabs, R.id.tv_promotions));

        // BUY TOKEN: the server's refusal, then with a balance the token; HISTORY lists it
        buy(tabs);
        Phone.waitFor(10, () -> tabs.findViewById(R.id.tv_error).getVisibility() == View.VISIBLE);
        assertEquals("Insufficient balance", text(tabs, R.id.tv_error));
        setBalance(CUSTOMER, 12000);
        buy(tabs);
        Phone.waitFor(10, () -> tabs.findViewById(R.id.tv_token).getVisibility() == View.VISIBLE);
        String token = text(tabs, R.id.tv_token);
        assertTrue(token.matches("\\d{12,15}"));
        TokenActivity.mViewPager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View row = Phone.layOut(tabs.findViewById(R.color.abc_color_highlight_material)).getChildAt(0);
        assertEquals("7", text(row, R.color.common_google_signin_btn_text_light));
        assertEquals(token, text(row, R.color.common_google_signin_btn_tint));
        assertTrue(text(row, R.color.switch_thumb_material_dark).startsWith(new SimpleDateFormat("dd/MM/yyyy").format(new Date())));

        // TEST: check and download the firmware, then the linked box takes an update request
        tabs.findViewById(R.id.bt_check).performClick();
        Phone.waitFor(10, () -> text(tabs, R.id.tv_status).equals("Firmware version 4 is available"));
        tabs.findViewById(R.id.bt_download).performClick();
        Phone.waitFor(10, () -> "Download firmware success".equals(Phone.latestMessage()));
        assertEquals(1024, new File(link.path_firmware).length());
        assertEquals(app.getFilesDir(), new File(link.path_firmware).getParentFile());
        assertEquals(4, link.versionServer);
        link.connect(TEST_BOX, "SOLAR-TEST-0003");
        Phone.waitFor(5, link::isConnected);
        tabs.findViewById(R.id.bt_update).performClick();
        assertEquals("Send update firmware request success", Phone.latestMessage());
        // the box asks for a flash, and the old stack flashes it with its built-in firmware (version 1)
        Phone.waitFor(25, () -> SimulatedBox.find(TEST_BOX).getFirmware() == 1);

        // the box commands each send the request the box answers by asking for a flash
        long flashes = broadcasts("ACTION_FLASH_FIRMWARE");
        for (int id : new int[]{R.id.btEraseKey, R.id.btRestart, R.id.btPin}) {
            tabs.findViewById(id).performClick();
        }
        Phone.waitFor(10, () -> broadcasts("ACTION_FLASH_FIRMWARE") == flashes + 3);

        // the log goes to the log server
        tabs.findViewById(R.id.btPost).performClick();
        Phone.waitFor(10, () -> logsOf(CUSTOMER) > 0);
    }

    @Test
    public void firmwareNewestUpdateWithoutLinkBuyWithoutIdsAndHistoryViewMadeAgain() throws Exception {
        Utils.saveSolarBoxDeviceVersion(app, 4);
        FioTBluetoothManager.createInstance(app);
        TokenActivity tabs = Robolectric.buildActivity(TokenActivity.class).setup().get();
        tabs.findViewById(R.id.bt_check).performClick();
        Phone.waitFor(10, () -> text(tabs, R.id.tv_status).equals("Firmware version 4 is newest"));
        tabs.findViewById(R.id.bt_update).performClick();
        assertEquals("bluetooth error. Could not send update firmware request", Phone.latestMessage());

        // without a device id nothing is bought
        Utils.saveDeviceId(app, null);
        setBalance(CUSTOMER, 12000);
        buy(tabs);
        Thread.sleep(1000);
        Phone.runServices();
        assertEquals(12000, TestSupport.balance(CUSTOMER));
        assertEquals(View.INVISIBLE, tabs.findViewById(R.id.tv_token).getVisibility());

        // the history page's view made again, as a pager does with a page it dropped: one reload
        FragmentManager fm = tabs.getSupportFragmentManager();
        Fragment history = fm.getFragments().stream().filter(f -> f instanceof HistoryBuyTokenFragment).findFirst().get();
        fm.beginTransaction().detach(history).commitNow();
        fm.beginTransaction().attach(history).commitNow();
        TokenActivity.mViewPager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // no progress dialog (buying, loading) is left on screen
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    private long broadcasts(String action) {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
    }

    private static long logsOf(String customer) throws Exception {
        long n = 0;
        for (JsonElement log : TestSupport.state().getAsJsonArray("logs")) {
            n += customer.equals(log.getAsJsonObject().get("customer_id").getAsString()) ? 1 : 0;
        }
        return n;
    }

    private static void buy(Activity tabs) {
        tabs.findViewById(R.id.bt_buy_token).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
