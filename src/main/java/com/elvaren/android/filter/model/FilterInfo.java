/*
 * Immutable record of one pack filter, built by fromJson while a pack is parsed; the fields are
 * set once in the constructor and only read after that.
 */
package com.elvaren.android.filter.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One filter as its pack defines it: the engine filter that builds it (resource, with the
 * previous-filter type and the two lookup tables) and the pack it belongs to (priority).
 */
public class FilterInfo {
    private final int id;
    private final String assetName;
    /**
     * The id of the pack this filter came from; FilterGroup turns it back into the pack name.
     */
    private final int priority;
    private final int type;
    private final int resource;
    private final String blend;
    private final String option;

    public FilterInfo(int id, String assetName, int priority, int type, int resource, String blend, String option) {
        this.id = id;
        this.assetName = assetName;
        this.priority = priority;
        this.type = type;
        this.resource = resource;
        this.blend = blend;
        this.option = option;
    }

    /**
     * Reads one entry of a pack's "filters" array; the pack id is the filter's priority.
     */
    public static FilterInfo fromJson(JSONObject json, int packId) throws JSONException {
        // id and name are required, and a missing one throws JSONException; type and resource
        // default to 0, and blend and option to empty strings. The JSON "name" becomes the asset
        // name: {"id":3,"name":"x"} read for pack 7 gives id 3, asset x, priority 7 and type 0.
        return new FilterInfo(json.getInt("id"), json.getString("name"), packId, json.optInt("type", 0),
                json.optInt("resource", 0), json.optString("blend", ""), json.optString("option", ""));
    }

    public int getId() {
        return id;
    }

    public String getAssetName() {
        return assetName;
    }

    public int getPriority() {
        return priority;
    }

    public int getType() {
        return type;
    }

    public int getResource() {
        return resource;
    }

    public String getBlend() {
        return blend;
    }

    public String getOption() {
        return option;
    }
}
