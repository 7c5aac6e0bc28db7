package co.belretor.m2m;

import android.app.Activity;
import android.app.Application;
import android.text.Editable;
import android.text.TextWatcher;
import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import co.belretor.m2m.activity.setup.SetupEvent;
import co.belretor.m2m.ble.ConnectionManager;
import co.belretor.m2m.ble.STService;
import co.belretor.m2m.database.RealmDatabase;
import co.belretor.m2m.disable_ui.DisableUserInteraction;
import co.belretor.m2m.token.GetTokenManager;
import co.belretor.m2m.token.PostTokenResponse;
import co.belretor.m2m.utils.Utils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.orhanobut.hawk.Hawk;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the box tests: a fresh phone, the phone as setup leaves it, the link, the server. */
final class BoxSupport {
    static final String CUSTOMER = "10001";
    /** Seed boxes: address, name, serial. */
    static final String[] BOX_70 = {"C0:FF:EE:00:00:01", "SOLAR-70-0001", "SB70000001"};
    static final String[] BOX_140 = {"C0:FF:EE:00:00:02", "SOLAR-140-0002", "SB14000002"};

    private BoxSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * No link, lock counter, stored row or sticky event of an earlier test (the singletons keep
     * that test's context); Bluetooth on; the customer logged in.
     */
    static void freshPhone() throws Exception {
        if (ConnectionManager.getInstance() != null) {
            ConnectionManager.getInstance().stopWithoutRestart();
        }
        for (Class<?> c : new Class<?>[]{ConnectionManager.class, DisableUserInteraction.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        EventBus.getDefault().removeAllStickyEvents();
        RealmDatabase.createInstance(app()).clearAllData();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Hawk.put("login", true);
        Utils.saveCustomerId(app(), CUSTOMER);
    }

    /** The phone as setup leaves it for this box: its token tables fetched, the box chosen. */
    static PostTokenResponse setUpPhone(String[] box) throws Exception {
        final int[] result = {-1};
        new GetTokenManager(app()).getToken(box[2], CUSTOMER, r -> result[0] = r);
        TestSupport.waitFor(() -> result[0] == 0);
        PostTokenResponse tables = GetTokenManager.getTokenResponse();
        Utils.saveSolarBoxDeviceSku(app(), tables.sku);
        Utils.saveSerialNumber(app(), box[2]);
        Utils.saveDeviceId(app(), tables.device_id);
        Utils.saveUnlocked(app(), tables.is_unlock);
        Utils.saveChoseSolarBox(box[1], box[0], app());
        Utils.saveHasSetup(app());
        return tables;
    }

    /** Starts the link service as the app does and waits until the box is linked with its time set. */
    static STService link() throws Exception {
        STService service = Robolectric.buildService(STService.class).create().get();
        waitLong(() -> setupEvent("Set time success"));
        return service;
    }

    static boolean setupEvent(String message) {
        SetupEvent last = EventBus.getDefault().getStickyEvent(SetupEvent.class);
        return last != null && last.message.equals(message);
    }

    /** Hands a token to the link's TransmitTokenTask, as PurchaseToken does. */
    static void transmit(String token, int type) {
        Bundle data = new Bundle();
        data.putString("COMMAND_NAME", "TRANSMIT_ONE_TOKEN");
        data.putString("TOKEN_TAG", token);
        data.putInt("TYPE_TAG", type);
        Message message = new Message();
        message.setData(data);
        ConnectionManager.getInstance().getTransmitTokenTask().handler.sendMessage(message);
    }

    /** TestSupport.waitFor for jobs of several exchanges: up to 30 s. */
    static void waitLong(Callable<Boolean> condition) throws Exception {
        for (int i = 1; ; i++) {
            try {
                TestSupport.waitFor(condition);
                return;
            } catch (AssertionError e) {
                if (i == 3) {
                    throw e;
                }
            }
        }
    }

    /** A finger lifted from a view whose touch listener acts on ACTION_UP. */
    static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Every text the view is given from now on, in order. */
    static List<String> shownTexts(TextView view) {
        List<String> shown = new ArrayList<>();
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        return shown;
    }

    /** POSTs a form to the server stand-in (https; GET when form is null) and returns its JSON reply. */
    static JsonObject post(String hostAndPath, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://" + hostAndPath).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(in).getAsJsonObject();
        }
    }

    /** The server stand-in's whole state. */
    static JsonObject state() throws Exception {
        return post("backend.example/__state", null);
    }

    /** Gives the customer a balance: the test-only endpoint, the one way a balance is credited. */
    static void balance(int amount) throws Exception {
        post("backend.example/__balance", "customer_id=" + CUSTOMER + "&balance=" + amount);
    }

    /** A token sold by the server (with a balance the test gives), as the app would buy it. */
    static String buy(String deviceId, String day) throws Exception {
        balance(1000000);
        return post("api.example/index.php/apis/token/purchase", "device_id=" + deviceId + "&customer_id=" + CUSTOMER
                + "&token_type=" + day).get("token").getAsString();
    }

    static JsonObject serverBox(String[] box) throws Exception {
        return state().getAsJsonObject("boxes").getAsJsonObject(box[2]);
    }
}
