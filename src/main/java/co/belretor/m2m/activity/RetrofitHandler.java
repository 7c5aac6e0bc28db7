package co.belretor.m2m.activity;

import android.content.Context;

/**
 * Khi API trả về thành công            -> handleSuccess
 * Khi API không trả về do lỗi mạng     -> handleNetworkError
 * Khi API trả về lỗi (kèm dữ liệu lỗi) -> handleErrorInformation
 * Khi API trả về lỗi không rõ           -> handleUnknownError
 *
 * Khi handle code cứ chú ý đến 3 biến T, U, V
 * T là request model
 * U là response model
 * V là error model
 */
public interface RetrofitHandler<T, U, V> {
    /**
     * Receives the request together with the raw success and error bodies. The other methods cover
     * the outcomes listed above.
     */
    void handlerResponse(T request, U rawResponse, V rawErrorResponse);
    void handleSuccess(U rawResponse, Context context);
    void handleErrorInformation(V response, Context context);
    void handleNetworkError(Context context);
    void handleUnknownError(Context context);
}
