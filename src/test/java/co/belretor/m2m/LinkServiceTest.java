/*
 * Runs a whole link session against the simulated 70 box. The phone is set up with the box's token
 * tables, and a bought token is stored as still waiting for the box's answer. The link service is
 * then started, and the test checks its foreground notification and that the token is sent again,
 * adding its 7 days to the box. Finally the box reports a usage record, which must be stored with
 * the box's device id and posted to the data server.
 */
package co.belretor.m2m;

import android.app.Notification;

import co.belretor.m2m.ble.STService;
import co.belretor.m2m.data.SolarBoxData;
import co.belretor.m2m.database.RealmDatabase;
import co.belretor.m2m.token.PostTokenResponse;
import co.belretor.m2m.token.TokenDb;

import com.bluetooth.le.SimulatedBox;
import com.google.gson.JsonElement;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static co.belretor.m2m.BoxSupport.BOX_70;
import static co.belretor.m2m.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The link service connects to the saved box, stores and posts its usage, resends tokens. */
@RunWith(RobolectricTestRunner.class)
public class LinkServiceTest {

    @Test
    public void linksToTheSavedBoxStoresItsUsageAndResendsTokens() throws Exception {
        BoxSupport.freshPhone();
        PostTokenResponse tables = BoxSupport.setUpPhone(BOX_70);
        // a token bought earlier whose answer from the box never came (stored as TransmitTokenTask stores it)
        String token = BoxSupport.buy(tables.device_id, "7");
        TokenDb pending = new TokenDb();
        pending.token = token;
        pending.type = 7;
        pending.status = 1;
        Realm realm = Realm.getDefaultInstance();
        // The pending token is written with status 1 inside a Realm transaction, before the
        // service starts, so the link finds it on connect.
        realm.beginTransaction();
        realm.insertOrUpdate(pending);
        realm.commitTransaction();
        SimulatedBox box = SimulatedBox.find(BOX_70[0]);
        // The box's remaining days are read before linking, so the token's 7 days can be checked
        // against them.
        int days = box.getRemainDays();

        STService service = BoxSupport.link();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Touch to buy token", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The status falls from 1 to 0 once the token has gone through; only then is the box
        // expected to show the 7 extra days.
        waitFor(() -> pending.status == 0);
        assertEquals(days + 7, box.getRemainDays());

        long now = System.currentTimeMillis() / 1000;
        // Port 5, starting an hour ago and stopping half an hour ago, battery 90 to 70, cycle 12,
        // as the asserts below read them back.
        box.reportUsage(5, now - 3600, now - 1800, 90, 70, 12);
        // One stored record with postStatus 2 means it was both saved and posted.
        waitFor(() -> RealmDatabase.getInstance().getSolarboxData().size() == 1
                && RealmDatabase.getInstance().getSolarboxData().get(0).realmGet$postStatus() == 2);
        SolarBoxData used = RealmDatabase.getInstance().getSolarboxData().get(0);
        assertEquals(Long.parseLong(tables.device_id), used.realmGet$deviceId());
        assertEquals(5, used.realmGet$port());
        assertEquals(90, used.realmGet$batLevelStart());
        assertEquals(70, used.realmGet$batLevelStop());
        assertEquals(12, used.realmGet$cycle_count());
        // the box's clock is the phone's, set by the app: the record comes back in UTC
        assertTrue(Math.abs(used.realmGet$startTime() - (now - 3600)) < 60);
        // (now - 1800) - (now - 3600) = 1800 s; the duration has to be exact even though the start
        // may drift.
        assertEquals(1800, used.realmGet$stopTime() - used.realmGet$startTime());
        boolean posted = false;
        // Every posted day is scanned for this device with the record's start time written as a
        // quoted string.
        for (JsonElement day : TestSupport.state().getAsJsonArray("data")) {
            posted |= day.getAsJsonObject().get("device_id").getAsString().equals(tables.device_id)
                    && day.toString().contains("\"time_start\":\"" + used.realmGet$startTime() + "\"");
        }
        assertTrue(posted);
    }
}
