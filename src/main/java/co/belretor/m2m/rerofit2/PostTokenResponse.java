/*
 * Reply body for the token-table request, holding a result, a device id and token tables.
 */
package co.belretor.m2m.rerofit2;

import java.util.ArrayList;

public class PostTokenResponse {
    public String result;
    public String device_id;
    public ArrayList<Token> list_token = new ArrayList<>();
}
