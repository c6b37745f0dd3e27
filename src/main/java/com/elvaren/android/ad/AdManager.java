/*
 * Keeps one shared list of ads parsed from a JSON config, plus the index of the ad on show. load
 * refills the list and resets the index to the first ad. next moves the index forward and wraps at
 * the end. getCurrentAdName reads the ad at the index. Every caller gets the same instance from
 * getInstance, whose lock covers only its creation.
 */
package com.elvaren.android.ad;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The GIF ad box's house ads, read from its config ({"version": n, "items": [{"name", "icon"}]}),
 * and the one that shows now.
 */
public class AdManager {
    private static AdManager instance;

    private final List<AdItem> items = new ArrayList<>();
    /**
     * Index into items, kept below items.size() whenever items is non-empty, because load resets
     * it to 0 and next wraps it.
     */
    private int current;

    private AdManager() {
    }

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /** Replaces the ads with the config's; the first one shows. */
    public void load(Context context, JSONObject config) {
        items.clear();
        current = 0;
        JSONArray array = config.optJSONArray("items");
        // A config without an items array leaves the list empty, so next returns null and the
        // current name is "".
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // Entries that are not objects are skipped, and a missing name or icon becomes an
            // empty string through optString.
            if (item != null) {
                items.add(new AdItem(item.optString("name"), item.optString("icon")));
            }
        }
    }

    public List<AdItem> getItems() {
        // Returns the live list, so changes made through it also change what next and
        // getCurrentAdName see.
        return items;
    }

    /** Moves on to the next ad, round the list. */
    public AdItem next() {
        if (items.isEmpty()) {
            return null;
        }
        // With three ads and current at 2, (2 + 1) % 3 gives 0, back to the first. The first call
        // after load returns the second ad.
        current = (current + 1) % items.size();
        return items.get(current);
    }

    /** The name of the ad that shows now, or "" when there is none. */
    public String getCurrentAdName() {
        return items.isEmpty() ? "" : items.get(current).getName();
    }

    public String getAdName() {
        return getCurrentAdName();
    }
}
