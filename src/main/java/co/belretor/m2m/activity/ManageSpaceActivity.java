package co.belretor.m2m.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class ManageSpaceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishes inside onCreate, so it closes without showing anything.
        finish();
    }
}
