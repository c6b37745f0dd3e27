package com.cysavan.camerapi.core.network;

import com.cysavan.camerapi.core.async.ICallback;

import java.util.Map;

/**
 * A representation of a request. Equal to the {@link com.cysavan.camerapi.core.volley.Request}, but more generics friendly.
 *
 */
public interface IRequest<T, R> {

    /**
     * Returns the underlying request implementation.
     *
     * @return an implementation of a request, if any
     */
    R getRequest();

    /**
     * Sets a sequence number which can be used to sort in FIFO order.
     *
     * @param seq the sequence number.
     */
    IRequest<?, ?> setRequestSequence(int seq);

    /**
     * Returns the sequence number of the request which was set by {@link #setRequestSequence(int)} method.
     *
     * @return the sequence number of the request.
     */
    int getRequestSequence();

    /**
     * Specify a custom retry policy for the request.
     *
     * @see IRetryPolicy
     *
     * @param retryPolicy a custom implementation of the {@link IRetryPolicy}.
     */
    IRequest<?, ?> setRequestRetryPolicy(IRetryPolicy retryPolicy);

    /**
     * Returns the retry policy applied to the request.
     */
    IRetryPolicy getRetryPolicy();

    /**
     * Sets whether the request should be cached or not.
     *
     * @param shouldCache ultimately defines whether the request should be cached.
     */
    IRequest<?, ?> setRequestShouldCache(boolean shouldCache);

    /**
     * Returns whether the request should be cached or not.
     *
     * @return a {@code boolean} indication if the request should be cached.
     */
    boolean shouldCache();

    /**
     * Returns the cache key of the request.
     */
    String getRequestCacheKey();

    /**
     * Returns the traffic stats tag of the request.
     */
    int getRequestTrafficStatsTag();

    /**
     * Sets the tag of the request. The request {@code tag} can be useful for canceling the request.
     *
     * @param tag the tag of the request to be set
     */
    IRequest<?, ?> setRequestTag(Object tag);

    /**
     * Returns the tag of the request set by the {@link IRequest#setRequestTag(Object)}.
     *
     * @return the tag of the request
     */
    Object getRequestTag();

    /**
     * Marks this request as canceled.
     */
    void cancelRequest();

    /**
     * Returns true if this request has been canceled.
     */
    boolean isRequestCanceled();

    /**
     * Returns the {@link Map} of headers that will be used when sending the request.
     *
     * @see com.cysavan.camerapi.core.volley.Request#getHeaders()
     *
     * @return a {@link Map} of HTTP headers that will be sent with request.
     */
    Map<String, String> getRequestHeaders();

    /**
     * Returns the content type of the request body.
     *
     * @see com.cysavan.camerapi.core.volley.Request#getBodyContentType()
     */
    String getRequestBodyContentType();

    /**
     * Returns the raw body of the request.
     *
     * @see com.cysavan.camerapi.core.volley.Request#getBody()
     */
    byte[] getRequestBody();

    /**
     * Returns the timeout of the request in milliseconds.
     */
    int getTimeoutMs();

    /**
     * Sets the callback notified when the request fails.
     */
    void setErrorCallback(ICallback<Exception> onFinished);
}
