package co.belretor.m2m.activity.transaction_history;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import co.belretor.m2m.R;
import co.belretor.m2m.utils.PagerAdapter;
import co.belretor.m2m.utils.Utils;

/**
 * Two tabs: the customer's token history and deposit history, both fetched from the server.
 */
public class Transactions extends AppCompatActivity {

    private final static String TAG = "Transactions";
    private static final String[] TAB_NAMES = new String[]{"TOKEN", "DEPOSIT"};
    private TokenFragment tokenFragment;
    private DepositFragment depositFragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_transactions);

        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        PagerAdapter pagerAdapter = new PagerAdapter(getSupportFragmentManager());
        tokenFragment = new TokenFragment();
        depositFragment = new DepositFragment();
        pagerAdapter.addFragment(tokenFragment, TAB_NAMES[0]);
        pagerAdapter.addFragment(depositFragment, TAB_NAMES[1]);
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        String customerId = Utils.getCustomerId(this);
        getTokenHistory(customerId);
        getDepositHistory(customerId);
    }

    private void getTokenHistory(String customerId) {
        final GetTransactionHistory history = new GetTransactionHistory();
        history.getTransactionHistoy(customerId, new GetTransactionHistory.GetTransactionHistoryListener() {
            @Override
            public void didGetTransactionHistory(final GetTransactionHistory.State s, final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "didGetTransactionHistory: " + s + ", " + message);
                        if (s == GetTransactionHistory.State.SUCCESS) {
                            tokenFragment.setTransactionList(history.getTransactionResult().transactions);
                            // before its view exists the fragment shows the list when created
                            if (tokenFragment.getView() != null) {
                                tokenFragment.refresh();
                            }
                        }
                    }
                });
            }
        });
    }

    private void getDepositHistory(String customerId) {
        final GetDeposit deposit = new GetDeposit();
        deposit.getDeposit(customerId, new GetDeposit.GetDepositListener() {
            @Override
            public void didGetDeposit(final GetDeposit.State s, final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "didGetDeposit: " + s + ", " + message);
                        if (s == GetDeposit.State.SUCCESS) {
                            depositFragment.setDepositList(deposit.getResult().transactions);
                        }
                    }
                });
            }
        });
    }
}
