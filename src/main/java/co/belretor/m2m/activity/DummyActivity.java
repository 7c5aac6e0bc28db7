package co.belretor.m2m.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * Activity giả, tự đóng ngay khi được tạo.
 */
public class DummyActivity extends Activity {
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Finishes inside onCreate, so no UI is ever displayed.
        finish();
    }
}
