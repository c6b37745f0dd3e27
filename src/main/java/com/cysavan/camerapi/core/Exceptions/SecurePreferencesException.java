/*
 * Unchecked exception that either wraps an underlying cause or carries a message alone.
 */
package com.cysavan.camerapi.core.Exceptions;

public class SecurePreferencesException extends RuntimeException {
    public SecurePreferencesException(Throwable error) {
        super(error);
    }

    public SecurePreferencesException(String message) {
        super(message);
    }
}
