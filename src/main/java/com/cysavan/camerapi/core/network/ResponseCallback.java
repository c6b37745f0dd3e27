package com.cysavan.camerapi.core.network;

/**
 * A base implementation of a response callback holder.
 *
 */
public class ResponseCallback<T> implements IResponseCallback<T> {

    /**
     * @see IResponseCallback#getResult()
     */
    @Override
    public T getResult() {
        return null;
    }

    /**
     * @see IResponseCallback#getError()
     */
    @Override
    public INetworkError getError() {
        return null;
    }
}
