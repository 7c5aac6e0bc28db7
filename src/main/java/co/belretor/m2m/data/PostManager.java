/*
 * Uploads stored SolarBoxData records to an HTTP endpoint. postDataToServer collects every record
 * whose postStatus is neither 1 nor 2, marks each 1, groups them by start date into OneDateData
 * entries and posts those on a background thread. postSolarBoxData queues single records and sends
 * them one at a time, and continuePost moves to the next after each request. When a request ends,
 * the day's records are set on the main thread to status 2 if the server answered success, and
 * otherwise back to 0 so the next bulk pass sends them again.
 */
package co.belretor.m2m.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import co.belretor.m2m.Log.LogPost;
import co.belretor.m2m.database.RealmDatabase;
import co.belretor.m2m.phong.utils.ConnectivityUtils;
import co.belretor.m2m.phong.utils.DateTimeUtils;

import com.google.gson.Gson;

import io.realm.RealmResults;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONObject;

public class PostManager {
	private static final String TAG = "PostManager";
	/**
	 * Queue for postSolarBoxData; its head is the record being sent. A non-empty queue also makes
	 * postDataToServer return early.
	 */
	private Queue<SolarBoxData> data = new LinkedList<>();
	private Object lock = new Object();
	/**
	 * Used by the background threads for database writes and logging; only postDataToServer sets
	 * it.
	 */
	private Context mContext;

	public synchronized void postDataToServer(final Context context) {
		synchronized (lock) {
			LogPost.saveData(context, "Post all data in database");

			// Returns while postSolarBoxData still has queued records.
			if (data.size() > 0) {
				Log.i(TAG, "posting 1 by one");
				return;
			}

			if (!ConnectivityUtils.isConnected(context)) {
				Log.i(TAG, "post: No internet connection");
				return;
			}

			mContext = context;

			final ArrayList<OneDateData> dates = new ArrayList<>();

			// Local result set; it shadows the queue field of the same name.
			RealmResults<SolarBoxData> data;
			try {
				data = RealmDatabase.createInstance(context).getSolarboxData();
			} catch (Exception e) {
				e.printStackTrace();
				LogPost.saveData("RealmDatabase is null");
				return;
			}
			for (final SolarBoxData solarBoxData : data) {

				// Status 1 means a pass has already taken the record and 2 that the server
				// accepted it. Any other value, such as 0 after a failure, is marked 1 and sent,
				// so a pass started meanwhile skips it.
				if (solarBoxData.postStatus == 1) {
					Log.i(TAG, "status: pending");
					continue;
				}

				if (solarBoxData.postStatus == 2) {
					Log.i(TAG, "status: success");
					continue;
				}

				// Update post status: pending
				RealmDatabase.getInstance().setSolarboxPostStatus(solarBoxData, 1);

				// Groups by start day in first-seen order: records from day A, day B and day A
				// give two entries, A with two PostData and B with one.
				if (dates.size() == 0) {
					dates.add(addNewDateData(solarBoxData, dates));
				} else if (checkDateExist(solarBoxData, dates)) {
					updateOneDateDate(solarBoxData, dates);
				} else { // not exist
					dates.add(addNewDateData(solarBoxData, dates));
				}
			}

			// Nothing unsent, so no thread is started.
			if (dates.size() == 0) {
				Log.i(TAG, "postDataToServer: no data");
				LogPost.saveData(context, "Post data to server: no data");
				return;
			}

			// The request runs off the calling thread, and the lock is released as soon as the
			// thread starts.
			new Thread(new Runnable() {
				@Override
				public void run() {
					post(dates);
				}
			}).start();
		}
	}

	/**
	 * Drops the queue head, the record just sent, and starts a post for the new head, so queued
	 * records go out strictly one after another. It is also called after each bulk day; with an
	 * empty queue, remove throws and the catch ends it.
	 */
	public synchronized void continuePost() {
		Log.i(TAG, "continuePost: ");
		try {
			data.remove();
			if (data.size() > 0) {
				final ArrayList<OneDateData> dates = new ArrayList<>();
				dates.add(addNewDateData(data.element(), dates));
				new Thread(new Runnable() {
					@Override
					public void run() {
						post(dates);
					}
				}).start();
			} else {
				Log.i(TAG, "continuePost: nothing to post");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the record that makes the queue length 1 is marked pending and posted now. Later ones
	 * wait until continuePost reaches them.
	 */
	public synchronized void postSolarBoxData(final SolarBoxData solarBoxData) {
		synchronized (lock) {
			data.add(solarBoxData);
			if (data.size() == 1) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						RealmDatabase.getInstance().setSolarboxPostStatus(solarBoxData, 1);
					}
				});
			} else {
				Log.i(TAG, "postSolarBoxData: wait ...");
				return;
			}
			final ArrayList<OneDateData> dates = new ArrayList<>();
			dates.add(addNewDateData(solarBoxData, dates));

			new Thread(new Runnable() {
				@Override
				public void run() {
					post(dates);
				}
			}).start();
		}
	}

	/**
	 * Days go out in order on one thread, each waiting for the previous response.
	 */
	private void post(ArrayList<OneDateData> dates) {
		for (final OneDateData dateData : dates) {
			postOneDay(dateData);
		}
	}

	/**
	 * Serializes one day with Gson and sends it. A success answer marks the day's records 2. A
	 * non-success answer or any exception, including an unreadable response, marks them 0. Every
	 * outcome then calls continuePost.
	 */
	private void postOneDay(final OneDateData dateData) {
		Gson gson = new Gson();
		String str = gson.toJson(dateData);
		Log.i(TAG, "postDataToServer: " + str);
		try {
			boolean result = sendPost(str);
			if (result) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						RealmDatabase.createInstance(mContext).setSolarboxPostStatus(dateData.data, 2);
					}
				});
				continuePost();
			} else {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						RealmDatabase.createInstance(mContext).setSolarboxPostStatus(dateData.data, 0);
					}
				});
				continuePost();
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "postOneDay: Send post network error");
			LogPost.saveData(mContext, "Send post network error");

			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					RealmDatabase.createInstance(mContext).setSolarboxPostStatus(dateData.data, 0);
				}
			});
			continuePost();
		}
	}

	/**
	 * True when an entry already has the record's start date; dates are compared as yyyy-MM-dd
	 * strings, ignoring case.
	 */
	private boolean checkDateExist(SolarBoxData solarBoxData, ArrayList<OneDateData> dates) {
		for (OneDateData date : dates) {
			Log.i(TAG, "checkDateExist: " + date.date + ", " + DateTimeUtils.epochToString
					(solarBoxData.startTime, "yyyy-MM-dd"));
			if (date.date.equalsIgnoreCase(DateTimeUtils.epochToString(solarBoxData.startTime,
					"yyyy-MM-dd"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Appends the record to the entry for its start date; the caller has already confirmed with
	 * checkDateExist that one exists.
	 */
	private void updateOneDateDate(SolarBoxData solarBoxData, ArrayList<OneDateData> dates) {
		PostData newData = new PostData();
		// Concatenation with an empty string turns each long into its decimal text, for example 85
		// becomes "85".
		newData.time_stop = "" + solarBoxData.stopTime;
		newData.time_start = "" + solarBoxData.startTime;
		newData.port_type = "" + solarBoxData.port;
		newData.batt_stop = "" + solarBoxData.batLevelStop;
		newData.batt_start = "" + solarBoxData.batLevelStart;
		newData.cycle_count = "" + solarBoxData.cycle_count;
		newData.pv_voltage = "" + solarBoxData.pv_voltage;
		newData.temperature = "" + solarBoxData.temperature;
		newData.prev_full_cap = "" + solarBoxData.prev_full_cap;
		newData.cur_full_cap = "" + solarBoxData.cur_full_cap;

		OneDateData dataAdded = new OneDateData();
		for (OneDateData date : dates) {
			if (date.date.equalsIgnoreCase(DateTimeUtils.epochToString(solarBoxData.startTime,
					"yyyy-MM-dd"))) {
				dataAdded = date;
				break;
			}
		}
		dataAdded.data.add(newData);
	}

	/**
	 * Builds a new day entry from the record's device id and start date that holds only this
	 * record. Adding it to the list is the caller's job.
	 */
	private OneDateData addNewDateData(SolarBoxData solarBoxData, ArrayList<OneDateData> dates) {
		OneDateData dateData = new OneDateData();
		dateData.device_id = "" + solarBoxData.deviceId;
		dateData.date = DateTimeUtils.epochToString(solarBoxData.startTime, "yyyy-MM-dd");
		dateData.data = new ArrayList<>();
		// Add new data to list
		PostData newData = new PostData();
		newData.time_stop = "" + solarBoxData.stopTime;
		newData.time_start = "" + solarBoxData.startTime;
		newData.port_type = "" + solarBoxData.port;
		newData.batt_stop = "" + solarBoxData.batLevelStop;
		newData.batt_start = "" + solarBoxData.batLevelStart;
		newData.cycle_count = "" + solarBoxData.cycle_count;
		newData.pv_voltage = "" + solarBoxData.pv_voltage;
		newData.temperature = "" + solarBoxData.temperature;
		newData.prev_full_cap = "" + solarBoxData.prev_full_cap;
		newData.cur_full_cap = "" + solarBoxData.cur_full_cap;
		dateData.data.add(newData);
		return dateData;
	}

	/**
	 * POSTs the body data_string=<json> and returns true only when the response JSON's result
	 * field equals success, ignoring case. An HTTP error makes getInputStream throw, and a body
	 * that is not JSON or lacks result makes JSONObject throw; postOneDay handles both.
	 */
	private boolean sendPost(String data) throws Exception {
		URL url = new URL("https://data-server.example/index.php/apis/ControllerApisPostInfoV2");
		HttpURLConnection con = (HttpURLConnection) url.openConnection();

		//add reqest header
		con.setRequestMethod("POST");
		con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

		String urlParameters = "data_string=" + data;

		// Send post request
		con.setDoOutput(true);
		try (DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
			wr.writeBytes(urlParameters);
			wr.flush();
		}

		String inputLine;
		StringBuffer response = new StringBuffer();
		try (BufferedReader in = new BufferedReader(
				new InputStreamReader(con.getInputStream()))) {
			// Response lines are joined without separators before parsing.
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
		}

		Log.i(TAG, "sendPost: " + response.toString());
		//parsing response
		JSONObject jsonObject = new JSONObject(response.toString());
		String result = jsonObject.getString("result");
		if (result.equalsIgnoreCase("success")) {
			return true;
		} else {
			return false;
		}
	}
}
