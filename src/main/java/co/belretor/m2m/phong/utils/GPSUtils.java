package co.belretor.m2m.phong.utils;

import android.content.Context;
import android.location.LocationManager;

public class GPSUtils {

    public static boolean isGPSEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
