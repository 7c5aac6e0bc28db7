/*
 * Realm accessor pairs for twelve numeric fields of one record, all typed long, each with a get
 * and a set of the same name.
 */
package io.realm;

public interface SolarBoxDataRealmProxyInterface {
    public long realmGet$cycle_count();
    public void realmSet$cycle_count(long value);
    public long realmGet$cur_full_cap();
    public void realmSet$cur_full_cap(long value);
    public long realmGet$prev_full_cap();
    public void realmSet$prev_full_cap(long value);
    public long realmGet$temperature();
    public void realmSet$temperature(long value);
    public long realmGet$pv_voltage();
    public void realmSet$pv_voltage(long value);
    public long realmGet$postStatus();
    public void realmSet$postStatus(long value);
    public long realmGet$port();
    public void realmSet$port(long value);
    /**
     * Start and stop values come in pairs: batLevelStart and batLevelStop here, then startTime and
     * stopTime.
     */
    public long realmGet$batLevelStart();
    public void realmSet$batLevelStart(long value);
    public long realmGet$batLevelStop();
    public void realmSet$batLevelStop(long value);
    public long realmGet$startTime();
    public void realmSet$startTime(long value);
    public long realmGet$stopTime();
    public void realmSet$stopTime(long value);
    /**
     * deviceId is a long like every other field here, while DisconnectCounter keeps its id as an
     * int.
     */
    public long realmGet$deviceId();
    public void realmSet$deviceId(long value);
}
