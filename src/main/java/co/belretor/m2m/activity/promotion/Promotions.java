package co.belretor.m2m.activity.promotion;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import co.belretor.m2m.R;

/**
 * Promotions screen; there are no promotions to list, so it shows the plain notice.
 */
public class Promotions extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_promotions);
    }
}
