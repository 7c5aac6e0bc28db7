/*
 * Drives the deposit screen through both payment ways. M-Pesa, chosen first, opens a guide that
 * uses the customer id as the reference. Picking Tigo shows an amount field that enables Proceed.
 * A failed server call reaches TigoDepositManager's listener as ERROR_NETWORK. Proceed then opens
 * TigoActivity on a page that reports the payment as pending, and the balance stays the same.
 */
package co.belretor.m2m;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import co.belretor.m2m.activity.deposit.Deposit;
import co.belretor.m2m.activity.deposit.MPesaGuideActivity;
import co.belretor.m2m.activity.deposit.TigoActivity;
import co.belretor.m2m.activity.deposit.TigoDepositManager;
import co.belretor.m2m.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static co.belretor.m2m.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The deposit screen: the M-Pesa guide, and a Tigo payment page from the server. */
@RunWith(RobolectricTestRunner.class)
public class DepositTest {

    @Test
    public void mpesaShowsGuideAndTigoOpensPendingPaymentPage() throws Exception {
        Utils.saveCustomerId(TestSupport.app(), "10001");
        // The balance is noted here so the end of the test can show that opening the payment page
        // credits nothing.
        int balance = TestSupport.balance("10001");
        Deposit deposit = Robolectric.buildActivity(Deposit.class).setup().get();
        Button proceed = (Button) deposit.findViewById(R.id.bt_proceed);
        // M-Pesa is chosen at first: the guide names the customer id as the payment reference
        proceed.performClick();
        // The guide is built from the intent that the click started, so it gets the same extras.
        Intent guide = shadowOf(deposit).getNextStartedActivity();
        MPesaGuideActivity mpesa = Robolectric.buildActivity(MPesaGuideActivity.class, guide).setup().get();
        assertTrue(text(mpesa, R.id.tv_guide_mpesa).contains("mf 10001)"));

        deposit.findViewById(R.id.linear_tigo).performClick();
        assertEquals(View.VISIBLE, deposit.findViewById(R.id.ln_enter_amount).getVisibility());
        // Proceed stays disabled until an amount has been entered.
        assertFalse(proceed.isEnabled());
        ((EditText) deposit.findViewById(R.id.et_amount)).setText("5000");
        assertTrue(proceed.isEnabled());
        // a server error (no readable answer) reaches the listener as a network error, which the screen shows
        TestSupport.failNext("/credit/tigo");
        List<TigoDepositManager.State> states = new ArrayList<>();
        new TigoDepositManager().getTigoDepositUrl("10001", 5000, (state, url, message) -> states.add(state));
        TestSupport.waitFor(() -> states.contains(TigoDepositManager.State.ERROR_NETWORK));
        proceed.performClick();
        // The screen's request is asynchronous, so the test polls until an activity has been
        // started.
        TestSupport.waitFor(() -> shadowOf(deposit).peekNextStartedActivity() != null);
        Intent page = shadowOf(deposit).getNextStartedActivity();
        assertEquals(TigoActivity.class.getName(), page.getComponent().getClassName());
        String url = page.getStringExtra("TIGO_URL");
        TigoActivity tigo = Robolectric.buildActivity(TigoActivity.class, page).setup().get();
        // The web view has to load exactly the URL passed in the TIGO_URL extra.
        assertEquals(url, shadowOf((WebView) tigo.findViewById(R.id.web_tigo)).getLastLoadedUrl());
        assertTrue(TestSupport.call(url, null).contains("Payment of TZS 5000 for customer 10001 is pending"));
        assertEquals(balance, TestSupport.balance("10001"));
    }
}
