/*
 * String accessor pairs for token and type, while TokenDb stores type as an int.
 */
package io.realm;

public interface TokenRealmProxyInterface {
    public String realmGet$token();
    public void realmSet$token(String value);
    public String realmGet$type();
    public void realmSet$type(String value);
}
