/*
 * Lets an object report its size as an int through sizeOf.
 */
package com.cysavan.camerapi.core.util;

public interface ISizable {
    int sizeOf();
}
