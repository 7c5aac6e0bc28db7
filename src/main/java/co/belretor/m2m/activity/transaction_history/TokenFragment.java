/*
 * Shows a list of token transactions in a RecyclerView, one row per Transaction. The owner hands a
 * list in with setTransactionList; onCreateView builds the adapter from whatever list is held at
 * that moment, and refresh rebuilds the adapter after the list has been replaced. The adapter
 * keeps its own reference to the list it was given, so a replaced list appears only after refresh
 * or a new view.
 */
package co.belretor.m2m.activity.transaction_history;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.belretor.m2m.R;
import co.belretor.m2m.utils.ui.Font;

import java.util.ArrayList;
import java.util.List;

public class TokenFragment extends Fragment {

    private List<Transaction> transactionList;
    private TokenAdapter mAdapter;
    private RecyclerView recyclerView;

    public TokenFragment() {
        super();
        // Starts empty so onCreateView has a list to bind when no list was set first.
        transactionList = new ArrayList<>();
    }

    public void setTransactionList(List<Transaction> transactionList) {
        // Only the reference changes; rows already shown still come from the old list until
        // refresh runs. A null list throws on the size log below.
        this.transactionList = transactionList;
        Log.i("DataMap", "setTransactionList: " + transactionList.size());
    }


    /**
     * Needs onCreateView to have run, since recyclerView is only assigned there, and the fragment
     * to be attached, since getActivity supplies the layout manager's context.
     */
    public void refresh(){
        mAdapter = new TokenAdapter(transactionList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment


        View v = inflater.inflate(R.layout.fragment_token, container, false);

        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);


        mAdapter = new TokenAdapter(transactionList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        return v;
    }

    public class TokenAdapter extends RecyclerView.Adapter<TokenAdapter.MyViewHolder> {

        private List<Transaction> tokenList;

        public TokenAdapter(List<Transaction> tokenList) {
            this.tokenList = tokenList;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_item_token, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // Each row shows token_value as the title and token_type followed by " days"; a null
            // token_type shows as "null days" under Java string joining.
            Transaction tokenUnit = tokenList.get(position);
            holder.title.setText(tokenUnit.token_value);
            holder.numberday.setText(tokenUnit.token_type + " days");
            holder.id.setText(tokenUnit.id);
            holder.time.setText(tokenUnit.date_time);
        }

        @Override
        public int getItemCount() {
            Log.i("DataMap", "getItemCount: " + tokenList.size());
            return tokenList.size();
        }


        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView title, numberday, id, time;

            /**
             * Each holder looks up its four TextViews and sets bold on the title and regular on
             * the rest through Font.GetFont with the activity's assets, so holders must be created
             * while the fragment is attached.
             */
            public MyViewHolder(View view) {
                super(view);
                title = (TextView) view.findViewById(R.id.title);
                title.setTypeface(Font.GetFont(getActivity().getAssets(), Font.TYPE_FONT.BOLD));

                numberday = (TextView) view.findViewById(R.id.numberday);
                numberday.setTypeface(Font.GetFont(getActivity().getAssets(), Font.TYPE_FONT.REGULAR));

                id = (TextView) view.findViewById(R.id.id);
                id.setTypeface(Font.GetFont(getActivity().getAssets(), Font.TYPE_FONT.REGULAR));

                // The time text is bound to the view with id day.
                time = (TextView) view.findViewById(R.id.day);
                time.setTypeface(Font.GetFont(getActivity().getAssets(), Font.TYPE_FONT.REGULAR));
            }
        }
    }
}
