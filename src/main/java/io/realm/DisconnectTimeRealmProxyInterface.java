/*
 * Realm accessor pair for a single string field named time.
 */
package io.realm;

public interface DisconnectTimeRealmProxyInterface {
    public String realmGet$time();
    public void realmSet$time(String value);
}
