/*
 * Realm model for one stored record that PostManager uploads. It holds a device id, start and stop
 * times, port, battery level at start and stop, cycle count, PV voltage, temperature, and previous
 * and current full capacity, all as longs. The realmGet$/realmSet$ pairs implement Realm's proxy
 * interface by reading and writing the public fields directly.
 */
package co.belretor.m2m.data;

import io.realm.SolarBoxDataRealmProxyInterface;
import io.realm.RealmObject;

public class SolarBoxData extends RealmObject implements SolarBoxDataRealmProxyInterface {
    /**
     * Sent as OneDateData.device_id in decimal text.
     */
    public long deviceId;
    /**
     * Epoch value that DateTimeUtils formats as yyyy-MM-dd to group records into one posted entry
     * per day; it is also sent as time_start.
     */
    public long startTime;
    public long stopTime;
    public long port;
    public long batLevelStop;
    public long batLevelStart;
    public long cycle_count;
    public long pv_voltage;
    public long temperature;
    public long prev_full_cap;
    public long cur_full_cap;
    /**
     * Upload state used by PostManager: 1 while a post has taken the record, 2 once the server
     * answered success. Any other value, including the 0 set after a failure, is picked up by the
     * next bulk pass.
     */
    public long postStatus;

    @Override
    public long realmGet$deviceId() {
        return this.deviceId;
    }

    @Override
    public void realmSet$deviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public long realmGet$startTime() {
        return this.startTime;
    }

    @Override
    public void realmSet$startTime(long startTime) {
        this.startTime = startTime;
    }

    @Override
    public long realmGet$stopTime() {
        return this.stopTime;
    }

    @Override
    public void realmSet$stopTime(long stopTime) {
        this.stopTime = stopTime;
    }

    @Override
    public long realmGet$port() {
        return this.port;
    }

    @Override
    public void realmSet$port(long port) {
        this.port = port;
    }

    @Override
    public long realmGet$batLevelStop() {
        return this.batLevelStop;
    }

    @Override
    public void realmSet$batLevelStop(long batLevelStop) {
        this.batLevelStop = batLevelStop;
    }

    @Override
    public long realmGet$batLevelStart() {
        return this.batLevelStart;
    }

    @Override
    public void realmSet$batLevelStart(long batLevelStart) {
        this.batLevelStart = batLevelStart;
    }

    @Override
    public long realmGet$cycle_count() {
        return this.cycle_count;
    }

    @Override
    public void realmSet$cycle_count(long cycle_count) {
        this.cycle_count = cycle_count;
    }

    @Override
    public long realmGet$pv_voltage() {
        return this.pv_voltage;
    }

    @Override
    public void realmSet$pv_voltage(long pv_voltage) {
        this.pv_voltage = pv_voltage;
    }

    @Override
    public long realmGet$temperature() {
        return this.temperature;
    }

    @Override
    public void realmSet$temperature(long temperature) {
        this.temperature = temperature;
    }

    @Override
    public long realmGet$prev_full_cap() {
        return this.prev_full_cap;
    }

    @Override
    public void realmSet$prev_full_cap(long prev_full_cap) {
        this.prev_full_cap = prev_full_cap;
    }

    @Override
    public long realmGet$cur_full_cap() {
        return this.cur_full_cap;
    }

    @Override
    public void realmSet$cur_full_cap(long cur_full_cap) {
        this.cur_full_cap = cur_full_cap;
    }

    @Override
    public long realmGet$postStatus() {
        return this.postStatus;
    }

    @Override
    public void realmSet$postStatus(long postStatus) {
        this.postStatus = postStatus;
    }
}
