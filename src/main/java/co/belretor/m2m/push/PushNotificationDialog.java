package co.belretor.m2m.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import co.belretor.m2m.R;
import co.belretor.m2m.activity.mainscreen.Main;

public class PushNotificationDialog extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.push_layout);

        String title = getIntent().getStringExtra(MyFirebaseMessagingService.TITLE);
        String message = getIntent().getStringExtra(MyFirebaseMessagingService.MESSAGE);

        TextView tvMessage = (TextView) findViewById(R.id.tv_push);
        // A null extra is shown as empty text.
        tvMessage.setText(message);

        TextView tvTitle = (TextView) findViewById(R.id.title_push);
        tvTitle.setText(title);

        // Touches outside do not close the dialog; only a tap on push_layout does.
        setFinishOnTouchOutside(false);

        //click to close the dialog
        View view = findViewById(R.id.push_layout);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Every destroy, from a tap, back or the system, reopens Main. SINGLE_TOP reuses Main when
        // it is already on top instead of stacking a copy.
        Intent intent = new Intent(this, Main.class );
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
