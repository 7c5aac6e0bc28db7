/*
 * Realm model for the single stored disconnect counter, holding the elapsed seconds of
 * disconnection.
 */
package co.belretor.m2m.disable_ui;

import io.realm.DisconnectCounterRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class DisconnectCounter extends RealmObject implements DisconnectCounterRealmProxyInterface {

    @PrimaryKey
    public int id;
    public int counter;

    /**
     * Fixing id to 0 gives every new instance the same primary key, so insertOrUpdate replaces the
     * one row.
     */
    public DisconnectCounter() {
        realmSet$id(0);
    }

    @Override
    public int realmGet$counter() {
        return this.counter;
    }

    @Override
    public void realmSet$counter(int counter) {
        this.counter = counter;
    }

    @Override
    public int realmGet$id() {
        return this.id;
    }

    @Override
    public void realmSet$id(int id) {
        this.id = id;
    }

}
