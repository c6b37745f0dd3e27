package com.cysavan.camerapi.core.async;

/**
 * Provides the generic callback implementation for an asynchronous
 * request.
 */
public abstract class ICallback<T> implements IBaseCallback<T, Throwable> { }
