package co.belretor.m2m.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.belretor.m2m.R;
import co.belretor.m2m.data.BuyTokenHistory;
import co.belretor.m2m.database.RealmDatabase;
import co.belretor.m2m.phong.utils.DateTimeUtils;
import co.belretor.m2m.utils.Utils;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows the device ids and the stored token purchase history, in reverse of the order Realm
 * returns it.
 */
public class HistoryBuyTokenFragment extends Fragment {
    private static final String TAG = "HistoryBuyTokenFragment";
    /**
     * This list is static and shared. The adapter holds this same list, so clearing or refilling
     * it changes what the adapter shows.
     */
    public static ArrayList<BuyTokenHistory> mBuyTokenHistory = new ArrayList<>();
    private HistoryAdapter mAdapter;
    private RecyclerView recyclerView;
    private ProgressDialog progress;
    private ViewPager.OnPageChangeListener pageListener;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Reloads the history whenever the pager selects page 3, so purchases made on another page
        // appear there. Removed again when the view is destroyed.
        TokenActivity.mViewPager.addOnPageChangeListener(pageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.i(TAG, "onPageSelected: " + position);
                if (position == 3) {
                    try {
                        progress = ProgressDialog.show(getActivity(), "", "Loading ...", true);
                        // The dialog is cancelable so the user is not held for the whole delay.
                        progress.setCancelable(true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // The reload runs 2000 ms later on this thread's looper, while the loading
                    // dialog is showing.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mBuyTokenHistory.clear();
                            RealmResults<BuyTokenHistory> results = RealmDatabase.getInstance().getBuyTokenHistory();
                            for (BuyTokenHistory result : results) {
                                mBuyTokenHistory.add(result);
                            }
                            Collections.reverse(mBuyTokenHistory);
                            mAdapter = new HistoryAdapter(mBuyTokenHistory);
                            recyclerView.setAdapter(mAdapter);
                            mAdapter.notifyDataSetChanged();
                            if (progress != null) {
                                progress.dismiss();
                            }
                        }
                    }, 2000l);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // recyclerView is assigned only later, in onViewCreated, so the delayed reload depends on
        // that having run first.
        return inflater.inflate(R.layout.activity_introduction, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        {
            TextView tv = (TextView) view.findViewById(R.color.abc_background_cache_hint_selector_material_light);
            String serial_number = Utils.getSerialNumber(getActivity());
            tv.setText("Serial number: " + serial_number);

            tv = (TextView) view.findViewById(R.color.abc_btn_colored_borderless_text_material);
            String deviceId = Utils.getDeviceId(getActivity());
            tv.setText("Device id: " + deviceId);

            tv = (TextView) view.findViewById(R.color.abc_btn_colored_text_material);
            String customer_id = Utils.getCustomerId(getActivity());
            tv.setText("Customer id: " + customer_id);

            tv = (TextView) view.findViewById(R.color.abc_background_cache_hint_selector_material_dark);
            String version = "Version: 1.0.1";
            tv.setText(version);
        }

        // Handle history buy token fragment
        {
            // Notes: BuyTokenHistory là model của Realm
            recyclerView = (RecyclerView) view.findViewById(R.color.abc_color_highlight_material);

            Log.i(TAG, "onViewCreated: " + mBuyTokenHistory.size());
            mBuyTokenHistory.clear();
            // The first load creates the Realm instance from the base context. The delayed reload
            // only calls getInstance.
            RealmResults<BuyTokenHistory> results = RealmDatabase.createInstance(getActivity().getBaseContext()).getBuyTokenHistory();
            for (BuyTokenHistory result : results) {
                mBuyTokenHistory.add(result);
            }

            // Reverses the query order so the list reads opposite to how Realm returned it.
            Collections.reverse(mBuyTokenHistory);
            mAdapter = new HistoryAdapter(mBuyTokenHistory);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this.getActivity().getApplicationContext());

            // Set up list with linear mLayoutManager
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(mAdapter);

            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        }
    }

    @Override
    public void onDestroyView() {
        TokenActivity.mViewPager.removeOnPageChangeListener(pageListener);
        super.onDestroyView();
    }

    class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.MyViewHolder> {
        private List<BuyTokenHistory> mList;

        public HistoryAdapter(List<BuyTokenHistory> list) {
            mList = list;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_item_buy_token_history, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            BuyTokenHistory value = mList.get(position);

            holder.tvDay.setText(value.realmGet$day());
            holder.tvToken.setText(value.realmGet$token());
            // time holds an epoch value as a decimal string. A non-numeric value throws
            // NumberFormatException when the row binds.
            holder.tvTime.setText(DateTimeUtils.epochToString(Long.parseLong(value.realmGet$time()), "dd/MM/yyyy HH:mm:ss"));
        }

        @Override
        public int getItemCount() {
            Log.i(TAG, "getItemCount: " + mList.size());
            return mList.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView tvDay, tvToken, tvTime;

            public MyViewHolder(View view) {
                super(view);

                tvDay = (TextView) view.findViewById(R.color.common_google_signin_btn_text_light);
                tvToken = (TextView) view.findViewById(R.color.common_google_signin_btn_tint);
                tvTime = (TextView) view.findViewById(R.color.switch_thumb_material_dark);
            }
        }
    }
}
