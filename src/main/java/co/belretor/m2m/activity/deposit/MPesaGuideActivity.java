/*
 * Shows a fixed, numbered list of payment steps rendered from HTML, with the stored customer id
 * inserted into the payment reference step; back and Done both just close the screen.
 */
package co.belretor.m2m.activity.deposit;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.belretor.m2m.R;
import co.belretor.m2m.utils.Utils;

public class MPesaGuideActivity extends AppCompatActivity {

    private static final String TAG = MPesaGuideActivity.class.getSimpleName();
    private RelativeLayout rlBack;
    private Button btDone;
    private TextView tvGuideMpesa;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_mpesa);

        rlBack = (RelativeLayout) findViewById(R.id.back_mpesa);
        btDone = (Button) findViewById(R.id.bt_done_mpesa);
        tvGuideMpesa = (TextView) findViewById(R.id.tv_guide_mpesa);

        rlBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // If getCustomerId returns null, string concatenation puts the text "null" into the guide.
        String customerID = Utils.getCustomerId(this);

        // Each <p> becomes its own paragraph in the Spanned text shown by the TextView.
        Spanned result = Html.fromHtml("<p>1. Nenda kwenye menyu ya M-pesa katika simu yako (*150*00#)</p>" +
                "<p>2. Chagua namba 4 (lipia kwa M-Pesa) tuma</p>" + "<p>3. Chagua  namba  4 (ingiza namba ya biashara)" +
                "SUNNY POWER (100200) tuma</p>" + "<p>4. Ingiza namba ya kumbukumbu ya malipo (ambayo ni I\'D ya mteja mf " +
                customerID + ") tuma</p>" + "<p>5. Ingiza kiasi (8432 kwa wiki au 36500 kwa mwezi) tuma</p>" +
                "<p>6. Ingiza namba yako ya siri (pin number) tuma</p>" + "<p>7. Chagua 1 kutuma au 2 kubatilisha. Tuma</p>");
        tvGuideMpesa.setText(result);

    }
}
