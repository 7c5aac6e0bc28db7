/*
 * One token table, with its name, its type and the token strings it holds.
 */
package co.belretor.m2m.rerofit2;

import java.util.ArrayList;

public class Token {
    public String table_name;
    public String type;
    public ArrayList<String> list_token;
}
