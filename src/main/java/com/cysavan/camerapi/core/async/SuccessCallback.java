package com.cysavan.camerapi.core.async;

/**
 * Helper class for letting you override and/or implement the callback
 * whether or not an onError is implemented.
 */
public abstract class SuccessCallback<T> extends ICallback<T>
{
	@Override
	public void onError( Throwable error ) { }
}
