/*
 * Unchecked exception built from either a causing throwable or a plain message string.
 */
package com.cysavan.camerapi.core.Exceptions;

public class SecureUtilityException extends RuntimeException {
    public SecureUtilityException(Throwable throwable) {
        super(throwable);
    }

    public SecureUtilityException(String message) {
        super(message);
    }
}
