package com.cysavan.camerapi.core.network;

import com.android.volley.RetryPolicy;

/**
 * Retry policy for a request.
 * @see com.cysavan.camerapi.core.volley.RetryPolicy
 *
 */
public interface IRetryPolicy<T extends RetryPolicy> {

    /**
     * Returns the underlying policy implementation responsible to apply this policy
     *
     * @return the instance of the internal {@link RetryPolicy} that will be used
     * to satisfy this policy
     */
    T getPolicy();

    /**
     * Returns the current timeout.
     */
    int getCurrentTimeout();

    /**
     * Returns the current retry count.
     */
    int getCurrentRetryCount();
}
