/*
 * Realm accessor pairs for two int fields: counter and id.
 */
package io.realm;

public interface DisconnectCounterRealmProxyInterface {
    public int realmGet$counter();
    public void realmSet$counter(int value);
    public int realmGet$id();
    public void realmSet$id(int value);
}
