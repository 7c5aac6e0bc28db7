/*
 * Covers the location alarms. AlarmGetGPS stores the last known fix as a GPSData row in Realm,
 * falling back to the network provider and storing nothing when there is no fix. AlarmPostGPS
 * posts the stored rows and removes them. setUp grants both location permissions and keeps the
 * shadow LocationManager so each test can set fixes.
 */
package co.belretor.m2m;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import co.belretor.m2m.database.RealmDatabase;
import co.belretor.m2m.gps.AlarmGetGPS;
import co.belretor.m2m.gps.AlarmPostGPS;
import co.belretor.m2m.gps.GPSData;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;

import static co.belretor.m2m.TestSupport.app;
import static co.belretor.m2m.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** GPSManager's alarms: six reads of the last known location a day, and one post of the stored readings. */
public class GpsTest extends BackgroundSupport {
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
    }

    @Test
    public void alarmsStoreThenPostTheLastKnownLocation() throws Exception {
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 1710000000000L));
        ShadowAlarmManager.ScheduledAlarm read = null;
        // The alarm for each of the six read hours is looked up; only the last one, at hour 3, is
        // fired, so exactly one row is stored.
        for (int hour : new int[]{10, 12, 0, 2, 15, 3}) {
            read = alarm(AlarmGetGPS.class, hour, 0, 0);
        }
        fire(read);
        assertEquals(1, RealmDatabase.getInstance().getGPS().size());
        GPSData stored = RealmDatabase.getInstance().getGPS().get(0);
        // The fix time in milliseconds, 1710000000000, is stored as seconds in a string:
        // 1710000000.
        assertEquals("1710000000", stored.time);
        assertEquals(-6.7924, stored.latitude, 1e-9);
        assertEquals(39.2083, stored.longitude, 1e-9);
        assertEquals("gps", stored.type);
        // A freshly stored reading has status 1.
        assertEquals(1, stored.status);

        fire(alarm(AlarmPostGPS.class, 3, 0, 0));
        // Posting deletes the stored rows, so an empty table shows the post has finished.
        waitFor(() -> RealmDatabase.getInstance().getGPS().isEmpty());
        // The server's "gps" entry is looked up by the reading's time, and its first data item has
        // to carry the same coordinates and provider.
        JsonObject posted = BackgroundSupport.find("gps", "data", "1710000000").getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals(-6.7924, posted.get("latitude").getAsDouble(), 1e-9);
        assertEquals(39.2083, posted.get("longitude").getAsDouble(), 1e-9);
        assertEquals("gps", posted.get("type").getAsString());
    }

    /** Without a GPS fix the network provider's is stored; without any fix, nothing. */
    @Test
    public void networkFixStandsInAndNoFixStoresNothing() throws Exception {
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 1710003600000L));
        fire(alarm(AlarmGetGPS.class, 10, 0, 0));
        assertEquals(1, RealmDatabase.getInstance().getGPS().size());
        assertEquals("network", RealmDatabase.getInstance().getGPS().get(0).type);
        assertEquals("1710003600", RealmDatabase.getInstance().getGPS().get(0).time);

        // With the network fix removed and no GPS fix set, the next read finds nothing, and the
        // count stays at 1.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        fire(alarm(AlarmGetGPS.class, 12, 0, 0));
        assertEquals(1, RealmDatabase.getInstance().getGPS().size());
    }

    /**
     * Every fix has the same coordinates; time is in milliseconds, as Location expects.
     */
    private static Location fix(String provider, long time) {
        Location location = new Location(provider);
        location.setLatitude(-6.7924);
        location.setLongitude(39.2083);
        location.setTime(time);
        return location;
    }
}
