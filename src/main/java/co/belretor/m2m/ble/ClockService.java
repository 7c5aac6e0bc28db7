/*
 * Keeps a local copy of the time returned by a web time server and advances it by one every 1000
 * ms. startGetTimeTask repeats a GetTimeTask every 10 s; each task fetches the time synchronously,
 * and once a value is held the fetch timer is cancelled and a second timer starts incrementing it.
 * current_time is shared by the timer threads, the AsyncTask and the HTTP callback, and
 * INVALID_TIME (-1) means no time is held yet. One instance is shared through shareInstance.
 */
package co.belretor.m2m.ble;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import co.belretor.m2m.phong.utils.DateTimeUtils;
import co.belretor.m2m.utils.Constant;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ClockService {
    private static final String TAG = "ClockService";
    private static ClockService instance = null;
    /**
     * clockTimer increments the held time; timerGetTime repeats fetches until one succeeds.
     */
    private Timer clockTimer, timerGetTime;

    private volatile long current_time = INVALID_TIME;

    private Context context;

    private static final int INVALID_TIME = -1;
    private static final int TIME_DELAY = 1000;
    private static final int GET_TIME_INTERVAL = 10000;

    public ClockService(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so concurrent first calls create a single instance; only the context from the
     * first call is kept and later ones are ignored.
     */
    public static synchronized ClockService shareInstance(Context ctx) {
        if (instance == null) {
            instance = new ClockService(ctx);
        }
        return instance;
    }

    public void startGetTimeTask() {
        // With the local clock disabled nothing is fetched, so isTimeValid stays false and
        // getCurrent_time returns -1.
        if (!Constant.ENABLE_LOCAL_CLOCK) {
            return;
        }

        // Once a time is held, later calls do nothing, so a running clock timer is never restarted
        // by this method.
        if (isTimeValid()) {
            Log.i(TAG, "startGetTimeTask: clock run good, no need to update");
            return;
        }

        // Cancels any earlier fetch timer so repeated calls do not leave several fetch loops
        // running.
        if (timerGetTime != null) {
            timerGetTime.cancel();
        }
        timerGetTime = new Timer();

        // First run is immediate, then one every 10 s; each tick starts a new AsyncTask from the
        // Timer thread.
        timerGetTime.schedule(new TimerTask() {
            @Override
            public void run() {
                new GetTimeTask().execute();
            }
        }, 0, GET_TIME_INTERVAL);
    }

    public long getCurrent_time() {
        return current_time;
    }

    public boolean isTimeValid() {
        return current_time != INVALID_TIME;
    }

    private void getTimeData() {
        Log.i(TAG, "getTimeData: ");
        // SyncHttpClient blocks until the handler has run, so current_time is already updated when
        // getTimeData returns, which GetTimeTask relies on when it checks the value right after
        // the call.
        SyncHttpClient client = new SyncHttpClient();
        client.get(context, "https://timeserver.example/index.php/apis/backend/time/", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    String time = response.getString("current_time");
                    // The field holds the number as a string; for example "12345" becomes 12345.
                    current_time = Long.parseLong(time);
                } catch (JSONException e) {
                    e.printStackTrace();
                    current_time = INVALID_TIME;
                }
                Log.i(TAG, "onSuccess: ");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                super.onFailure(statusCode, headers, e, response);
                current_time = INVALID_TIME;
                Log.i(TAG, "onFailure: ");
            }
        });
        Log.i(TAG, "getTimeData: done");
    }

    class GetTimeTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... urls) {
            // Skips the request if an earlier task has already obtained a time.
            if (current_time == INVALID_TIME) {
                getTimeData();
            }

            if (current_time != INVALID_TIME) {
                // Stops further fetches; returning true makes onPostExecute, on the main thread,
                // start the ticking clock.
                timerGetTime.cancel();
            }
            return current_time != INVALID_TIME;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                Log.i(TAG, "onPostExecute: startSendHeader clock");
                // Replaces any earlier ticker so only one timer increments the value.
                if (clockTimer != null) {
                    clockTimer.cancel();
                }
                clockTimer = new Timer();

                // First tick after 1000 ms, then every 1000 ms at a fixed rate, so a fetched 100
                // reads about 105 five seconds later.
                clockTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        current_time++;
                        Log.d(TAG, "current time = " + current_time + ", " + DateTimeUtils.epochToString(current_time, "dd/MM/yyyy HH:mm:ss"));
                    }
                }, TIME_DELAY, TIME_DELAY);
            }
        }
    }

}
