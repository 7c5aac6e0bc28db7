/*
 * Locks the app once it has spent three days (259200 seconds) disconnected, keeping the elapsed
 * seconds in the stored DisconnectCounter so the count survives restarts. execute reads that
 * stored count and either resumes counting from it or locks at once. startCounter then adds 30
 * every 30 seconds on a one-thread scheduler, writes the value back through the main looper, and
 * locks and stops itself at the limit. enableUserInteract cancels the schedule, clears the stored
 * count and unlocks, and the state field keeps a second startCounter call from starting another
 * timer.
 */
package co.belretor.m2m.disable_ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import co.belretor.m2m.Log.LogPost;
import co.belretor.m2m.activity.LockManager;
import co.belretor.m2m.database.RealmDatabase;
import co.belretor.m2m.utils.Utils;

import io.realm.RealmResults;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DisableUserInteraction {
    private static final String TAG = "DisableUserInteraction";
    private static DisableUserInteraction instance;
    private static Context mContext;

    private static final int STATE_STOP = 0;
    private static final int STATE_RUNNING = 1;

    private ScheduledFuture disableUseAppSchedule;
    private ScheduledExecutorService service;

    private volatile int counter;
    private volatile int state;

    /**
     * Only the first call's context is kept; later calls return the same object with that context.
     */
    public static DisableUserInteraction createInstance(Context context) {
        if (instance == null) {
            instance = new DisableUserInteraction();
            mContext = context;
        }
        return instance;
    }

    public void execute() {
        if (Utils.hasSetup(mContext.getApplicationContext())) {
            try {
                RealmResults<DisconnectCounter> r = (RealmResults<DisconnectCounter>) (RealmResults) RealmDatabase.createInstance(mContext).getDisconnectCounter();
                DisconnectCounter c;
                // With no stored row a fresh counter of 0 is used, so counting starts from zero; a
                // negative stored value matches neither branch below and nothing starts.
                if (r.size() == 0) {
                    c = new DisconnectCounter();
                } else {
                    c = r.get(0);
                }
                // Lock after three days (in seconds) of disconnection
                if (c.realmGet$counter() >= 0 && c.realmGet$counter() < 86400 * 3) {
                    startCounter(c.realmGet$counter());
                } else if (c.realmGet$counter() >= 86400 * 3) {
                    disableUserInteract();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.i(TAG, "execute: did not setup");
        }


    }

    public void disableUserInteract() {
        new LockManager(mContext).lock();
    }

    /**
     * If startCounter never ran, the schedule and service are null and the resulting exception is
     * printed, but the counter is still cleared and the app unlocked.
     */
    public void enableUserInteract() {

        LogPost.saveData(mContext, "enableUserInteract");
        Log.i(TAG, "enableUserInteract: ");
        try {
            disableUseAppSchedule.cancel(true);
            service.shutdownNow();
        } catch (Exception e) {
            e.printStackTrace();
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    RealmDatabase.getInstance().clearDisconnectCounter();
                } catch (Exception e) {

                }
            }
        });
        new LockManager(mContext).unlock();
        state = 0;
    }

    public void startCounter(int starCounter) {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : stackTraceElements) {
            Log.i(TAG, "startCounter: " + element.getMethodName() + ", " + element.getClassName() + ", "
                    + element.getFileName() + ", " + element.getLineNumber());
            LogPost.saveData(mContext, "startCounter: " + element.getMethodName() + ", " + element.getClassName() + ", "
                    + element.getFileName() + ", " + element.getLineNumber());
        }
        LogPost.saveData(mContext, "Start counter " + starCounter);
        // Guards against a second timer; state returns to STATE_STOP only at the limit or in
        // enableUserInteract.
        if (state == STATE_RUNNING) {
            Log.i(TAG, "already start disconnect timer");
            LogPost.saveData(null, "already start disconnect timer");
            return;
        }
        state = STATE_RUNNING;
        counter = starCounter;
        service = Executors.newScheduledThreadPool(1);

        // The first tick comes 30 seconds after start, so from 0 the lock comes after 8640 ticks,
        // or 72 hours; resuming at 259140 locks on the second tick at 259200.
        disableUseAppSchedule = service.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                counter = counter + 30;

                // The persisted value is whatever counter holds when the main thread runs this
                // task, which may already include later ticks; write failures are ignored.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            RealmResults<DisconnectCounter> r = (RealmResults<DisconnectCounter>) (RealmResults) RealmDatabase.getInstance().getDisconnectCounter();
                            DisconnectCounter c;
                            if (r.size() == 0) {
                                c = new DisconnectCounter();
                            } else {
                                c = r.get(0);
                            }
                            RealmDatabase.getInstance().setDisconnectCounter(c, counter);
                            Log.i(TAG, "run: " + c.realmGet$counter());
                        } catch (Exception e) {

                        }

                    }
                });

                // Comparing with >= also catches a start value that is not a multiple of 30 and
                // steps past the limit.
                if (counter >= 86400 * 3) {
                    disableUserInteract();
                    disableUseAppSchedule.cancel(true);
                    service.shutdownNow();
                    state = STATE_STOP;
                }
            }
        }, 30, 30, TimeUnit.SECONDS);


    }
}
