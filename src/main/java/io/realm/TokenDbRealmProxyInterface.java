/*
 * Realm accessor pairs for a token record: a string token, a long epoch, and int type and status.
 */
package io.realm;

public interface TokenDbRealmProxyInterface {
    public String realmGet$token();
    public void realmSet$token(String value);
    public long realmGet$epoch();
    public void realmSet$epoch(long value);
    public int realmGet$type();
    public void realmSet$type(int value);
    public int realmGet$status();
    public void realmSet$status(int value);
}
