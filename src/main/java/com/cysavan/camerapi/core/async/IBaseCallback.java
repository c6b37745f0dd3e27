package com.cysavan.camerapi.core.async;

/**
 * Defines the base class for a callback on an asynchronous request.
 */
public interface IBaseCallback<T, E>
{
	/**
	 * Callbacked when a request was successful returns data in a
	 * strongly typed manner.
	 *
	 * @param data The data gathered from the request.
	 */
    void onFinished(T data);
	
    /**
     * Callback on an error.
     * @param error The error that occurred.
     */
	void onError(E error);
}
