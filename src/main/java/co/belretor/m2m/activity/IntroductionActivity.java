package co.belretor.m2m.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import co.belretor.m2m.R;

/**
 * First-run screen whose single button leads to device scanning.
 */
public class IntroductionActivity extends Activity {
    // Debugging
    private static final String TAG = "IntroductionActivity";

    private Button bt_start_setup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.abc_select_dialog_material);
        bt_start_setup = (Button)findViewById(R.color.wallet_link_text_light);
        bt_start_setup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Move to scan device activity
                Intent intent = new Intent(IntroductionActivity.this, ScanDeviceActivity.class);
                // The intro screen finishes after starting the scan screen, so Back from there
                // does not return here.
                startActivity(intent);

                // Hủy chính nó
                finish();
            }
        });
    }
}
