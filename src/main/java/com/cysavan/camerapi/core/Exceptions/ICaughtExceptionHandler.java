package com.cysavan.camerapi.core.Exceptions;

/**
 * This interface is implemented by any system that wants to hear about events.
 */
public interface ICaughtExceptionHandler {
    /**
     * Called when an exception was thrown.
     * @param exception The exception that was thrown
     */
    void handleException(Throwable exception);
}
