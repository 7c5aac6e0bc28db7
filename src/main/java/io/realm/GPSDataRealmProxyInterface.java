/*
 * Realm accessor pairs for a record with an int status, text type and time, and double latitude
 * and longitude.
 */
package io.realm;

public interface GPSDataRealmProxyInterface {
    public int realmGet$status();
    public void realmSet$status(int value);
    public String realmGet$type();
    public void realmSet$type(String value);
    public String realmGet$time();
    public void realmSet$time(String value);
    /**
     * The coordinates are the only double fields here.
     */
    public double realmGet$latitude();
    public void realmSet$latitude(double value);
    public double realmGet$longitude();
    public void realmSet$longitude(double value);
}
