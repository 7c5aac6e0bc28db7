package co.belretor.m2m.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.belretor.m2m.Log.LogPost;
import co.belretor.m2m.R;
import co.belretor.m2m.phong.utils.DialogUtils;
import co.belretor.m2m.token.BuyToken;
import co.belretor.m2m.utils.Utils;

/**
 * Lets the user pick a 7- or 30-day token and buy it. The token or the error is shown in this same
 * view.
 */
public class BuyTokenActivity extends Fragment {
    // Debugging
    private static final String TAG = "BuyTokenActivity";

    private TextView tv1, tvToken, tvError;
    private ProgressDialog progress;
    private ImageView iv_day_7, iv_day_30;
    // LinearLayout
    private LinearLayout ln7Days, ln30Days;
    // Number of day
    private int day = 7;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,@Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.design_navigation_item, container, false);

        // Starts with 7 days selected, matching the default value of day and the tags set here.
        iv_day_7 = (ImageView) v.findViewById(R.id.iv_day_7);
        iv_day_7.setTag("True");
        iv_day_30 = (ImageView) v.findViewById(R.id.iv_day_30);
        iv_day_30.setTag("False");

        tv1 = (TextView) v.findViewById(R.id.tv_1);
        tvToken = (TextView) v.findViewById(R.id.tv_token);
        tvError = (TextView) v.findViewById(R.id.tv_error);

        ln7Days = (LinearLayout) v.findViewById(R.id.ln_day_7);
        ln30Days = (LinearLayout) v.findViewById(R.id.ln_day_30);

            ln7Days.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The pause icon marks the selected option and the mute icon marks the other
                    // one.
                    day = 7;
                    iv_day_7.setImageResource(R.drawable.cast_ic_mini_controller_pause);
                    iv_day_30.setImageResource(R.drawable.cast_ic_mini_controller_mute);
                }
            });

            ln30Days.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    day = 30;
                    iv_day_7.setImageResource(R.drawable.cast_ic_mini_controller_mute);
                    iv_day_30.setImageResource(R.drawable.cast_ic_mini_controller_pause);
                }
            });
        return v;
    }

    /**
     * Hiển thị thông báo hỏi mua token
     */
    private void showNotify() {
        // The negative button only closes the dialog.
        DialogUtils.showMessage(getActivity(), "Are you sure you want to buy token?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                buyToken();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    private void buyToken() {
        // The result and error views stay hidden until the callback decides which one to show.
        progress = ProgressDialog.show(getActivity(), "", "Buying token ...", true);
        tv1.setVisibility(View.INVISIBLE);
        tvToken.setVisibility(View.INVISIBLE);
        tvError.setVisibility(View.INVISIBLE);
        String deviceId = Utils.getDeviceId(getActivity());
        String customerId = Utils.getCustomerId(getActivity());
        // Without both ids no request is sent: the dialog closes, and the case is only written to
        // the log file.
        if (deviceId != null && customerId != null) {
            BuyToken buy = new BuyToken();
            // The day count is sent as a decimal string, "7" or "30".
            buy.buy(deviceId, customerId, day + "", new BuyToken.BuyTokenListener() {
                @Override
                public void onBoughtToken(final String token, final String error) {
                    // The callback may arrive off the main thread, so UI changes are posted to the
                    // main looper.
                    Looper mainLooper = Looper.getMainLooper();
                    Handler handler = new Handler(mainLooper);
                    // Ném về main thread để sửa UI
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (progress != null) {
                                progress.dismiss();
                            }

                            // A non-null token counts as success. Otherwise the error text is
                            // shown, whatever it holds.
                            if (token != null) {
                                tv1.setVisibility(View.VISIBLE);
                                tvToken.setVisibility(View.VISIBLE);
                                tvToken.setText(token);
                            } else {
                                tvError.setVisibility(View.VISIBLE);
                                tvError.setText(error);
                            }
                        }
                    });
                }
            }, getContext());
        } else {
            progress.dismiss();
            LogPost.saveData(getContext(), "Buy token, no device id or no customer id");
            Log.i(TAG, "No device id");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.bt_buy_token).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNotify();
            }
        });

    }
}
