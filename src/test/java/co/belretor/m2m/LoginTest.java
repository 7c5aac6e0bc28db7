/*
 * Tests the launcher's login form end to end. A wrong PIN shows an error dialog and starts
 * nothing. A failed login request is checked by calling LoginManager directly and waiting for
 * ERROR_NETWORK at its listener. A correct PIN then saves the customer id, finishes the launcher
 * and restarts it, and the restarted launcher goes straight to Main without building its form.
 */
package co.belretor.m2m;

import android.content.Intent;
import android.widget.EditText;

import co.belretor.m2m.activity.LauncherActivity;
import co.belretor.m2m.activity.launcher.LoginManager;
import co.belretor.m2m.activity.mainscreen.Main;
import co.belretor.m2m.utils.Utils;

import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's login form against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /** Types into the launcher's form and presses its button. */
    static void logIn(LauncherActivity launcher, String customerId, String pin) {
        ((EditText) launcher.findViewById(R.id.et_customer_id)).setText(customerId);
        ((EditText) launcher.findViewById(R.id.et_pin)).setText(pin);
        // The click only starts the login, so callers wait for its effects.
        launcher.findViewById(R.id.bt_login).performClick();
    }

    @Test
    public void loginFormOpensMainAndNextStartSkipsIt() throws Exception {
        // Clears stored values so the launcher starts logged out; a customer id kept from an
        // earlier test would skip the form.
        Hawk.deleteAll();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        logIn(launcher, "10001", "9999");
        assertEquals("Customer ID or PIN code is incorrect", TestSupport.awaitDialog());
        assertNull(shadowOf(launcher).getNextStartedActivity());
        // a server error (no readable answer) reaches the listener as a network error, which the form shows
        TestSupport.failNext("/customer/login");
        // Collects every state the listener reports, so the wait can look for ERROR_NETWORK among
        // them.
        List<LoginManager.State> states = new ArrayList<>();
        new LoginManager().login("10001", "1234", (state, info, message) -> states.add(state));
        TestSupport.waitFor(() -> states.contains(LoginManager.State.ERROR_NETWORK));

        logIn(launcher, "10001", "1234");
        // Peeking leaves the intent queued, so getNextStartedActivity below can still take it.
        TestSupport.waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        assertTrue(launcher.isFinishing());
        assertEquals("10001", Utils.getCustomerId(launcher));
        // the launcher starts again, now logged in: straight to Main, no form
        Intent again = shadowOf(launcher).getNextStartedActivity();
        // A successful login restarts LauncherActivity rather than opening Main itself.
        assertEquals(LauncherActivity.class.getName(), again.getComponent().getClassName());
        LauncherActivity next = Robolectric.buildActivity(LauncherActivity.class, again).setup().get();
        assertEquals(Main.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
        assertTrue(next.isFinishing());
        // A null button shows the restarted launcher never built the login form.
        assertNull(next.findViewById(R.id.bt_login));
    }
}
