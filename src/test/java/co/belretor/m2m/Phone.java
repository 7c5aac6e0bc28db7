package co.belretor.m2m;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import co.belretor.m2m.ble.ConnectionManager;
import co.belretor.m2m.ble.FioTBluetoothManager;
import co.belretor.m2m.ble.FioTTestBluetoothManager;
import co.belretor.m2m.database.RealmDatabase;
import co.belretor.m2m.disable_ui.DisableUserInteraction;
import co.belretor.m2m.utils.TimerManager;

import com.bluetooth.le.SimulatedBox;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import static co.belretor.m2m.TestSupport.app;
import static org.robolectric.Shadows.shadowOf;

/**
 * The base of the older screens' and the locks' tests and the phone's side for them: runs the services the app starts and stops (Robolectric
 * only records those calls), also while it waits, shows the windows added over other apps,
 * and drops the app's BLE singletons between tests (they outlive Robolectric's application).
 */
public abstract class Phone {
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private static final List<SimulatedBox> away = new ArrayList<>();
    protected Application app;

    @Before
    public void startFresh() throws Exception {
        app = app();
        reset();
    }

    @After
    public void leaveFresh() throws Exception {
        reset();
    }

    /** Starts each service the app asked for and destroys each it stopped, as the system would. */
    @SuppressWarnings("unchecked")
    static void runServices() throws Exception {
        ShadowApplication shadow = shadowOf(app());
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadow.getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            if (!running.containsKey(name)) {
                running.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), i).create());
            }
            running.get(name).withIntent(i).startCommand(0, 1);
        }
        for (Intent i; (i = shadow.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> c = running.remove(i.getComponent().getClassName());
            if (c != null) {
                c.destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean isRunning(Class<? extends Service> service) {
        return running.containsKey(service.getName());
    }

    /** The views the app has added as windows (the lock overlays). */
    static List<View> overlays() {
        WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    /** The message of the dialog shown last (an alert or a progress dialog), or null. */
    static String latestMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || shadowOf(d).getMessage() == null ? null : shadowOf(d).getMessage().toString();
    }

    /** Lays a list out on a phone-sized area so that its rows exist. */
    static ViewGroup layOut(ViewGroup list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** TestSupport.waitFor that also runs the services at each step. */
    static void waitFor(int seconds, Callable<Boolean> condition) throws Exception {
        TestSupport.waitFor(seconds, () -> {
            runServices();
            return condition.call();
        });
    }

    /** Takes the box out of range until the test ends. */
    static SimulatedBox outOfRange(String address) {
        SimulatedBox box = SimulatedBox.find(address);
        away.add(box);
        box.setInRange(false);
        return box;
    }

    /** A fresh start: Bluetooth on, every box in range; no links, timers, counters or stored rows left by an earlier test. */
    static void reset() throws Exception {
        TimerManager.shareInstance().removeAllTask();
        if (FioTBluetoothManager.getInstance() != null) {
            FioTBluetoothManager.getInstance().release();
        }
        if (FioTTestBluetoothManager.getInstance() != null) {
            FioTTestBluetoothManager.getInstance().release();
        }
        if (ConnectionManager.getInstance() != null) {
            ConnectionManager.getInstance().stopWithoutRestart();
        }
        Object counter = ReflectionHelpers.getStaticField(DisableUserInteraction.class, "instance");
        if (counter != null && ReflectionHelpers.getField(counter, "service") != null) {
            ReflectionHelpers.<ExecutorService>getField(counter, "service").shutdownNow();
        }
        for (Class<?> c : new Class<?>[]{FioTBluetoothManager.class, FioTTestBluetoothManager.class, ConnectionManager.class, DisableUserInteraction.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        for (ServiceController<? extends Service> c : running.values()) {
            c.destroy();
        }
        running.clear();
        for (SimulatedBox box : away) {
            box.setInRange(true);
        }
        away.clear();
        RealmDatabase.createInstance(app()).clearAllData();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }
}
