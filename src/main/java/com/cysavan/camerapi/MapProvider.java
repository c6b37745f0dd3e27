/*
 * Lets an implementing object expose its contents as a key-value map.
 */
package com.cysavan.camerapi;

import java.util.Map;

interface MapProvider<K, V> {
    Map<K, V> asMap();
}
