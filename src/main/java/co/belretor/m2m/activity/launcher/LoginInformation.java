/*
 * Customer profile that Gson fills from the login reply's info object.
 */
package co.belretor.m2m.activity.launcher;

public class LoginInformation {
    public String name;
    public String address;
    public String avatar;
    public String subcounty;
    public String balance;
}
