/*
 * Drives the box-side parsers, the task handler, token storage and token transmission, either
 * directly or against a simulated box. Outcomes are checked through the Realm database, EventBus
 * setup messages and listener calls. Most tests begin with BoxSupport.freshPhone, so stored ids
 * and records from earlier tests do not leak in. The test object registers on EventBus only around
 * the token tests. Within that window, onAnswer and onSetup pass what they see back to the test
 * thread through concurrency-safe fields.
 */
package co.belretor.m2m;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import co.belretor.m2m.activity.setup.SetupEvent;
import co.belretor.m2m.ble.ConnectionIO;
import co.belretor.m2m.ble.ConnectionManager;
import co.belretor.m2m.ble.TaskHandler;
import co.belretor.m2m.ble.task.BluetoothTask;
import co.belretor.m2m.ble.task.CommandParseTask;
import co.belretor.m2m.ble.task.ParseDataTask;
import co.belretor.m2m.ble.task.SetTokenTask;
import co.belretor.m2m.ble.task.TransmitTokenTask;
import co.belretor.m2m.data.SolarBoxData;
import co.belretor.m2m.database.RealmDatabase;
import co.belretor.m2m.token.PostTokenResponse;
import co.belretor.m2m.token.TokenDb;
import co.belretor.m2m.utils.Constant;
import co.belretor.m2m.utils.Utils;

import com.bluetooth.le.SimulatedBox;

import io.realm.Realm;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static co.belretor.m2m.BoxSupport.BOX_70;
import static co.belretor.m2m.BoxSupport.setupEvent;
import static co.belretor.m2m.TestSupport.app;
import static co.belretor.m2m.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the box jobs rest on: usage records, frames from the box, the box check, token results. */
@RunWith(RobolectricTestRunner.class)
public class BoxRulesTest {
    /**
     * Answer strings posted on EventBus, kept in arrival order in a concurrent list because
     * posting may happen off the test thread.
     */
    private final List<String> answers = new CopyOnWriteArrayList<>();
    /**
     * The token to send once the link comes back; onSetup clears it so it is sent only once.
     */
    private volatile String relinkToken;
    /**
     * Written by onSetup and read by the test after its wait, so it is volatile.
     */
    private volatile boolean takenWhileHandshaking;

    /** A usage record as the box sends it: two 20-byte packets, little-endian fields. */
    private static byte[][] record(int type, long start, int at26, int at28) {
        // Little-endian layout: header at 0-3, device id 77 at 4-7, start at 8-15, stop = start +
        // 60 at 16-23, type at 24-25, then the two values at 26 and 28; bytes 30-39 stay zero.
        byte[] r = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN).put(Constant.kReceiverHeaderArray).putInt(77)
                .putLong(start).putLong(start + 60).putShort((short) type).putShort((short) at26).putShort((short) at28).array();
        // The split at byte 20 falls inside the stop time, so neither packet makes a record on its
        // own.
        return new byte[][]{Arrays.copyOf(r, 20), Arrays.copyOfRange(r, 20, 40)};
    }

    @Test
    public void usageRecordsAreJoinedByPortAndStoredInUtc() throws Exception {
        BoxSupport.freshPhone();
        TimeZone zone = TimeZone.getDefault();
        // The default zone is JVM-wide, so it is restored in finally even if a parse throws.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        try {
            // 1700000000 + 10800 = 1700010800 in GMT+3; the checks below expect 1700000000 and
            // 1700000060, the same moments in UTC.
            long local = 1700000000L + 3 * 3600;
            byte[][] pv = record(0xF6, local, 1234, 55);
            byte[][] capacity = record(0xF7, local, 5000, 4800);
            byte[][] temperature = record(0xF8, local, 31, 0);
            ParseDataTask parser = new ParseDataTask();
            // A short all-zero packet must add nothing.
            parser.parse(new byte[19]);
            parser.parse(pv[1]);                    // a second packet with no first: dropped
            parser.parse(capacity[0]);
            parser.parse(pv[0]);                    // a new first packet starts the record again
            parser.parse(pv[1]);
            parser.parse(capacity[1]);              // its first packet was overwritten: dropped
            // Only capacity and temperature complete here (pv completed above). 0xF1 and 0x0101
            // are whole records as well, yet the final count of three shows they are not stored.
            for (byte[][] r : new byte[][][]{capacity, temperature, record(0xF1, local, 1, 1), record(0x0101, local, 1, 1)}) {
                parser.parse(r[0]);
                parser.parse(r[1]);
            }
        } finally {
            TimeZone.setDefault(zone);
        }
        // Runs whatever the parser left queued on the main looper before the database is read.
        shadowOf(Looper.getMainLooper()).idle();
        Map<Long, SolarBoxData> byPort = new HashMap<>();
        for (SolarBoxData d : RealmDatabase.getInstance().getSolarboxData()) {
            byPort.put(d.realmGet$port(), d);
            assertEquals(77, d.realmGet$deviceId());
            assertEquals(1700000000L, d.realmGet$startTime());
            assertEquals(1700000060L, d.realmGet$stopTime());
            // Neither battery level is set by record(), so both must come back zero.
            assertEquals(0, d.realmGet$batLevelStart() + d.realmGet$batLevelStop());
        }
        // Three entries, on ports 6, 7 and 8, for types 0xF6, 0xF7 and 0xF8; the dropped fragments
        // and the two other types add none.
        assertEquals(3, byPort.size());
        assertEquals(1234, byPort.get(6L).realmGet$pv_voltage());
        assertEquals(5000, byPort.get(7L).realmGet$prev_full_cap());
        assertEquals(4800, byPort.get(7L).realmGet$cur_full_cap());
        assertEquals(31, byPort.get(8L).realmGet$temperature());
    }

    /**
     * Bytes 1-2 are fixed at 0x5A, 0xA5; bytes 0 and 3 are chosen, the rest fill from byte 4, and
     * anything unset stays zero.
     */
    private static byte[] frame(int first, int fourth, int... rest) {
        byte[] f = new byte[20];
        f[0] = (byte) first;
        f[1] = 0x5A;
        f[2] = (byte) 0xA5;
        f[3] = (byte) fourth;
        for (int i = 0; i < rest.length; i++) {
            f[4 + i] = (byte) rest[i];
        }
        return f;
    }

    @Test
    public void framesFromTheBoxAreTakenByTheirFirstAndFourthBytes() {
        List<String> calls = new ArrayList<>();
        boolean[] reject = {false};
        // A dynamic proxy implements the listener: it logs each call by name, adds the arguments
        // for the version call, and answers every boolean method with reject[0].
        CommandParseTask parser = new CommandParseTask(app(), null, (CommandParseTask.CommandParseTaskListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{CommandParseTask.CommandParseTaskListener.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + (method.getName().equals("didGetDeviceVersion") ? Arrays.asList(args) : ""));
                    return method.getReturnType() == boolean.class ? reject[0] : null;
                }));
        // status: byte 4 type and version, bytes 6-9 the device id (LE), byte 5 token table, byte 10 time
        parser.parse(frame(0x20, 0x20, 0x45, 0, 4, 3, 2, 1, 0x11));
        // 0x85 is -123 as a signed byte; with byte 5 at 1 the expected follow-up becomes
        // requestSetTime instead of didRequestSetToken.
        parser.parse(frame(0x20, 0x20, 0x85, 1, 0, 0, 0, 0, 0x11));
        // With byte 5 at 1 and byte 10 at zero, the expected follow-up is didSetTimeSuccess.
        parser.parse(frame(0x20, 0x20, 0x05, 1, 0, 0, 0, 0, 0x00));
        // From here the proxy returns true. The next status frame is followed by no further call,
        // so a true from didGetDeviceVersion ends the handling.
        reject[0] = true;
        parser.parse(frame(0x20, 0x20, 0x45, 0, 0, 0, 0, 0, 0x11));
        // The remaining frames are told apart by bytes 0 and 3: 0x19/0x19, 0x19/0x18, 0x20/0x18,
        // 0x19/0x17, 0x20/0x16 and 0x25/0x25 give the last six expected calls in that order.
        parser.parse(frame(0x19, 0x19));
        parser.parse(frame(0x19, 0x18));
        parser.parse(frame(0x20, 0x18));
        parser.parse(frame(0x19, 0x17));
        parser.parse(frame(0x20, 0x16));
        parser.parse(frame(0x25, 0x25));
        // Byte 1 moved off 0x5A must produce no call, so the fixed middle bytes are checked, not
        // only bytes 0 and 3.
        byte[] notAToken = frame(0x25, 0x25);
        notAToken[1] = 0;
        parser.parse(notAToken);
        assertEquals(Arrays.asList("didGetDeviceVersion[5, 16909060, 69]", "didRequestSetToken",
                "didGetDeviceVersion[5, 0, -123]", "requestSetTime",
                "didGetDeviceVersion[5, 0, 5]", "didSetTimeSuccess",
                "didGetDeviceVersion[5, 0, 69]",
                "requestSendHeaderFlashFirmware", "requestSendBodyFlashFirmware", "requestSendBodyUpdateFirmware",
                "didSetupFirmwareSuccess", "didSetupFirmwareFail", "didResponseTransmitToken"), calls);
    }

    @Test
    public void theBoxMustBeTheOneSetUpAndOfTheTypeBought() throws Exception {
        BoxSupport.freshPhone();
        // The stored id and the bought SKU are what each reported box is compared with.
        Utils.saveDeviceId(app(), "16909060");
        Utils.saveSolarBoxDeviceSku(app(), "TR-70");
        TaskHandler handler = new TaskHandler(app(), ConnectionManager.shareInstance(app()));
        // A true return means refused: id 84281096 differs from the stored 16909060, giving the
        // already-set-up message.
        assertTrue(handler.didGetDeviceVersion(3, 84281096, (byte) 0x43));
        assertTrue(setupEvent("Device is already setup with id 84281096\nPlease enter correct information and try again"));
        // The id matches, but type byte 0x83 reports TR-140 against the TR-70 bought, so it is
        // refused and no version is saved.
        assertTrue(handler.didGetDeviceVersion(3, 16909060, (byte) 0x83));
        assertTrue(setupEvent("You buy device TR-70.\nBut you setup device TR-140"));
        assertEquals(0, Utils.getSolarBoxDeviceVersion(app()));
        // a box without an id yet is taken; TR-70 takes firmware with and without a clock
        assertFalse(handler.didGetDeviceVersion(5, 0, (byte) 0x05));
        // An accepted box has its reported version saved, here 5.
        assertEquals(5, Utils.getSolarBoxDeviceVersion(app()));
        assertFalse(handler.didGetDeviceVersion(3, 16909060, (byte) 0x43));
        // With the bought SKU changed to TR-140, the outcomes flip: 0x43 is now refused and 0x83
        // accepted.
        Utils.saveSolarBoxDeviceSku(app(), "TR-140");
        assertTrue(handler.didGetDeviceVersion(3, 16909060, (byte) 0x43));
        assertFalse(handler.didGetDeviceVersion(3, 16909060, (byte) 0x83));
    }

    /**
     * Collects each String posted on EventBus while this object is registered.
     */
    @Subscribe
    public void onAnswer(String answer) {
        answers.add(answer);
    }

    /** Once the link is back, a token is handed to the link and the box is watched for it (2 s). */
    @Subscribe
    public void onSetup(SetupEvent event) throws InterruptedException {
        String token = relinkToken;
        if (token != null && event.message.equals("Handshaking ...")) {
            // Cleared before sending, so later Handshaking messages in the same relink send
            // nothing more.
            relinkToken = null;
            SimulatedBox box = SimulatedBox.find(BOX_70[0]);
            int days = box.getRemainDays();
            BoxSupport.transmit(token, 7);
            // Polls at most 100 times at 20 ms, about 2 s, and stops as soon as the remaining days
            // change.
            for (int i = 0; i < 100 && box.getRemainDays() == days; i++) {
                Thread.sleep(20);
            }
            // Only a rise of exactly the token's 7 days counts as taken.
            takenWhileHandshaking = box.getRemainDays() == days + 7;
        }
    }

    private static int status(String token) {
        // get() throws if no stored token matches, so this also checks that the token was saved.
        return Realm.getDefaultInstance().where(TokenDb.class).findAll().stream().filter(t -> t.token.equals(token)).findFirst().get().status;
    }

    @Test
    public void tokensAreSentOneAtATimeAndEachKeepsTheBoxsAnswer() throws Exception {
        BoxSupport.freshPhone();
        PostTokenResponse tables = BoxSupport.setUpPhone(BOX_70);
        BoxSupport.link();
        SimulatedBox box = SimulatedBox.find(BOX_70[0]);
        int days = box.getRemainDays();
        String token = BoxSupport.buy(tables.device_id, "30");
        // Registered only around the sends, so answers posted outside this test do not reach the
        // list.
        EventBus.getDefault().register(this);
        try {
            // A valid token, a made-up twelve-digit one, then the valid one again; the list check
            // below needs the answers in that order.
            BoxSupport.transmit(token, 30);
            BoxSupport.transmit("123456789012", 30);
            BoxSupport.transmit(token, 30);
            waitFor(() -> answers.size() == 3);
        } finally {
            EventBus.getDefault().unregister(this);
        }
        assertEquals(Arrays.asList("Transmit succeed", "Incorrect token", "Token is already used"), answers);
        // Only the first send adds days: 30, not 60.
        assertEquals(days + 30, box.getRemainDays());
        // Status 2 is expected for the token the box took, 3 for the one it rejected.
        assertEquals(2, status(token));
        assertEquals(3, status("123456789012"));
    }

    /** Every token table of a reply is stored, however many it has (the free-token reply has one). */
    @Test
    public void everyTokenTableIsStored() throws Exception {
        BoxSupport.freshPhone();
        // One table and eleven, so the stored count must follow the reply rather than a fixed
        // size.
        for (int count : new int[]{1, 11}) {
            PostTokenResponse reply = new PostTokenResponse();
            for (int i = 0; i < count; i++) {
                co.belretor.m2m.token.Token table = new co.belretor.m2m.token.Token();
                table.type = "7";
                // Each table holds a distinct twelve-digit token so entries cannot clash.
                table.list_token = new ArrayList<>(Arrays.asList("" + (100000000000L + i)));
                reply.list_token.add(table);
            }
            // Cleared each round so the count reflects only this reply.
            RealmDatabase.getInstance().clearTokenData();
            RealmDatabase.getInstance().addToken(reply);
            assertEquals(count, RealmDatabase.getInstance().getTokenData().size());
        }
    }

    @Test
    public void requestsThatFailReportFailureToTheirListener() throws Exception {
        BoxSupport.freshPhone();
        List<String> outcomes = new CopyOnWriteArrayList<>();
        BluetoothTask.BluetoothTaskListener listener = new BluetoothTask.BluetoothTaskListener() {
            @Override
            public void onTaskSucceed() {
                outcomes.add("succeed");
            }

            @Override
            public void onTaskFailed() {
                outcomes.add("failed");
            }
        };
        // a request retried on its timer that the box never answers: failure once its tries are used
        int[] tries = {0};
        // An anonymous task whose impl only counts calls; nothing ever answers it.
        new BluetoothTask("No answer", app(), null, listener) {
            {
                // A 50 ms timeout makes the retries finish quickly.
                TIMEOUT_MILLISECOND = 50;
            }

            @Override
            public void impl() {
                tries[0]++;
            }
        }.start();
        waitFor(() -> outcomes.size() == 1);
        // Four impl calls before the single failure: the tries the task makes.
        assertEquals(4, tries[0]);
        // a token table that cannot be built (nine lists, not ten): nothing is written, so no link is needed
        PostTokenResponse tables = BoxSupport.setUpPhone(BOX_70);
        tables.is_unlock = false;
        tables.list_token.remove(9);
        // Started with no connection; it must still report failure rather than wait for a link.
        new SetTokenTask("Set token", app(), null, listener).start();
        waitFor(() -> outcomes.size() == 2);
        // Both tasks report through onTaskFailed, once each.
        assertEquals(Arrays.asList("failed", "failed"), outcomes);
    }

    @Test
    public void aTokenHandedOverWithoutALinkHoldsNoLaterTokenBack() throws Exception {
        BoxSupport.freshPhone();
        PostTokenResponse tables = BoxSupport.setUpPhone(BOX_70);
        BoxSupport.link();
        // The live link is read from the connection manager by reflection so it can be handed to
        // the task by hand.
        ConnectionIO link = ReflectionHelpers.getField(ConnectionManager.getInstance(), "connectionIO");
        SimulatedBox box = SimulatedBox.find(BOX_70[0]);
        int days = box.getRemainDays();
        String token = BoxSupport.buy(tables.device_id, "30");
        TransmitTokenTask task = new TransmitTokenTask(null);
        task.start();
        // Messages can only be sent once the task's thread has created its handler.
        waitFor(() -> task.handler != null);
        try {
            // the first token is handed over before the link is set, the second after
            for (String t : new String[]{"123456789012", token}) {
                Bundle data = new Bundle();
                data.putString(TransmitTokenTask.COMMAND_NAME, TransmitTokenTask.TRANSMIT_ONE_TOKEN);
                data.putString(TransmitTokenTask.TOKEN_TAG, t);
                data.putInt(TransmitTokenTask.TYPE_TAG, 30);
                Message message = new Message();
                message.setData(data);
                task.handler.sendMessage(message);
                // Posting after each message orders the task's queue so that the first token is
                // handled before any link is set and the second after.
                task.handler.post(() -> task.setConnectionIO(link));
            }
            // The valid token's 30 days arriving shows the first token did not hold the queue up.
            waitFor(() -> box.getRemainDays() == days + 30);
            // the first stays stored as not sent, for the next link to resend
            assertEquals(1, status("123456789012"));
        } finally {
            // Terminated through the handler so it runs on the task's own thread after the queued
            // work.
            task.handler.post(task::terminate);
        }
    }

    @Test
    public void afterTheLinkDropsAndComesBackTokensGoOutOnTheNewLink() throws Exception {
        BoxSupport.freshPhone();
        PostTokenResponse tables = BoxSupport.setUpPhone(BOX_70);
        BoxSupport.link();
        SimulatedBox box = SimulatedBox.find(BOX_70[0]);
        // Out of range drops the link; finally puts the box back in range even if the wait fails.
        box.setInRange(false);
        try {
            waitFor(() -> setupEvent("Disconnected. Restart in 10s ..."));
        } finally {
            box.setInRange(true);
        }
        // Set before registering, so onSetup acts on the first Handshaking message of the relink.
        relinkToken = BoxSupport.buy(tables.device_id, "7");
        EventBus.getDefault().register(this);
        try {
            // Allows up to 30 s for the relink to reach setting the time.
            waitFor(30, () -> setupEvent("Set time success"));
        } finally {
            EventBus.getDefault().unregister(this);
        }
        // True only if the token sent during handshaking raised the box's days by 7.
        assertTrue(takenWhileHandshaking);
    }
}
