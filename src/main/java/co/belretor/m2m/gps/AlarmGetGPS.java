package co.belretor.m2m.gps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import co.belretor.m2m.database.RealmDatabase;

/**
 * Stores the last known location, from the GPS provider or else the network provider. The intent
 * is not read, so it may be null.
 */
public class AlarmGetGPS extends BroadcastReceiver {
    private static final String TAG = "AlarmGetGPS";

    @Override
    public void onReceive(Context context, Intent intent) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location == null) {
            Log.i(TAG, "onReceive: no location");
            return;
        }
        Log.i(TAG, "onReceive: " + location.getLatitude() + ", " + location.getLongitude());
        RealmDatabase.getInstance().createGPSData("" + location.getTime() / 1000, location.getLatitude(),
                location.getLongitude(), location.getProvider());
    }
}
