/*
 * Converts values of type T to byte arrays and back, signalling failures.
 */
package com.cysavan.camerapi.core.util;

public interface ISerialize<T> {
    T fromBytes(byte[] bArr) throws NullPointerException, SerializeException;

    byte[] toBytes(T t) throws NullPointerException, SerializeException;
}
