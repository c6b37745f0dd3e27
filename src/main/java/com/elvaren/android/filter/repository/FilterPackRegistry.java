/*
 * One static map shared by the whole process; getPacks returns it directly, so loaders and readers
 * all change and see the same map.
 */
package com.elvaren.android.filter.repository;

import com.elvaren.android.filter.model.FilterPackInfo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The packs loaded in this process, by pack id, in load order.
 */
public class FilterPackRegistry {
    private static final Map<Integer, FilterPackInfo> packs = new LinkedHashMap<>();

    public static Map<Integer, FilterPackInfo> getPacks() {
        return packs;
    }
}
