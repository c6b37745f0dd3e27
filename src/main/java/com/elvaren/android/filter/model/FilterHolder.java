/*
 * Implementers supply only getFilter; id and asset name are read through it on each call, so
 * getFilter must not return null.
 */
package com.elvaren.android.filter.model;

/**
 * Anything that stands for a pack filter; its id and asset name are the filter's.
 */
public interface FilterHolder {
    FilterInfo getFilter();

    default int getId() {
        return getFilter().getId();
    }

    default String getAssetName() {
        return getFilter().getAssetName();
    }
}
