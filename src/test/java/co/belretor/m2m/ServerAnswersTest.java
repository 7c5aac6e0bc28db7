/*
 * Checks how five customer-facing managers report a server refusal (ERROR_INFO with the server's
 * message) and a missing server (ERROR_NETWORK), and the dialogs the login and deposit screens
 * then show. askAll calls every manager for one customer and collects each callback into the
 * answers map as "STATE message"; the tests then compare the entries. A missing body on the
 * device-info path is checked on its own. The no-server test restarts the server in a finally
 * block, so later tests find it running whatever fails.
 */
package co.belretor.m2m;

import android.app.Application;
import android.widget.EditText;

import co.belretor.m2m.activity.LauncherActivity;
import co.belretor.m2m.activity.deposit.Deposit;
import co.belretor.m2m.activity.deposit.TigoDepositManager;
import co.belretor.m2m.activity.launcher.LoginManager;
import co.belretor.m2m.activity.mainscreen.GetCustomerInfo;
import co.belretor.m2m.activity.transaction_history.GetDeposit;
import co.belretor.m2m.activity.transaction_history.GetTransactionHistory;
import co.belretor.m2m.ble.task.GetDeviceInfoManager;
import co.belretor.m2m.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** The fail and network-error answers of the managers the customer's jobs rest on, and what the screens show. */
@RunWith(RobolectricTestRunner.class)
public class ServerAnswersTest {
    /**
     * Text the login and deposit screens are expected to show in their dialog when no server
     * answers.
     */
    private static final String NETWORK_ERROR = "Network error. Please check your Internet connection.";
    /**
     * One entry per manager under a fixed key, so a repeated callback overwrites and never lifts
     * the count past five; JUnit makes a new instance, and so an empty map, for each test.
     */
    private final Map<String, String> answers = new HashMap<>();
    private final Application app = TestSupport.app();

    /** Asks the five managers at once for one customer; keeps each answer as "STATE message". */
    private void askAll(String customerId, String pin) throws Exception {
        // String concatenation turns a null message into "null", which is why a network failure
        // reads "ERROR_NETWORK null".
        new LoginManager().login(customerId, pin, (s, info, m) -> answers.put("login", s + " " + m));
        new GetCustomerInfo().getCustomerInfo(customerId, (s, info, m) -> answers.put("info", s + " " + m));
        new TigoDepositManager().getTigoDepositUrl(customerId, 5000, (s, url, m) -> answers.put("tigo", s + " " + m));
        new GetDeposit().getDeposit(customerId, (s, m) -> answers.put("deposits", s + " " + m));
        new GetTransactionHistory().getTransactionHistoy(customerId, (s, m) -> answers.put("tokens", s + " " + m));
        // Runs the main looper for up to ten seconds until all five keys are present, failing the
        // test if any manager never answers.
        TestSupport.waitFor(() -> answers.size() == 5);
    }

    /** Pays an amount with Tigo on the deposit screen; returns the message the screen then shows. */
    private static String payWithTigo() throws Exception {
        Deposit deposit = Robolectric.buildActivity(Deposit.class).setup().get();
        deposit.findViewById(R.id.linear_tigo).performClick();
        ((EditText) deposit.findViewById(R.id.et_amount)).setText("2000");
        // Pays 2000 through the Tigo option; awaitDialog skips progress dialogs, dismisses the
        // message dialog and returns its text.
        deposit.findViewById(R.id.bt_proceed).performClick();
        return TestSupport.awaitDialog();
    }

    @Test
    public void failAnswersCarryTheServerMessage() throws Exception {
        askAll("99999", "1234");
        assertEquals("ERROR_INFO Customer ID or PIN code is incorrect", answers.get("login"));
        // The manager's key is the assertion message, so a failure names the manager.
        for (String manager : new String[]{"info", "tigo", "deposits", "tokens"}) {
            assertEquals(manager, "ERROR_INFO Customer ID is invalid", answers.get(manager));
        }
        // the deposit screen shows the server's refusal
        Utils.saveCustomerId(app, "99999");
        assertEquals("Customer ID is invalid", payWithTigo());
    }

    @Test
    public void noServerGivesNetworkErrors() throws Exception {
        // Every manager, the login and the deposit screen must now meet a closed server;
        // startServer in finally brings it back with fresh state.
        TestSupport.stopServer();
        try {
            askAll("10001", "1234");
            for (String manager : answers.keySet()) {
                assertEquals(manager, "ERROR_NETWORK null", answers.get(manager));
            }
            LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            LoginTest.logIn(launcher, "10001", "1234");
            assertEquals(NETWORK_ERROR, TestSupport.awaitDialog());
            Utils.saveCustomerId(app, "10001");
            assertEquals(NETWORK_ERROR, payWithTigo());
        } finally {
            TestSupport.startServer();
        }
    }

    @Test
    public void aDeviceInfoAnswerWithoutBodyIsANetworkError() throws Exception {
        // The next answer to /device/info is an HTTP 500 without a JSON body, and the manager must
        // report it as a network error.
        TestSupport.failNext("/device/info");
        new GetDeviceInfoManager().getDeviceInfo("16909060", (s, m) -> answers.put("device", s + " " + m));
        TestSupport.waitFor(() -> answers.containsKey("device"));
        assertEquals("ERROR_NETWORK null", answers.get("device"));
    }
}
