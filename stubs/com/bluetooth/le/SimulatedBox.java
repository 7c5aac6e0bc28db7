package com.bluetooth.le;

import android.util.Log;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Stand-in for the solar box itself (a device): one per entry of the seed file (system property
 * "stubs.seed", default stubs/seed.json), its state kept for the process. Frames it notifies on
 * fffc are 20 bytes, "X 5A A5 Y ...". What it checks:
 * - fffa: handshake FF 5A A5 FF (or the old stack's empty write) -> status 20 5A A5 20: byte 4 type
 *   bits (0x80 TR-140, 0x40 TR-70) + firmware, 5 = 0 without token table, 6-9 device id LE,
 *   10 = 0x11 without time, 0x00 with. 8 bytes set the clock (local seconds), then 2 bytes remain
 *   days, 2 bytes used days -> status.
 * - fff9: token table: header length (4004, or 4 = unlocked: id only) + sum of the unsigned bytes
 *   after it (the old stack sends the length alone), then device id (must be its own), 500 types
 *   (2 bytes, 0 = used), 500 tokens (6 bytes). Length and sum are checked, else it keeps what it
 *   had; then status.
 * - fff8: token A5 5A A5 5A + 6 bytes -> 25 5A A5 25 + token, byte 11 = its type (1/7/30: accepted,
 *   days added), 0 already used, FF not in its table (6 bytes alone, the old test: same with 24).
 *   Firmware: request (5A 5A A5 A5 00 or empty) -> 19..19; header length, signed byte sum, version
 *   (4 bytes each) -> 19..18 (20..18 when no request came first); body -> ..17 when length and sum
 *   match (version taken, status again) or ..16. requestUpdate: the box asks for the body of an
 *   update it knows (20..18) and checks it the same way.
 * - fffd: the app's echo of each notification; kept as the value read back.
 * - test_firmware boxes answer an empty handshake also with TEST_HEADER and 200 random bytes on
 *   fffb, and compare the 200 bytes written back on fff9.
 * Test side: find(address), reportUsage(...), requestFlash(), requestUpdate(...) and the getters below.
 */
public class SimulatedBox {
    private static final String TAG = "SimulatedBox";
    static final String SERVICE = uuid(0xfff0);
    static final String FIRMWARE = uuid(0xfff8);
    static final String TOKEN = uuid(0xfff9);
    static final String TIME = uuid(0xfffa);
    static final String POST = uuid(0xfffb);
    static final String LOG = uuid(0xfffc);
    /** The app's Constant.kReceiverHeaderArray and kReceiverHeaderTestFirmwareArray. */
    static final byte[] USAGE_HEADER = {(byte) 0xA5, 0x5A, 0x5A, (byte) 0xA5};
    static final byte[] TEST_HEADER = {0x5A, (byte) 0xA5, (byte) 0xA5, 0x5A};
    private static final byte[] HANDSHAKE = {(byte) 0xFF, 0x5A, (byte) 0xA5, (byte) 0xFF};
    private static final byte[] TOKEN_HEADER = {(byte) 0xA5, 0x5A, (byte) 0xA5, 0x5A};
    private static final byte[] UPDATE_REQUEST = {0x5A, 0x5A, (byte) 0xA5, (byte) 0xA5, 0x00};
    private static List<SimulatedBox> boxes;

    // seed
    String name;
    String address;
    String sku;
    int device_id;
    int firmware;
    boolean test_firmware;
    int rssi = -60;

    private final transient List<BleLink> links = new ArrayList<>();
    private final transient Map<String, byte[]> values = new HashMap<>();
    private transient long[] tokens;
    private transient int[] types;
    private final transient Set<Long> used = new HashSet<>();
    private final transient ByteArrayOutputStream tableIn = new ByteArrayOutputStream();
    private transient int tableLength = -1;
    private transient Integer tableSum;
    private transient long clock;
    private transient long clockSetAt;
    private transient boolean timeSet;
    private transient int daysStep;
    private transient int remainDays;
    private transient int usedDays;
    private transient int firmwareMode;
    private transient int firmwareLength = -1;
    private transient int firmwareSum;
    private transient int firmwareVersion;
    private final transient ByteArrayOutputStream firmwareIn = new ByteArrayOutputStream();
    private transient byte[] loopback;
    private transient Boolean loopbackPassed;
    private final transient List<byte[]> records = new ArrayList<>();
    private transient volatile boolean away;

    private static String uuid(int id) {
        return String.format("0000%04x-0000-1000-8000-00805f9b34fb", id);
    }

    static synchronized List<SimulatedBox> boxes() {
        if (boxes == null) {
            try (Reader reader = new InputStreamReader(new FileInputStream(System.getProperty("stubs.seed", "stubs/seed.json")), "UTF-8")) {
                boxes = new Gson().fromJson(reader, Seed.class).boxes;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return boxes;
    }

    public static SimulatedBox find(String address) {
        for (SimulatedBox box : boxes()) {
            if (box.address.equalsIgnoreCase(address)) {
                return box;
            }
        }
        return null;
    }

    synchronized void attach(BleLink link) {
        links.add(link);
    }

    synchronized void detach(BleLink link) {
        links.remove(link);
    }

    synchronized byte[] read(String uuid) {
        return values.get(uuid);
    }

    synchronized void write(String uuid, byte[] p) {
        values.put(uuid, p);
        if (uuid.equals(TIME)) {
            onTime(p);
        } else if (uuid.equals(TOKEN)) {
            onTable(p);
        } else if (uuid.equals(FIRMWARE)) {
            onFirmware(p);
        }
    }

    private void send(String uuid, byte[] value) {
        values.put(uuid, value);
        for (BleLink link : links) {
            link.notifyFromBox(uuid, value);
        }
    }

    private static byte[] frame(int first, int fourth) {
        byte[] f = new byte[20];
        f[0] = (byte) first;
        f[1] = 0x5A;
        f[2] = (byte) 0xA5;
        f[3] = (byte) fourth;
        return f;
    }

    private void sendStatus() {
        byte[] f = frame(0x20, 0x20);
        f[4] = (byte) (("TR-140".equalsIgnoreCase(sku) ? 0x80 : 0x40) + (firmware & 0x3F));
        f[5] = (byte) (tokens != null ? 1 : 0);
        ByteBuffer.wrap(f).order(ByteOrder.LITTLE_ENDIAN).putInt(6, device_id);
        f[10] = (byte) (timeSet ? 0x00 : 0x11);
        send(LOG, f);
        if (timeSet) {
            sendRecords();
        }
    }

    private void onTime(byte[] p) {
        if (p.length == 0 || Arrays.equals(p, HANDSHAKE)) {
            sendStatus();
            if (p.length == 0 && test_firmware) {
                startLoopback();
            }
        } else if (p.length == 8) {
            clock = ByteBuffer.wrap(p).getLong();
            clockSetAt = System.currentTimeMillis() / 1000;
            timeSet = true;
            daysStep = 0;
        } else if (p.length == 2) {
            int days = ByteBuffer.wrap(p).getShort() & 0xFFFF;
            if (daysStep++ == 0) {
                remainDays = days;
            } else {
                usedDays = days;
                sendStatus();
            }
        }
    }

    private void onTable(byte[] p) {
        if (loopback != null) {
            tableIn.write(p, 0, p.length);
            if (tableIn.size() >= loopback.length) {
                loopbackPassed = Arrays.equals(tableIn.toByteArray(), loopback);
                Log.i(TAG, name + " loop-back " + (loopbackPassed ? "passed" : "failed"));
                loopback = null;
                tableIn.reset();
            }
            return;
        }
        if (tableLength < 0) {
            ByteBuffer header = ByteBuffer.wrap(p);
            tableLength = header.getInt();
            tableSum = p.length >= 8 ? header.getInt() : null;
            tableIn.reset();
            return;
        }
        tableIn.write(p, 0, p.length);
        if (tableIn.size() < tableLength) {
            return;
        }
        byte[] t = tableIn.toByteArray();
        int sum = 0;
        for (byte b : t) {
            sum += b & 0xFF;
        }
        ByteBuffer table = ByteBuffer.wrap(t);
        int count = (tableLength - 4) / 8;
        boolean valid = t.length == tableLength && (tableLength == 4 || tableLength == 4004) && table.getInt(0) == device_id
                && (tableLength == 4 || tableSum == null || tableSum == sum);
        tableLength = -1;
        if (valid) {
            tokens = new long[count];
            types = new int[count];
            for (int i = 0; i < count; i++) {
                types[i] = table.getShort(4 + 2 * i) & 0xFFFF;
                tokens[i] = uint48(t, 4 + 2 * count + 6 * i);
            }
        } else {
            Log.w(TAG, name + " refused token table: length " + t.length + ", sum " + sum + " vs " + tableSum);
        }
        sendStatus();
    }

    private static long uint48(byte[] b, int offset) {
        long value = 0;
        for (int i = 0; i < 6; i++) {
            value = value << 8 | (b[offset + i] & 0xFF);
        }
        return value;
    }

    private void answerToken(int first, long token) {
        int result = 0xFF;
        for (int i = 0; tokens != null && i < tokens.length; i++) {
            if (token != 0 && tokens[i] == token) {
                result = types[i] == 0 || !used.add(token) ? 0 : types[i];
                remainDays += result;
                break;
            }
        }
        byte[] f = frame(first, first);
        System.arraycopy(ByteBuffer.allocate(8).putLong(token).array(), 2, f, 4, 6);
        f[11] = (byte) result;
        send(LOG, f);
    }

    private void onFirmware(byte[] p) {
        if (firmwareLength >= 0) {
            firmwareIn.write(p, 0, p.length);
            if (firmwareIn.size() >= firmwareLength) {
                finishFirmware();
            }
        } else if (p.length == 10 && Arrays.equals(Arrays.copyOf(p, 4), TOKEN_HEADER)) {
            answerToken(0x25, uint48(p, 4));
        } else if (p.length == 0 || Arrays.equals(p, UPDATE_REQUEST)) {
            requestFlash();
        } else if (p.length == 6 && firmwareMode == 0) {
            answerToken(0x24, uint48(p, 0));
        } else {
            if (firmwareMode == 0) {
                firmwareMode = 0x20;
                firmwareIn.reset();
            }
            firmwareIn.write(p, 0, p.length);
            if (firmwareIn.size() >= 12) {
                ByteBuffer header = ByteBuffer.wrap(firmwareIn.toByteArray());
                firmwareLength = header.getInt();
                firmwareSum = header.getInt();
                firmwareVersion = header.getInt();
                firmwareIn.reset();
                send(LOG, frame(firmwareMode, 0x18));
            }
        }
    }

    private void finishFirmware() {
        byte[] body = firmwareIn.toByteArray();
        int sum = 0;
        for (byte b : body) {
            sum += b;
        }
        boolean valid = body.length == firmwareLength && sum == firmwareSum;
        int mode = firmwareMode;
        firmwareMode = 0;
        firmwareLength = -1;
        firmwareIn.reset();
        Log.i(TAG, name + " firmware " + (valid ? "taken, version " + firmwareVersion : "refused: length " + body.length + ", sum " + sum));
        if (valid) {
            firmware = firmwareVersion;
        }
        send(LOG, frame(mode, valid ? 0x17 : 0x16));
        if (valid) {
            sendStatus();
        }
    }

    private void startLoopback() {
        loopback = new byte[200];
        new Random().nextBytes(loopback);
        loopbackPassed = null;
        tableIn.reset();
        send(POST, TEST_HEADER);
        for (int i = 0; i < loopback.length; i += 20) {
            send(POST, Arrays.copyOfRange(loopback, i, i + 20));
        }
    }

    private void sendRecords() {
        if (!timeSet || links.isEmpty()) {
            return;
        }
        for (byte[] record : records) {
            send(POST, Arrays.copyOfRange(record, 0, 20));
            send(POST, Arrays.copyOfRange(record, 20, 40));
        }
        records.clear();
    }

    /** The box asks the app to flash it: 19 5A A5 19. */
    public synchronized void requestFlash() {
        firmwareMode = 0x19;
        firmwareLength = -1;
        firmwareIn.reset();
        send(LOG, frame(0x19, 0x19));
    }

    /**
     * The box asks for the body of an update it was told of (an image of that length and signed
     * byte sum, of that version): 20 5A A5 18, as after an update header.
     */
    public synchronized void requestUpdate(byte[] image, int version) {
        int sum = 0;
        for (byte b : image) {
            sum += b;
        }
        firmwareMode = 0x20;
        firmwareLength = image.length;
        firmwareSum = sum;
        firmwareVersion = version;
        firmwareIn.reset();
        send(LOG, frame(0x20, 0x18));
    }

    /**
     * Records a use of a port (0, 2-8) between two UTC epoch seconds, stamped with the box's clock,
     * and sends it on fffb (two 20-byte packets) once connected with its time set. Ports 6-8 carry
     * their reading (PV voltage, previous full capacity, temperature) in batLevelStop's place and
     * port 7 its present full capacity in batLevelStart's; cycleCount is read for port 5.
     */
    public synchronized void reportUsage(int port, long startUtc, long stopUtc, int batLevelStart, int batLevelStop, int cycleCount) {
        ByteBuffer record = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
        record.put(USAGE_HEADER).putInt(device_id).putLong(clock + startUtc - clockSetAt).putLong(clock + stopUtc - clockSetAt)
                .putShort((short) (0xF0 + port)).putShort((short) batLevelStop).putShort((short) batLevelStart).putShort((short) cycleCount);
        records.add(record.array());
        sendRecords();
    }

    public synchronized boolean hasTokenTable() {
        return tokens != null;
    }

    public synchronized boolean isTimeSet() {
        return timeSet;
    }

    public synchronized int getFirmware() {
        return firmware;
    }

    public synchronized int getRemainDays() {
        return remainDays;
    }

    public synchronized int getUsedDays() {
        return usedDays;
    }

    /** null until a loop-back has been written back, then whether it matched. */
    public synchronized Boolean getLoopbackPassed() {
        return loopbackPassed;
    }

    /** Test side: out of range the box's links drop (the app is told it disconnected), scans miss it and connects fail. */
    public void setInRange(boolean inRange) {
        List<BleLink> dropped;
        synchronized (this) {
            away = !inRange;
            dropped = inRange ? new ArrayList<BleLink>() : new ArrayList<>(links);
        }
        for (BleLink link : dropped) {
            link.lost();
        }
    }

    boolean isInRange() {
        return !away;
    }

    private static class Seed {
        List<SimulatedBox> boxes;
    }
}
