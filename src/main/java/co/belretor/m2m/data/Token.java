package co.belretor.m2m.data;

import io.realm.RealmObject;

/**
 * Realm-stored token together with its type, both kept as strings.
 */
public class Token extends RealmObject {
	public String token;
	public String type;
}
