package co.belretor.m2m.data;

import io.realm.RealmObject;

/**
 * Realm-stored token purchase record; every field is a string.
 */
public class BuyTokenHistory extends RealmObject {
    public String token;
    public String time;
    public String day;
}
