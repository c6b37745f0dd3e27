/*
 * Maps a filter's priority to its pack's name through the registry, so packs must be loaded first.
 */
package com.elvaren.android.filter;

import com.elvaren.android.filter.model.FilterPackInfo;
import com.elvaren.android.filter.repository.FilterPackRegistry;

/**
 * Pack names by priority (a filter's priority is the id of its pack).
 */
public class FilterGroup {

    public static String getGroupName(int priority) {
        FilterPackInfo pack = FilterPackRegistry.getPacks().get(priority);
        // An unknown id, or an empty registry, gives "favorite".
        return pack != null ? pack.getName() : "favorite";
    }
}
