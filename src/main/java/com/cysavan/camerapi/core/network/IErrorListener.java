package com.cysavan.camerapi.core.network;

/**
 * A representation of callback interface for failed networking requests.
 * This callback is dependent on a underlying implementation for actual work to be done.
 *
 */
public interface IErrorListener<T> {

    /**
     * Returns the actual object that the response callback is based on.
     *
     * @return a implementation internal {@link IErrorListener} object
     */
    T getListener();

    /**
     * Acts as regular {@link com.cysavan.camerapi.core.volley.Response.ErrorListener} implementation. Provides the error object to
     * consumers of this method.
     *
     * @param error the object encapsulating all data needed to deliver the error response.
     */
    void onErrorResponse(INetworkError error);

}
