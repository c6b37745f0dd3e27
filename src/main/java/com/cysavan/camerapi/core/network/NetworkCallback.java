/*
 * Network callback whose error type is BaseNetworkError, with an extra hook that receives response
 * headers.
 */
package com.cysavan.camerapi.core.network;

import com.cysavan.camerapi.core.async.IBaseCallback;

import java.util.Map;

public interface NetworkCallback<T> extends IBaseCallback<T, BaseNetworkError> {

    void onHeaders(Map<String, String> headers);
}
