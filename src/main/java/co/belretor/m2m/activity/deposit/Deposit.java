/*
 * Lets the user pick the MPESA or TIGO payment option and proceed. MPESA opens a guide screen.
 * TIGO needs a positive whole amount and then starts a TigoDepositHandler request with it.
 * checkValidIAmount recomputes whether Proceed is enabled after every option click and every text
 * change, so for TIGO, clickProceed runs only when the current text passed that check.
 */
package co.belretor.m2m.activity.deposit;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import co.belretor.m2m.R;

public class Deposit extends AppCompatActivity {

    enum PaymentMethod {
        MPESA, TIGO;
    }

    /**
     * MPESA is the default, so the screen opens with Proceed enabled and the amount row hidden.
     */
    private PaymentMethod paymentMethod = PaymentMethod.MPESA;
    private EditText edAmount;
    private LinearLayout lnEnterAmount;
    private LinearLayout lnMPESA, lnTIGO;
    private Button btProceed;
    private RelativeLayout imvBack;
    private ImageView imvCheckMPESA, imvCheckTIGO;
    private static String TAG = AppCompatActivity.class.getSimpleName();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_deposit);
        setupUI();
    }

    private void setupUI() {
        lnEnterAmount = (LinearLayout) findViewById(R.id.ln_enter_amount);
        // INVISIBLE, unlike GONE, keeps the row's space in the layout, so showing it for TIGO does
        // not move the other views.
        lnEnterAmount.setVisibility(View.INVISIBLE);

        edAmount = (EditText) findViewById(R.id.et_amount);
        btProceed = (Button) findViewById(R.id.bt_proceed);

        lnMPESA = (LinearLayout) findViewById(R.id.linear_mpesa);
        // Both option rows share one listener, which tells them apart by view id.
        lnMPESA.setOnClickListener(didCheckPaymentMethod);

        lnTIGO = (LinearLayout) findViewById(R.id.linear_tigo);
        lnTIGO.setOnClickListener(didCheckPaymentMethod);

        imvCheckMPESA = (ImageView) findViewById(R.id.check_mpesa);
        imvCheckTIGO = (ImageView) findViewById(R.id.check_tigo);

        imvBack = (RelativeLayout) findViewById(R.id.iv_back);
        imvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // proceed
        btProceed.setEnabled(false);
        btProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickProceed(view);
            }
        });

        // amount
        edAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Checks the amount again on every edit, so Proceed always matches the current
                // text.
                checkValidIAmount();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Replaces the disabled state set above with the state for the default MPESA option, which
        // is enabled.
        checkValidIAmount();
    }

    private View.OnClickListener didCheckPaymentMethod = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.linear_mpesa) {
                imvCheckMPESA.setVisibility(View.VISIBLE);
                imvCheckTIGO.setVisibility(View.GONE);
                paymentMethod = PaymentMethod.MPESA;
                // Going back to MPESA hides the amount row but keeps the typed text, which MPESA
                // ignores.
                lnEnterAmount.setVisibility(View.INVISIBLE);
            } else if (v.getId() == R.id.linear_tigo) {
                imvCheckMPESA.setVisibility(View.GONE);
                imvCheckTIGO.setVisibility(View.VISIBLE);
                paymentMethod = PaymentMethod.TIGO;
                lnEnterAmount.setVisibility(View.VISIBLE);
            }
            checkValidIAmount();
        }
    };

    /**
     * For MPESA, Proceed is always enabled. For TIGO, it is enabled only if the text parses as a
     * long greater than zero. "250" enables it, and "0" or "-5" disable it. "", "12.5" or a number
     * beyond long range throw NumberFormatException, which is caught here and disables it.
     */
    private void checkValidIAmount() {
        switch (paymentMethod) {
            case MPESA:
                btProceed.setEnabled(true);
                break;
            case TIGO:
                try {
                    long amount = Long.parseLong(edAmount.getText().toString());
                    if (amount > 0) {
                        btProceed.setEnabled(true);
                    } else {
                        btProceed.setEnabled(false);
                    }
                } catch (NumberFormatException exception) {
                    btProceed.setEnabled(false);
                    exception.printStackTrace();
                }
                break;
        }
    }

    public void clickProceed(View view) {
        switch (paymentMethod) {
            case MPESA:
                startActivity(new Intent(this, MPesaGuideActivity.class));
                break;
            case TIGO:
                // Proceed is enabled for TIGO only after this same text parsed to a positive long,
                // so this parse gets a value that checkValidIAmount accepted.
                new TigoDepositHandler(this).requestTigoPay(Long.parseLong(edAmount.getText().toString()));
                break;
        }
    }

}
