/*
 * Retrofit calls that fetch a device's token tables by serial number and customer id, or free
 * tokens by device id.
 */
package co.belretor.m2m.token;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface TokenWebAPI {
    @FormUrlEncoded
    @POST("/index.php/apis/device/token/retrieve/tables")
    Call<PostTokenResponse> getToken(@Field("serial_number") String serialNumber, @Field("customer_id") String customerId);

    /**
     * Decodes into the same reply type as getToken.
     */
    @FormUrlEncoded
    @POST("/index.php/apis/token/free")
    Call<PostTokenResponse> getFreeToken(@Field("device_id") String deviceId);
}
