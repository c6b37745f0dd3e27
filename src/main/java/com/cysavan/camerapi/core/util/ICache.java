/*
 * Generic key-value cache contract: lookup, insert, remove, count and clear.
 */
package com.cysavan.camerapi.core.util;

public interface ICache<K, V> {
    V get(K k);

    void put(K k, V v) throws NullPointerException;

    V remove(K k) throws NullPointerException;

    int size();

    void clearAll();
}
