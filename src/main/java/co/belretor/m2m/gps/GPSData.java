package co.belretor.m2m.gps;

import io.realm.GPSDataRealmProxyInterface;
import io.realm.RealmObject;

/**
 * A stored location reading. time is epoch seconds, type the provider that gave it.
 */
public class GPSData extends RealmObject implements GPSDataRealmProxyInterface {

    public int status;
    public String type;
    public String time;
    public double latitude;
    public double longitude;

    @Override
    public int realmGet$status() {
        return this.status;
    }

    @Override
    public void realmSet$status(int status) {
        this.status = status;
    }

    @Override
    public String realmGet$type() {
        return this.type;
    }

    @Override
    public void realmSet$type(String type) {
        this.type = type;
    }

    @Override
    public String realmGet$time() {
        return this.time;
    }

    @Override
    public void realmSet$time(String time) {
        this.time = time;
    }

    @Override
    public double realmGet$latitude() {
        return this.latitude;
    }

    @Override
    public void realmSet$latitude(double latitude) {
        this.latitude = latitude;
    }

    @Override
    public double realmGet$longitude() {
        return this.longitude;
    }

    @Override
    public void realmSet$longitude(double longitude) {
        this.longitude = longitude;
    }

}
