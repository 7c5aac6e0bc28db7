/*
 * Declares Realm getter and setter pairs for three text fields: day, time and token.
 */
package io.realm;

public interface BuyTokenHistoryRealmProxyInterface {
    public String realmGet$day();
    public void realmSet$day(String value);
    public String realmGet$time();
    public void realmSet$time(String value);
    public String realmGet$token();
    public void realmSet$token(String value);
}
