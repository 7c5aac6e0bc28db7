/*
 * Token table that keeps a status list beside its token strings.
 */
package co.belretor.m2m.token;

import java.util.ArrayList;

public class Token {
    public String table_name;
    public String type;
    public ArrayList<String> list_token;
    public ArrayList<String> status;
}
