package co.belretor.m2m;

import android.text.Editable;
import android.text.TextWatcher;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import co.belretor.m2m.activity.setup.SetupEvent;
import co.belretor.m2m.ble.ConnectionManager;
import co.belretor.m2m.ble.STService;
import co.belretor.m2m.token.GetTokenManager;
import co.belretor.m2m.token.PostTokenResponse;
import co.belretor.m2m.utils.Utils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;

import static co.belretor.m2m.TestSupport.app;
import static co.belretor.m2m.TestSupport.state;

/** Shared steps of the box tests: a fresh phone, the phone as setup leaves it, the link, a token from the server. */
final class BoxSupport {
    static final String CUSTOMER = "10001";
    /** Seed boxes: address, name, serial. */
    static final String[] BOX_70 = {"C0:FF:EE:00:00:01", "SOLAR-70-0001", "SB70000001"};
    static final String[] BOX_140 = {"C0:FF:EE:00:00:02", "SOLAR-140-0002", "SB14000002"};

    private BoxSupport() {
    }

    /** Phone.reset(), no sticky event of an earlier test either, and the customer logged in. */
    static void freshPhone() throws Exception {
        Phone.reset();
        EventBus.getDefault().removeAllStickyEvents();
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
        TestSupport.waitFor(30, () -> setupEvent("Set time success"));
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

    /** A finger lifted from a view whose touch listener acts on ACTION_UP. */
    static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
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

    /** A token sold by the server (with a balance the test gives), as the app would buy it. */
    static String buy(String deviceId, String day) throws Exception {
        TestSupport.setBalance(CUSTOMER, 1000000);
        return new JsonParser().parse(TestSupport.call("https://api.example/index.php/apis/token/purchase", "device_id="
                + deviceId + "&customer_id=" + CUSTOMER + "&token_type=" + day)).getAsJsonObject().get("token").getAsString();
    }

    static JsonObject serverBox(String[] box) throws Exception {
        return state().getAsJsonObject("boxes").getAsJsonObject(box[2]);
    }
}
