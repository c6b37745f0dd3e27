/*
 * Turns each pack JSON text into a FilterPackInfo and puts it in the shared registry; isLoaded is
 * true once any pack is there. A malformed text stops the loop with IllegalArgumentException, and
 * packs parsed before it stay registered.
 */
package com.elvaren.android.filter.pack;

import android.content.Context;

import com.elvaren.android.filter.model.FilterInfo;
import com.elvaren.android.filter.model.FilterPackInfo;
import com.elvaren.android.filter.repository.FilterPackRegistry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the filter pack JSON texts ({id, name, color, filters:[{id, name, type, resource, blend,
 * option}]}) into the registry, once per process.
 */
public class FilterPackManager {

    public static boolean isLoaded() {
        return !FilterPackRegistry.getPacks().isEmpty();
    }

    public static void load(Context context, String... packJsons) {
        for (String text : packJsons) {
            try {
                register(new JSONObject(text));
            } catch (JSONException e) {
                throw new IllegalArgumentException("bad filter pack", e);
            }
        }
    }

    private static void register(JSONObject json) throws JSONException {
        int packId = json.getInt("id");
        JSONArray array = json.getJSONArray("filters");
        List<FilterInfo> filters = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Every filter gets this pack's id as its priority.
            filters.add(FilterInfo.fromJson(array.getJSONObject(i), packId));
        }
        // A repeated pack id replaces the stored pack, and LinkedHashMap keeps that id at its
        // first load position. The color is #c7c7c7 when absent.
        FilterPackRegistry.getPacks().put(packId, new FilterPackInfo(packId, json.getString("name"), json.optString("color", "#c7c7c7"), filters));
    }

    /**
     * The same loader under the name the editor uses.
     */
    public static class FilterPackLoader extends FilterPackManager {
    }
}
