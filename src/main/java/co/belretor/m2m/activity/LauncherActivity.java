package co.belretor.m2m.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import co.belretor.m2m.R;
import co.belretor.m2m.activity.launcher.LoginHandler;
import co.belretor.m2m.activity.mainscreen.Main;

import com.orhanobut.hawk.Hawk;

/**
 * First screen: goes on to Main when logged in, else shows the login form.
 */
public class LauncherActivity extends AppCompatActivity {

    private final static String TAG = "LauncherActivity";
    private EditText etCustomerId, etPin;
    private Button btLogin;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Hawk.get("login", false)) {
            startActivity(new Intent(this, Main.class));
            finish();
            return;
        }
        setContentView(R.layout.layout_launcher);
        etCustomerId = (EditText) findViewById(R.id.et_customer_id);
        etPin = (EditText) findViewById(R.id.et_pin);
        btLogin = (Button) findViewById(R.id.bt_login);
        btLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LoginHandler(LauncherActivity.this).login(etCustomerId.getText().toString(),
                        etPin.getText().toString());
            }
        });
    }
}
