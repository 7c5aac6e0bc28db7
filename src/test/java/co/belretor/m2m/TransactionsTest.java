/*
 * Checks the transaction-history screen under Robolectric. The first test buys a 7-day token and
 * asks for a deposit of 3000 for customer 10002. It then waits until each tab lists as many rows
 * as the server state holds for that customer, and checks that the last rows show the new token,
 * its term and the deposit. The second test makes the next deposit and token-history retrievals
 * fail and checks that each loader hands ERROR_NETWORK to its listener.
 */
package co.belretor.m2m;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import co.belretor.m2m.activity.transaction_history.GetDeposit;
import co.belretor.m2m.activity.transaction_history.GetTransactionHistory;
import co.belretor.m2m.activity.transaction_history.Transactions;
import co.belretor.m2m.utils.Utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The customer's token history and deposit history from the server, each as a list. */
@RunWith(RobolectricTestRunner.class)
public class TransactionsTest {
    /**
     * The customer used for the purchase, the deposit and the saved id, and the only customer_id
     * that count() accepts.
     */
    private static final String CUSTOMER = "10002";

    /**
     * Works only after the activity's setup has built the fragment views; before that, getView()
     * returns null and this throws.
     */
    private static RecyclerView list(Fragment tab) {
        return (RecyclerView) tab.getView().findViewById(R.id.recycler_view);
    }

    /**
     * The row must already be laid out: findViewByPosition gives null for a position that is not
     * attached, so callers first scroll to the row and wait.
     */
    private static String row(RecyclerView list, int position, int id) {
        return TestSupport.text(list.getLayoutManager().findViewByPosition(position), id);
    }

    @Test
    public void listsTokenAndDepositHistory() throws Exception {
        // the customer bought a 7-day token for a TR-140 box and asked for a Tigo deposit
        TestSupport.setBalance(CUSTOMER, 12000);
        // The purchase reply is a JSON object whose token field is the code the last row of the
        // token tab must show.
        String token = new JsonParser().parse(TestSupport.call("https://api.example/index.php/apis/token/purchase",
                "device_id=84281096&customer_id=" + CUSTOMER + "&token_type=7")).getAsJsonObject().get("token").getAsString();
        TestSupport.call("https://backend.example/index.php/apis/credit/tigo", "customer_id=" + CUSTOMER + "&amount=3000");
        // The state is read after both requests, so the expected counts below already include the
        // new token and the new deposit.
        JsonObject state = TestSupport.state();
        // Stored before the activity is built, so the screen starts with this customer saved.
        Utils.saveCustomerId(TestSupport.app(), CUSTOMER);

        Transactions screen = Robolectric.buildActivity(Transactions.class).setup().get();
        // The test takes fragment 0 as the token tab and fragment 1 as the deposit tab.
        List<Fragment> tabs = screen.getSupportFragmentManager().getFragments();
        RecyclerView tokens = list(tabs.get(0));
        RecyclerView deposits = list(tabs.get(1));
        // Expected rows are the state entries for CUSTOMER only; for example, 3 transactions of
        // which 2 belong to 10002 give 2.
        int tokenCount = count(state.getAsJsonArray("transactions"));
        int depositCount = count(state.getAsJsonArray("deposits"));
        // The lists fill asynchronously, so both adapters must reach their exact counts before any
        // row is read.
        TestSupport.waitFor(() -> tokens.getAdapter().getItemCount() == tokenCount
                && deposits.getAdapter().getItemCount() == depositCount);
        // the newest rows are last
        tokens.scrollToPosition(tokenCount - 1);
        deposits.scrollToPosition(depositCount - 1);
        // Scrolling only asks for a layout pass; the wait makes sure both last rows are attached
        // before their text is read.
        TestSupport.waitFor(() -> tokens.getLayoutManager().findViewByPosition(tokenCount - 1) != null
                && deposits.getLayoutManager().findViewByPosition(depositCount - 1) != null);
        assertEquals(token, row(tokens, tokenCount - 1, R.id.title));
        // Follows from token_type=7 in the purchase request.
        assertEquals("7 days", row(tokens, tokenCount - 1, R.id.numberday));
        // Follows from amount=3000 in the deposit request.
        assertEquals("TZS 3000", row(deposits, depositCount - 1, R.id.tv_deposit_amount));
    }

    @Test
    public void serverErrorsReachTheListenersAsNetworkErrors() throws Exception {
        // Both failures are set up before either loader starts, so the first request each loader
        // makes meets them.
        TestSupport.failNext("/credit/retrieve");
        TestSupport.failNext("/token/retrieve");
        List<Object> states = new ArrayList<>();
        new GetDeposit().getDeposit(CUSTOMER, (s, message) -> states.add(s));
        new GetTransactionHistory().getTransactionHistoy(CUSTOMER, (s, message) -> states.add(s));
        // The two callbacks may arrive in either order, so the checks below use contains rather
        // than fixed positions.
        TestSupport.waitFor(() -> states.size() == 2);
        assertTrue(states.contains(GetDeposit.State.ERROR_NETWORK));
        assertTrue(states.contains(GetTransactionHistory.State.ERROR_NETWORK));
    }

    /**
     * Counts the rows of a server array that belong to CUSTOMER. Every row needs a customer_id,
     * because a missing member gives null from get() and getAsString() then throws.
     */
    private static int count(JsonArray rows) {
        int n = 0;
        for (JsonElement row : rows) {
            n += CUSTOMER.equals(row.getAsJsonObject().get("customer_id").getAsString()) ? 1 : 0;
        }
        return n;
    }
}
