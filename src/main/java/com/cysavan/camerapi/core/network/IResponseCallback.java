package com.cysavan.camerapi.core.network;

/**
 * A class that contains the success or the error resulting object.
 *
 */
public interface IResponseCallback<T> {

    /**
     * @return the success response object
     */
    T getResult();

    /**
     * @return an error representation object
     */
    INetworkError getError();
}
