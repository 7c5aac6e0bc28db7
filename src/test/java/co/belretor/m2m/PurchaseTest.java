/*
 * Tests PurchaseToken with the phone set up and linked to the BOX_70 simulated box before each
 * test. open builds the screen and collects what tv_token shows; close takes it down after each
 * test, so every test must call open. The first test checks the prices and unlock quote, two
 * network failures, a 7-day token adding 7 days to the box, and the same token refused when sent
 * again. The second selects the unlock row and buys the unlock token, after which the server and
 * the phone both mark the box unlocked.
 */
package co.belretor.m2m;

import android.view.View;

import co.belretor.m2m.activity.purchase_token.PurchaseToken;
import co.belretor.m2m.utils.Utils;

import com.bluetooth.le.SimulatedBox;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.DecimalFormat;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static co.belretor.m2m.BoxSupport.BOX_70;
import static co.belretor.m2m.BoxSupport.CUSTOMER;
import static co.belretor.m2m.BoxSupport.tap;
import static co.belretor.m2m.TestSupport.app;
import static co.belretor.m2m.TestSupport.setBalance;
import static co.belretor.m2m.TestSupport.text;
import static co.belretor.m2m.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** PurchaseToken buys a time token or the unlock token and sends it to the linked box. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private ActivityController<PurchaseToken> controller;
    private PurchaseToken screen;
    private SimulatedBox box;
    /**
     * Texts collected from tv_token, which boughtToken searches for the server's token.
     */
    private List<String> shown;

    @Before
    public void linkAndOpen() throws Exception {
        BoxSupport.freshPhone();
        BoxSupport.setUpPhone(BOX_70);
        BoxSupport.link();
        box = SimulatedBox.find(BOX_70[0]);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    private void open() {
        controller = Robolectric.buildActivity(PurchaseToken.class).setup();
        screen = controller.get();
        shown = BoxSupport.shownTexts(screen.findViewById(R.id.tv_token));
    }

    /** The token the screen showed for the last sale (the box's answer replaces it at once). */
    private String boughtToken() throws Exception {
        // Waits until the last sale has a token_value and the screen has shown that value.
        waitFor(() -> lastSale().has("token_value") && shown.contains(lastSale().get("token_value").getAsString()));
        return lastSale().get("token_value").getAsString();
    }

    /**
     * Searches Robolectric's captured logcat lines for the tag.
     */
    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }

    private JsonObject lastSale() throws Exception {
        JsonArray sales = TestSupport.state().getAsJsonArray("transactions");
        // An empty object when no sale exists lets has() return false instead of throwing.
        return sales.size() == 0 ? new JsonObject() : sales.get(sales.size() - 1).getAsJsonObject();
    }

    @Test
    public void buysATimeTokenAndSendsItToTheBox() throws Exception {
        JsonObject server = BoxSupport.serverBox(BOX_70);
        // 0 once unlocked, else 350000 minus what was paid, never below 0; paid 100000 gives
        // 250000, shown as "TZS 250,000".
        int remaining = server.get("unlocked").getAsBoolean() ? 0 : Math.max(0, 350000 - server.get("paid").getAsInt());
        // a stale flag: checkDeviceStatus keeps what the server says
        Utils.saveUnlocked(app(), remaining != 0);
        // A zero balance lets the failure paths run before any purchase can succeed.
        setBalance(CUSTOMER, 0);
        open();
        waitFor(() -> text(screen, R.id.tv_money_7_days).equals("TZS 7,000"));
        assertEquals("TZS 25,000", text(screen, R.id.tv_money_30_days));
        // The "#,###,###" pattern groups digits with commas, as the screen does.
        assertEquals("TZS " + new DecimalFormat("#,###,###").format(remaining), text(screen, R.id.tv_unlock_quote));

        // server errors (no readable answer) end the waits as network errors
        TestSupport.failNext("/token/purchase");
        tap(screen.findViewById(R.id.buy));
        waitFor(() -> text(screen, R.id.tv_token).equals("Network error"));
        TestSupport.failNext("/token/unlock/quote");
        // The second tap fails on balance, and the unlock check's network error is seen only in
        // LockManager's log.
        tap(screen.findViewById(R.id.buy));
        waitFor(() -> text(screen, R.id.tv_token).equals("Insufficient balance"));
        waitFor(() -> logged("LockManager", "didCheckDeviceUnlock: ERROR_NETWORK"));

        // Exactly the 7-day price.
        setBalance(CUSTOMER, 7000);
        // Days before buying, so the purchase must add exactly 7.
        int days = box.getRemainDays();
        tap(screen.findViewById(R.id.buy));
        String token = boughtToken();
        assertEquals("7", lastSale().get("token_type").getAsString());
        waitFor(() -> text(screen, R.id.tv_token).equals("Transmit succeed"));
        assertEquals(days + 7, box.getRemainDays());
        // The flag saved stale above must end as the server's state.
        waitFor(() -> Utils.getUnlocked(app()) == (remaining == 0));

        // the same token sent again, as the screen sends one
        BoxSupport.transmit(token, 7);
        waitFor(() -> text(screen, R.id.tv_token).equals("Token is already used"));
        // The refused token adds no days.
        assertEquals(days + 7, box.getRemainDays());
    }

    @Test
    public void unlockRowGetsTheUnlockTokenAndSendsIt() throws Exception {
        // A balance large enough for the unlock token.
        setBalance(CUSTOMER, 1000000);
        // Both requests fail, so the price list logs ERROR_NETWORK and the first unlock purchase
        // fails.
        TestSupport.failNext("/token/purchase/get_list_token_price");
        TestSupport.failNext("/token/unlock");
        open();
        waitFor(() -> logged("PurchaseToken", "result = [ERROR_NETWORK]"));
        View unlockRow = screen.findViewById(R.id.line_unlock_token);
        // Selecting the unlock row shows its check mark and hides the 7-day one.
        unlockRow.performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.check_unlock).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.check_7).getVisibility());
        tap(screen.findViewById(R.id.buy));
        waitFor(() -> text(screen, R.id.tv_token).equals("Network error"));
        // The second purchase succeeds, since only the first /token/unlock request was made to
        // fail.
        tap(screen.findViewById(R.id.buy));
        boughtToken();
        waitFor(() -> text(screen, R.id.tv_token).equals("Transmit succeed"));
        assertTrue(BoxSupport.serverBox(BOX_70).get("unlocked").getAsBoolean());
        // The phone's unlocked flag follows the server's.
        waitFor(() -> Utils.getUnlocked(app()));
    }
}
