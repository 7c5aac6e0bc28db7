/*
 * Base for Bluetooth request tasks that send a request through impl(), can resend it on a timer,
 * and report the outcome to a listener. start() marks the task Running, starts the retry timer
 * when enableSchedule is set, then makes the first attempt. Each timer tick calls impl() again
 * until numTry reaches NUM_MAX_TRY, and the next tick then reports failure. responseSuccess() and
 * responseFailed() are called from outside when a reply arrives. Every ending goes through
 * terminate(), which clears the listener, the retry count and the timer.
 */
package co.belretor.m2m.ble.task;

import android.content.Context;
import android.util.Log;

import co.belretor.m2m.ble.ConnectionIO;

import java.util.Timer;
import java.util.TimerTask;

public abstract class BluetoothTask implements BluetoothTaskInterface {
    private static final String TAG = "BluetoothTask";
    protected Context           context;
    protected String            taskName;
    /**
     * terminate() resets this to None, so Completed lasts only until the terminate() call that
     * follows a response; after that the task can be started again.
     */
    protected RunningState      runningState            = RunningState.None;
    protected BluetoothTaskListener bluetoothTaskListener;
    protected ConnectionIO          connectionIO;
    /**
     * Used both as the delay before the first retry and as the period between retries.
     */
    protected int           TIMEOUT_MILLISECOND     = 10000;    /** in ms */
    /**
     * With the defaults, attempts run at 0, 10, 20 and 30 seconds; the tick at 40 seconds finds
     * numTry equal to 3 and reports failure.
     */
    protected int           NUM_MAX_TRY             = 3;
    protected int           numTry                  = 0;
    protected Timer         timer;
    /**
     * Subclasses clear this in their constructor so that start() calls impl() once and waits for a
     * response with no timeout.
     */
    protected boolean       enableSchedule = true;

    public BluetoothTask(String taskName, Context context, ConnectionIO connectionIO, BluetoothTaskListener bluetoothTaskListener) {
        this.taskName = taskName;
        this.context = context;
        this.connectionIO = connectionIO;
        this.bluetoothTaskListener = bluetoothTaskListener;
    }

    @Override
    public boolean start() {
        // Prevents a second timer and a duplicate first attempt while one is in flight.
        if (runningState == RunningState.Running) {
            Log.i(TAG, taskName + " Already running");
            return false;
        }
        runningState = RunningState.Running;
        if (enableSchedule) {
            startSchedule();
        }
        impl();
        return true;
    }

    @Override
    public void startSchedule() {
        // Each Timer has its own background thread, so retries and the failure callback run off
        // the thread that called start().
        timer = new Timer();
        timer.schedule(new TimerTask() {
                           @Override
                           public void run() {
                               if (numTry == NUM_MAX_TRY) {
                                   // The listener is saved first because terminate() sets the
                                   // field to null.
                                   BluetoothTaskListener listener = bluetoothTaskListener;
                                   terminate();

                                   if (listener != null)
                                       listener.onTaskFailed();
                                   return;
                               }
                               numTry++;
                               impl();
                           }
                       }, TIMEOUT_MILLISECOND, TIMEOUT_MILLISECOND
        );
    }

    @Override
    public void terminate() {
        runningState = RunningState.None;
        bluetoothTaskListener = null;
        numTry = 0;
        // The timer is null when scheduling was never enabled.
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    @Override
    public void responseSuccess() {
        if (runningState == RunningState.Completed) {
            Log.i(TAG, taskName + " responseSuccess Already completed");
            return;
        }

        Log.i(TAG, taskName + " responseSuccess");
        // Completed is set before the callback, so a response triggered from inside the callback
        // returns early.
        runningState = RunningState.Completed;
        if (bluetoothTaskListener != null)
            bluetoothTaskListener.onTaskSucceed();
        terminate();
    }

    @Override
    public void responseFailed() {
        if (runningState == RunningState.Completed) {
            Log.i(TAG, taskName + " responseFailed Already completed");
            return;
        }

        runningState = RunningState.Completed;
        if (bluetoothTaskListener != null)
            bluetoothTaskListener.onTaskFailed();
        terminate();
    }

    protected enum RunningState {
        Running,
        None,
        Completed
    }

    public interface BluetoothTaskListener {
        void onTaskSucceed();
        void onTaskFailed();
    }
}
