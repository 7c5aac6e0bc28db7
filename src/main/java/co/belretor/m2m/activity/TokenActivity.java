/*
 * Hosts a four-tab pager (buy token, a test tab showing UpdateFirmwareFragment, promotions and
 * history) under a TabLayout, and starts STService each time the activity is created.
 */
package co.belretor.m2m.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import co.belretor.m2m.R;
import co.belretor.m2m.ble.STService;
import co.belretor.m2m.utils.PagerAdapter;

public class TokenActivity extends AppCompatActivity {


    /**
     * Static and public, so it holds the pager from the most recently created TokenActivity.
     */
    public  static ViewPager mViewPager;
    private static final String[] TAB_NAMES = new String[]{"BUY TOKEN","TEST","PROMOTIONS", "HISTORY"};



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.design_navigation_menu_item);

        mViewPager =(ViewPager) findViewById(R.id.tr_pager);
        PagerAdapter mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
        BuyTokenActivity mBuy_token = new BuyTokenActivity();
        Promotions mPromotions = new Promotions();
        UpdateFirmwareFragment mTest = new UpdateFirmwareFragment();
        HistoryBuyTokenFragment mHistory = new HistoryBuyTokenFragment();
        // Tabs appear in the order they are added, so each fragment must be paired with the
        // TAB_NAMES entry at the same index.
        mPagerAdapter.addFragment(mBuy_token, TAB_NAMES[0]);
        mPagerAdapter.addFragment(mTest,TAB_NAMES[1]);
        mPagerAdapter.addFragment(mPromotions,TAB_NAMES[2]);
        mPagerAdapter.addFragment(mHistory,TAB_NAMES[3]);

        mViewPager.setAdapter(mPagerAdapter);
        TabLayout mTabLayout = (TabLayout) findViewById(R.id.tr_tabs);
        mTabLayout.setupWithViewPager(mViewPager);
        // A limit of 4 is at least the number of other pages, so none of the tab fragments is torn
        // down when the user switches tabs.
        mViewPager.setOffscreenPageLimit(4);


        Intent mSTService = new Intent(this, STService.class);
        startService(mSTService);

    }

}
