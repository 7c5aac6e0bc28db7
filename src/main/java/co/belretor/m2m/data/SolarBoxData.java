package co.belretor.m2m.data;

import io.realm.RealmObject;

public class SolarBoxData extends RealmObject {
    public long deviceId;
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
     * Upload state: 0 not sent or failed, 1 pending, 2 accepted by the server.
     */
    public long postStatus;
}
