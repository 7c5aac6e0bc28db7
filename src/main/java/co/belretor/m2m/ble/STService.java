/*
 * Keeps the app's Bluetooth link and lock running as a bound foreground service. onCreate first
 * gets the shared ConnectionManager and, only when that instance is new and setup is done,
 * restarts it. It then starts LockService and disables user interaction if no box is connected.
 * Finally it shows an ongoing notification that opens Main. Clients in the package bind to reach
 * the instance through LocalBinder.
 */
package co.belretor.m2m.ble;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import co.belretor.m2m.R;
import co.belretor.m2m.activity.DummyActivity;
import co.belretor.m2m.activity.mainscreen.Main;
import co.belretor.m2m.disable_ui.DisableUserInteraction;
import co.belretor.m2m.lock.LockService;
import co.belretor.m2m.utils.Utils;

public class STService extends Service {

    private static final String TAG = "STService";

    private final IBinder mBinder = new LocalBinder();
    private NotificationCompat.Builder mForegroundNotification;
    private ConnectionManager connectionManager;

    private static final int FOREGROUND_SERVICE_ID = 20061991;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        // All setup happens in onCreate, so start requests add nothing; if the system kills the
        // service it is not recreated unless new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // restartBle must run before restartLock, which calls isConnected on the connectionManager
        // field assigned here; reversing them would dereference null.
        restartBle();
        restartLock();
        startForeground();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.i(TAG, "onTaskRemoved");
        Intent intent = new Intent(this,DummyActivity.class);
        // Starting an activity from a Service context requires FLAG_ACTIVITY_NEW_TASK, since there
        // is no calling task to join.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void startForeground() {
        Notification notification = buildForegroundNotification(getResources().getString(R.string.app_name), "Touch to buy token", NotificationCompat.PRIORITY_HIGH);
        // The same id is used on every call, so repeated calls replace the one foreground
        // notification rather than adding another.
        startForeground(FOREGROUND_SERVICE_ID, notification);
    }

    private Notification buildForegroundNotification(String title, String content, int priority) {

        Intent intent = new Intent(this, Main.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        // With SINGLE_TOP an existing Main at the top of its task receives the intent instead of a
        // new instance being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the same request code and
        // intent, so each built notification carries a fresh one.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 2048, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // A new builder is stored in mForegroundNotification on each call, replacing the previous
        // one.
        mForegroundNotification = new NotificationCompat.Builder(this);
        mForegroundNotification.setOngoing(true)
                .setContentTitle(title)
                .setContentText(content)
                .setPriority(priority)
                .setSmallIcon(R.drawable.status_ic)
                .setShowWhen(false)
                .setContentIntent(contentIntent);

        return mForegroundNotification.build();
    }

    private void restartBle() {

        // Only when no shared instance exists yet is restart called, and only after setup; an
        // existing instance is just fetched, so recreating the service does not call restart
        // again.
        if (ConnectionManager.getInstance() == null){
            connectionManager = ConnectionManager.shareInstance(getApplicationContext());
            if (Utils.hasSetup(this)) {
                connectionManager.restart();
            }
        }
        else
            connectionManager = ConnectionManager.shareInstance(getApplicationContext());
    }

    private void restartLock() {
        Intent i = new Intent(this, LockService.class);
        startService(i);
        if (!connectionManager.isConnected()) {
            // Runs only when the manager reports no connection at the moment the service is
            // created.
            DisableUserInteraction.createInstance(this).execute();
        }
    }

    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {

        /**
         * Package-private, so only clients in this package can obtain the service through the
         * binder.
         */
        STService getService() {
            // Return this instance of STService so clients can call public methods
            return STService.this;
        }
    }
}
