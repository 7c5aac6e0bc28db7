package co.belretor.m2m.lock;

import io.realm.RealmObject;

/**
 * With no primary key, each saved instance becomes a separate row.
 */
public class DisconnectTime extends RealmObject {
    public String time;
}
