/*
 * Realm model for one token purchase record, with token, time and day kept as strings. The
 * realmGet$/realmSet$ pairs implement Realm's proxy interface by reading and writing the public
 * fields directly.
 */
package co.belretor.m2m.data;

import io.realm.BuyTokenHistoryRealmProxyInterface;
import io.realm.RealmObject;

public class BuyTokenHistory extends RealmObject implements BuyTokenHistoryRealmProxyInterface {
    public String token;
    public String time;
    public String day;

    @Override
    public String realmGet$token() {
        return this.token;
    }

    @Override
    public void realmSet$token(String token) {
        this.token = token;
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
    public String realmGet$day() {
        return this.day;
    }

    @Override
    public void realmSet$day(String day) {
        this.day = day;
    }
}
