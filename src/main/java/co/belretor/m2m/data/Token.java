/*
 * Realm model holding a token string and its type, with realmGet$/realmSet$ accessors that read
 * and write the public fields for Realm's proxy interface.
 */
package co.belretor.m2m.data;

import io.realm.TokenRealmProxyInterface;
import io.realm.RealmObject;

public class Token extends RealmObject implements TokenRealmProxyInterface {
	public String token;
	public String type;

	@Override
	public String realmGet$token() {
		return this.token;
	}

	@Override
	public void realmSet$token(String token) {
		this.token = token;
	}

	@Override
	public String realmGet$type() {
		return this.type;
	}

	@Override
	public void realmSet$type(String type) {
		this.type = type;
	}
}
