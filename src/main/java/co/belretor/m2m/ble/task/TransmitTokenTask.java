/*
 * A looper thread that sends single tokens to the device one at a time and records each outcome in
 * Realm. After start(), run creates handler, and callers post Messages whose data carries
 * COMMAND_NAME. TRANSMIT_ONE_TOKEN stores a token as not sent and queues it,
 * TRANSMIT_NOT_SEND_TOKEN queues every stored not-sent token, and TRANSMIT_HANDLE_RESPONSE passes
 * in a device reply. Only the queue head is in flight, held in sendingToken. A reply removes that
 * head, starts the next token and stores a status from byte 11 of the reply, then posts a sticky
 * EventBus string.
 */
package co.belretor.m2m.ble.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import co.belretor.m2m.ble.ConnectionIO;
import co.belretor.m2m.ble.SolarBoxDevice;
import co.belretor.m2m.phong.utils.DateTimeUtils;
import co.belretor.m2m.phong.utils.StringUtils;
import co.belretor.m2m.token.TokenDb;

import com.bluetooth.le.utils.ByteUtils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class TransmitTokenTask extends Thread implements Handler.Callback {

    private static final String TAG = "TransmitTokenTask";

    public static final String COMMAND_NAME = "COMMAND_NAME";
    public static final String TRANSMIT_ONE_TOKEN = "TRANSMIT_ONE_TOKEN";
    public static final String TRANSMIT_HANDLE_RESPONSE = "TRANSMIT_HANDLE_RESPONSE";
    public static final String TRANSMIT_NOT_SEND_TOKEN = "TRANSMIT_NOT_SEND_TOKEN";

    public static final String TOKEN_TAG = "TOKEN_TAG";
    public static final String TYPE_TAG = "TYPE_TAG";
    public static final String RESPONSE_TAG = "RESPONSE_TAG";

    private ConnectionIO connectionIO;
    private Queue<TokenDb> queue;
    /**
     * Null until run has executed on the new thread, so messages can only be posted after that.
     */
    public Handler handler;
    private int numTry;
    private static final int MAX_NUM_TRY = 3;
    private TokenDb sendingToken;
    private Timer timer;

    private static final int TIMEOUT_INVERVAL_MILLSECS = 10 * 1000;

    /**
     * Result codes found at byte 11 of a device reply.
     */
    private static final int TOKEN_1_DAY = 1;
    private static final int TOKEN_7_DAYS = 7;
    private static final int TOKEN_30_DAYS = 30;
    private static final int TOKEN_ALREADY_USED = 0;
    private static final int TOKEN_NOT_EXIST = 255;
    private static final int TOKEN_UNKNOWN = 2;

    /**
     * Status values stored in TokenDb.status.
     */
    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_ALREADY_USED = 2;
    private static final int STATUS_NOT_SEND = 1;
    private static final int STATUS_NOT_EXIST = 3;

    // handle response overall state
    private static final int INCORRECT_STATE = 3;

    public TransmitTokenTask(ConnectionIO connectionIO) {
        queue = new LinkedList<>();
        this.connectionIO = connectionIO;
    }

    public void setConnectionIO(ConnectionIO connectionIO) {
        this.connectionIO = connectionIO;
    }

    public Queue<TokenDb> getQueue() {
        return queue;
    }

    /**
     * Looper.myLooper() is the calling thread's looper, so this thread's loop ends only when
     * terminate runs on it, for example from handleMessage.
     */
    public void terminate() {
        sendingToken = null;
        queue.clear();
        if (timer != null) {
            timer.cancel();
        }

        if (Looper.myLooper() != null)
            Looper.myLooper().quit();
    }


    @Override
    public void run() {
        super.run();

        setName(TAG);
        // prepare must precede creating the Handler; loop then blocks this thread, dispatching
        // messages until the looper quits.
        Looper.prepare();

        handler = new Handler(Looper.myLooper(), this);

        Looper.loop();
    }

    @Override
    public boolean handleMessage(Message message) {
        // Every message must carry COMMAND_NAME, because a null command throws here; unknown
        // commands are ignored.
        String command = message.getData().getString(COMMAND_NAME);
        if (command.equalsIgnoreCase(TRANSMIT_ONE_TOKEN)) {
            String token = message.getData().getString(TOKEN_TAG);
            int type = message.getData().getInt(TYPE_TAG);
            transmit(token, type);
        } else if (command.equalsIgnoreCase(TRANSMIT_HANDLE_RESPONSE)) {
            byte[] data = message.getData().getByteArray(RESPONSE_TAG);
            didReceiveResponse(data);
        } else if (command.equalsIgnoreCase(TRANSMIT_NOT_SEND_TOKEN)) {
            transmitListNotSend();
        }
        return false;
    }

    private void transmit(String token, int type) {
        TokenDb tokenDb = saveIntoDatabase(token, type, DateTimeUtils.currentTimeToEpoch(), STATUS_NOT_SEND);

        queue.add(tokenDb);
        // A size of 1 means the queue was empty, so nothing is in flight; otherwise the token
        // waits for replies to earlier ones.
        if (queue.size() == 1) {
            transmitImpl(retrieveHeadOfQueue());
        } else {
            Log.d(TAG, "Not transmit, queue size: " + queue.size());
        }
    }

    private void transmitListNotSend() {
        RealmResults<TokenDb> tokens = retrieveListNotSend();
        for(TokenDb token : tokens){
            Log.i(TAG, "transmitListNotSend: " + token.token);
        }
        if (tokens != null && tokens.size() != 0) {
            queue.addAll(tokens);
            // Equal sizes mean the queue was empty before adding, so the head must be started
            // here.
            if (queue.size() == tokens.size()){
                transmitImpl(retrieveHeadOfQueue());
            }
        } else {
            Log.i(TAG, "transmitListNotSend: " + "No `not send` token");
        }
    }

    private int didReceiveResponse(byte[] data) {
        // With no token in flight, a reply is ignored and INCORRECT_STATE returned.
        int result = INCORRECT_STATE;
        if (sendingToken != null) {
            // the token this response belongs to, before the next one is sent
            TokenDb respondedToken = sendingToken;
            terminateTimeoutTimer();
            removeHeadOfQueue();
            // The next token is sent before this reply's result is stored, so the device works on
            // it meanwhile.
            if (queue.size() > 0) {
                transmitImpl(retrieveHeadOfQueue());
            }

            // The reply must be at least 12 bytes. Codes 1, 7 and 30 mean success, 0 already used
            // and 255 not existing; any other code stores nothing, so the token stays
            // STATUS_NOT_SEND and can be resent later.
            int tokenType = data[11] & 0xff;
            switch (tokenType) {
                case TOKEN_1_DAY:
                case TOKEN_7_DAYS:
                case TOKEN_30_DAYS:
                    updateTokenStatusInsideDatabase(respondedToken, STATUS_SUCCESS);
                    handleSuccess();
                    result = TOKEN_30_DAYS;
                    break;
                case TOKEN_ALREADY_USED:
                    updateTokenStatusInsideDatabase(respondedToken, STATUS_ALREADY_USED);
                    handleTokenAlreadyUse();
                    result = TOKEN_ALREADY_USED;
                    break;
                case TOKEN_NOT_EXIST:
                    updateTokenStatusInsideDatabase(respondedToken, STATUS_NOT_EXIST);
                    handleTokenNotExist();
                    result = TOKEN_NOT_EXIST;
                    break;
                default:
                    result = TOKEN_UNKNOWN;
                    break;
            }
        }
        return result;
    }

    private void handleSuccess() {
        Log.i(TAG, "handleSuccess: ");
        EventBus.getDefault().postSticky("Transmit succeed");
    }

    private void handleTokenNotExist() {
        Log.i(TAG, "handleTokenNotExist: ");
        EventBus.getDefault().postSticky("Incorrect token");
    }

    private void handleTokenAlreadyUse() {
        Log.i(TAG, "handleTokenAlreadyUse: ");
        EventBus.getDefault().postSticky("Token is already used");
    }


    /**
     * Changes the status on the given object and upserts it in its own transaction, closing the
     * Realm afterwards.
     */
    private void updateTokenStatusInsideDatabase(TokenDb tokenDb, int status) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        tokenDb.status = status;
        realm.insertOrUpdate(tokenDb);
        realm.commitTransaction();
        realm.close();
    }

    /**
     * The frame is the 4-byte header A5 5A A5 5A plus the low 6 bytes of the token, 10 bytes in
     * all. With no connection nothing is written, sendingToken is left unchanged and the queue is
     * emptied; its tokens stay stored as STATUS_NOT_SEND, to be resent through TRANSMIT_NOT_SEND_TOKEN.
     */
    private void transmitImpl(TokenDb tokenDb) {
        Log.i(TAG, "transmitImpl: " + tokenDb.token);
        if (connectionIO == null) {
            Log.e(TAG, "transmitImpl: connectManager: " + connectionIO );
            queue.clear();
        } else {
            // Set before writing so the next reply is matched to this token.
            sendingToken = tokenDb;
            long num = StringUtils.convertToLong(tokenDb.token);
            byte[] header = new byte[]{(byte) 0xA5, 0x5A, (byte) 0xA5, 0x5A};
            byte[] tmp = ByteUtils.longToByteArray(num, ByteOrder.BIG_ENDIAN);
            byte[] bytes = new byte[]{tmp[2], tmp[3], tmp[4], tmp[5], tmp[6], tmp[7]};

            byte[] b = ByteUtils.concatenate(header, bytes);
            // The write only starts the exchange; the queue advances when a reply arrives as
            // TRANSMIT_HANDLE_RESPONSE.
            connectionIO.write(SolarBoxDevice.FIRMWARE_CHARACTERISTICS, b);
        }
    }

    private void terminateTimeoutTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    private void runTimeoutTimer() {
        Log.i(TAG, "runTimeoutTimer: ");
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                numTry++;
                if (numTry == MAX_NUM_TRY) {
                    Log.i(TAG, "run: Stop retry to send token");
                    numTry = 0;
                    removeHeadOfQueue();
                    if (queue.size() > 0) {
                        transmitImpl(queue.element());
                    }
                } else {
                    transmitImpl(sendingToken);
                }

            }
        }, TIMEOUT_INVERVAL_MILLSECS);
    }

    /**
     * Builds a fresh TokenDb stamped with the given epoch and upserts it; insertOrUpdate leaves
     * the returned object unmanaged, which is why later status changes are saved with another
     * insertOrUpdate.
     */
    private TokenDb saveIntoDatabase(String token, int type, long epoch, int status) {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        TokenDb tokenDb = new TokenDb();
        tokenDb.token = token;
        tokenDb.type = type;
        tokenDb.epoch = epoch;
        tokenDb.status = status;
        realm.insertOrUpdate(tokenDb);
        realm.commitTransaction();
        realm.close();
        return tokenDb;
    }

    private RealmResults<TokenDb> retrieveListNotSend() {
        Realm realm = Realm.getDefaultInstance();

        // Finds every token stored with STATUS_NOT_SEND, both new ones and those whose replies
        // gave an unknown code.
        RealmResults<TokenDb> result = realm.where(TokenDb.class).equalTo("status", STATUS_NOT_SEND).findAll();

        return result;
    }

    private RealmResults<TokenDb> retrieveAll() {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<TokenDb> result = realm.where(TokenDb.class).findAll();
        return result;
    }

    private TokenDb retrieveHeadOfQueue() {
        // element throws on an empty queue; callers only reach it after adding to the queue or
        // checking its size.
        return queue.element();
    }

    private void removeHeadOfQueue() {
        // The size check makes removal a no-op on an empty queue, which happens after transmitImpl
        // cleared it.
        if (queue.size() > 0) {
            queue.remove();
        }
    }
}
