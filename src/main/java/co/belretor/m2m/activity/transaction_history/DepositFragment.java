package co.belretor.m2m.activity.transaction_history;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.belretor.m2m.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists deposit transactions in a RecyclerView; the data comes through setDepositList.
 */
public class DepositFragment extends Fragment {

    private List<TransactionDepositHistory> depositList = new ArrayList<>();
    private RecyclerView recyclerView;

    /**
     * Shows the list at once when the view exists, else when it is created.
     */
    public void setDepositList(List<TransactionDepositHistory> depositList) {
        this.depositList = depositList;
        if (recyclerView != null) {
            recyclerView.setAdapter(new DepositAdapter());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_token, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new DepositAdapter());
        return v;
    }

    class DepositAdapter extends RecyclerView.Adapter<DepositAdapter.MyViewHolder> {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_item_deposit, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            TransactionDepositHistory deposit = depositList.get(position);
            holder.amount.setText("TZS " + deposit.amount);
            holder.time.setText(deposit.date_time);
        }

        @Override
        public int getItemCount() {
            return depositList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView amount, time;

            MyViewHolder(View view) {
                super(view);
                amount = (TextView) view.findViewById(R.id.tv_deposit_amount);
                time = (TextView) view.findViewById(R.id.tv_deposit_time);
            }
        }
    }
}
