/*
 * Retrofit interface that posts a device serial number and customer id as form fields and decodes
 * the token tables from the reply.
 */
package co.belretor.m2m.rerofit2;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface TokenWebAPI {
    @FormUrlEncoded
    @POST("/index.php/apis/ControllerApisGetTokenTable")
    Call<PostTokenResponse> getToken(@Field("serial_number") String serialNumber, @Field("customer_id") String customerId);
}
