package co.belretor.m2m.gps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import co.belretor.m2m.database.RealmDatabase;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts the stored locations; they are cleared once the server accepts them, else marked 0
 * (not sent) and kept for the next alarm.
 */
public class AlarmPostGPS extends BroadcastReceiver {
    private static final String TAG = "AlarmPostGPS";

    @Override
    public void onReceive(Context context, Intent intent) {
        final ArrayList<GPSData> list = new ArrayList<>(RealmDatabase.getInstance().getGPS());
        if (list.size() == 0) {
            Log.i(TAG, "onReceive: no data");
            return;
        }
        final JSONArray array = new JSONArray();
        try {
            for (GPSData gps : list) {
                JSONObject object = new JSONObject();
                object.put("latitude", gps.realmGet$latitude());
                object.put("longitude", gps.realmGet$longitude());
                object.put("time", gps.realmGet$time());
                object.put("type", gps.realmGet$type());
                object.put("status", gps.realmGet$status());
                array.put(object);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                try {
                    success = sendPost(array.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (success) {
                    RealmDatabase.getInstance().clearGPSData();
                } else {
                    for (GPSData gps : list) {
                        RealmDatabase.getInstance().updateGPS(gps, 0);
                    }
                }
            }
        }).start();
    }

    private boolean sendPost(String data) throws Exception {
        URL url = new URL("https://data-server.example/index.php/apis/ControllerApisPostGPS");
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        DataOutputStream wr = new DataOutputStream(con.getOutputStream());
        wr.writeBytes("data_string=" + URLEncoder.encode(data, "UTF-8"));
        wr.flush();
        wr.close();

        BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
        StringBuilder response = new StringBuilder();
        String inputLine;
        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();

        Log.i(TAG, "sendPost: " + response);
        return new JSONObject(response.toString()).getString("result").equalsIgnoreCase("success");
    }
}
