/*
 * Wraps a Volley RetryPolicy of type RP, forwards timeout and retry-count reads to it, and returns
 * the wrapped instance itself from getPolicy.
 */
package com.cysavan.camerapi.core.network;

import com.android.volley.RetryPolicy;

final class BaseEventReceiver<RP extends RetryPolicy> implements IRetryPolicy<RP> {
    private RP policy;

    public BaseEventReceiver(RP policy) {
        this.policy = policy;
    }

    @Override
    public final int getCurrentTimeout() {
        return this.policy.getCurrentTimeout();
    }

    @Override
    public final int getCurrentRetryCount() {
        return this.policy.getCurrentRetryCount();
    }

    @Override
    public final RP getPolicy() {
        return this.policy;
    }
}
