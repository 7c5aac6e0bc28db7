/*
 * Realm model holding one time string per row; with no primary key, each insert adds a new row.
 */
package co.belretor.m2m.disable_ui;

import io.realm.DisconnectTimeRealmProxyInterface;
import io.realm.RealmObject;

public class DisconnectTime extends RealmObject implements DisconnectTimeRealmProxyInterface {

    public String time;

    @Override
    public String realmGet$time() {
        return this.time;
    }

    @Override
    public void realmSet$time(String time) {
        this.time = time;
    }
}
