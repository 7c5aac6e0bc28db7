/*
 * Token reply that carries the device's SKU and unlock flag alongside its token tables.
 */
package co.belretor.m2m.token;

import java.util.ArrayList;

public class PostTokenResponse {
    public String result;
    public String device_id;
    public String sku;
    public boolean is_unlock;
    public ArrayList<Token> list_token = new ArrayList<>();
}
