/*
 * Immutable pack record that the registry holds by id; that id also becomes each of its filters'
 * priority.
 */
package com.elvaren.android.filter.model;

import java.util.List;

/**
 * A loaded filter pack: its id, name, label color and filters.
 */
public class FilterPackInfo {
    private final int id;
    private final String name;
    private final String color;
    private final List<FilterInfo> filters;

    public FilterPackInfo(int id, String name, String color, List<FilterInfo> filters) {
        this.id = id;
        this.name = name;
        this.color = color;
        // The list is kept as given, not copied, so later changes to it show through getFilters.
        this.filters = filters;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    public List<FilterInfo> getFilters() {
        return filters;
    }
}
