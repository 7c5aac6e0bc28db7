package co.belretor.m2m.activity.deposit;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import co.belretor.m2m.R;

/**
 * Shows the Tigo payment page given in the extra TIGO_URL.
 */
public class TigoActivity extends AppCompatActivity {

    private static final String TAG = TigoActivity.class.getSimpleName();
    private WebView webTigo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_tigo);

        String url = getIntent().getStringExtra("TIGO_URL");
        Log.i(TAG, "onCreate: " + url);
        webTigo = (WebView) findViewById(R.id.web_tigo);
        webTigo.getSettings().setJavaScriptEnabled(true);
        webTigo.setWebViewClient(new WebViewClient());
        webTigo.loadUrl(url);
    }
}
