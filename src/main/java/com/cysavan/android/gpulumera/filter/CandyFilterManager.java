/*
 * Loads the "default" filter set from the preferences and builds list from it: usable favourites
 * first, as copies in favour order, then every visible, usable filter, with packs in the order
 * they first appear. selectedIndex points into list. Each selection saves the filter's id as the
 * last filter, and each change to strength, favourites or visibility writes the whole set back as
 * JSON. The favourites pack always sits at position 0, and sortOrder keeps each filter's adapter
 * row. After a rebuild the selection is found again but not reported; endFilterSetting or selectAt
 * reports it.
 */
package com.cysavan.android.gpulumera.filter;

import android.content.Context;
import android.content.SharedPreferences;

import com.cysavan.android.gpulumera.common.CameraAppState;
import com.elvaren.android.filter.FilterGroup;
import com.elvaren.base.fragment.BaseConfig;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * The filter list of a screen: the favourite copies first (in favour order), then every visible,
 * usable filter of the set by pack. It keeps the selection, the strengths, the favourites and the
 * hidden filters, saves them in the preferences FilterSetLoader reads back, and tells the screen
 * through FilterCallback which filter to show.
 */
public class CandyFilterManager {

    public interface FilterCallback {
        default void onFilterSelected(FilterItem filter, int index) {
        }

        default void onFilterChanged(FilterItem filter, int index) {
        }

        default void onFilterPreview(FilterItem filter, int index) {
        }

        default void onItemStateChanged(int index, boolean selected) {
        }

        default void onPageChanged(int index, boolean fromUser) {
        }
    }

    private static final String SET_NAME = "default";
    /**
     * isOriginal compares against this id.
     */
    private static final int ORIGINAL_ID = 999;
    /**
     * The pack id shared by the favourite copies, and the pack that is always at position 0.
     */
    private static final int FAVORITE_PACK_ID = 99;

    private final SharedPreferences pref;
    private final FilterCallback callback;
    private final com.cysavan.android.gpulumera.filter.FilterGroup set;
    private final ArrayList<FilterItem> list = new ArrayList<>();
    private final ArrayList<FilterPack> packs = new ArrayList<>();
    private final Random random = new Random();
    private int selectedIndex = 0;
    private int startFilterId;
    /**
     * The original of a selected copy, or the selected item itself, chosen in
     * onStrengthSeekStarted.
     */
    private FilterItem strengthTarget;
    /**
     * Set by applyFilterSetting, so that endFilterSetting knows to show the selection again.
     */
    private boolean previewingSetting = false;

    /**
     * filterId is the filter to start on; -1 starts on the last one used.
     */
    public CandyFilterManager(Context context, HashMap<String, String> filterData, int filterId, FilterCallback callback) {
        this.callback = callback;
        pref = context.getSharedPreferences(BaseConfig.PREFERENCE_NAME, Context.MODE_PRIVATE);
        set = FilterSetLoader.INSTANCE.parseFilterSet(pref, SET_NAME, filterData.get(SET_NAME));
        // -1 takes the id saved by selectAt on an earlier run.
        startFilterId = filterId != -1 ? filterId : FilterSetLoader.INSTANCE.getLastFilter(SET_NAME, pref);
        // Built here, so list and packs are ready before load is called.
        rebuild();
    }

    public void init() {
        load();
    }

    /**
     * Selects the start filter (or the first one) and reports it.
     */
    public void load() {
        // A missing id gives -1, which falls back to row 0.
        int index = indexOfId(startFilterId);
        selectAt(Math.max(index, 0));
    }

    public ArrayList<FilterItem> getList() {
        return list;
    }

    /**
     * Every filter of the set, hidden ones too, in pack order.
     */
    public List<FilterItem> getFilterList() {
        return set.getFilters();
    }

    public ArrayList<FilterPack> getPacks() {
        return packs;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public FilterItem getSelectedFilter() {
        return list.isEmpty() ? null : list.get(selectedIndex);
    }

    public int getFavoriteCount() {
        int count = 0;
        for (FilterItem item : list) {
            if (item.isCopy()) count++;
        }
        return count;
    }

    public int getCurrentPackId() {
        FilterItem item = getSelectedFilter();
        if (item == null) return FAVORITE_PACK_ID;
        // Each original's pack id is its priority, as rebuild uses it.
        return item.isCopy() ? FAVORITE_PACK_ID : item.getPriority();
    }

    public int positionOfPack(int packId) {
        for (int i = 0; i < packs.size(); i++) {
            if (packs.get(i).getId() == packId) return i;
        }
        // An unknown id gives 0, the position of the favourites pack.
        return 0;
    }

    public void selectAt(int index) {
        if (list.isEmpty() || index < 0 || index >= list.size()) return;
        selectedIndex = index;
        FilterItem item = list.get(index);
        // Copies keep their original's id, so after a restart indexOfId lands on the original.
        pref.edit().putInt("pref_saved_last_filter_" + SET_NAME, item.getId()).apply();
        if (callback != null) callback.onFilterSelected(item, index);
    }

    public void nextFilter() {
        if (list.isEmpty()) return;
        // With 5 filters, index 4 wraps around to 0.
        selectAt((selectedIndex + 1) % list.size());
    }

    public void previousFilter() {
        if (list.isEmpty()) return;
        // With 5 filters, index 0 gives (0 - 1 + 5) % 5 = 4.
        selectAt((selectedIndex - 1 + list.size()) % list.size());
    }

    public void randomFilter() {
        if (list.size() < 2) return;
        // Picks from size - 1 indices and steps past the current one, so it never lands on it.
        // With 5 filters and 2 selected, a draw of 0..3 maps to 0, 1, 3 or 4.
        int index = random.nextInt(list.size() - 1);
        selectAt(index >= selectedIndex ? index + 1 : index);
    }

    public boolean isOriginal(String assetName) {
        for (FilterItem item : set.getFilters()) {
            // The first filter with the asset name decides; a name not in the set gives false.
            if (item.getAssetName().equals(assetName)) return item.getId() == ORIGINAL_ID;
        }
        return false;
    }

    /**
     * The strength belongs to the filter itself, so a favourite copy changes its original too.
     */
    public void onStrengthSeekStarted() {
        FilterItem item = getSelectedFilter();
        // A copy is matched to its original by id. Otherwise the target is the item itself and
        // simply gets the same value twice.
        strengthTarget = item != null && item.isCopy() ? findOriginal(item.getId()) : item;
    }

    public void onStrengthChanged(int strength) {
        FilterItem item = getSelectedFilter();
        if (item == null) return;
        item.setStrength(strength);
        if (strengthTarget != null) strengthTarget.setStrength(strength);
        // Writes the whole set on every step of the slider.
        save();
    }

    /**
     * A filter picked in the settings list is shown on the preview without changing the selection.
     */
    public void applyFilterSetting(FilterItem item) {
        previewingSetting = true;
        // The index is -1 when the filter is not in list, for example because it is hidden.
        if (callback != null) callback.onFilterPreview(item, list.indexOf(item));
    }

    public void updateFilter(FilterItem filter, boolean visible) {
        // Only the flag changes; it is saved and the list rebuilt in commitFilterSetting.
        filter.setVisible(visible);
    }

    /**
     * Saves the visibility changes and rebuilds the list, keeping the selected filter when it is
     * still shown.
     */
    public void commitFilterSetting() {
        FilterItem selected = getSelectedFilter();
        save();
        rebuild();
        int index = selected != null ? list.indexOf(selected) : -1;
        // No callback fires here, and a filter that was not found falls back to row 0.
        selectedIndex = Math.max(index, 0);
    }

    /**
     * Puts the selected filter back on the preview after the settings page closes.
     */
    public void endFilterSetting() {
        if (previewingSetting || selectedIndex >= list.size()) {
            previewingSetting = false;
            // An empty list gives -1, which selectAt ignores.
            selectAt(Math.min(selectedIndex, list.size() - 1));
        }
    }

    /**
     * Adds the filter with this id to the favourites, or removes it; null when there is no such
     * filter. The favourite order is the order they were added in.
     */
    public Boolean toggleFavorite(int filterId) {
        FilterItem original = findOriginal(filterId);
        if (original == null) return null;
        FilterItem selected = getSelectedFilter();
        boolean added;
        // A favour of 0 or more marks a favourite; -1 removes it.
        if (original.getFavor() >= 0) {
            original.setFavor(-1);
            added = false;
        } else {
            int max = -1;
            // Favours 0 and 2 give the new favourite 3, so it goes to the end of the favourites.
            for (FilterItem item : set.getFilters()) max = Math.max(max, item.getFavor());
            original.setFavor(max + 1);
            added = true;
        }
        save();
        rebuild();
        int index = -1;
        if (selected != null) {
            for (int i = 0; i < list.size() && index < 0; i++) {
                FilterItem item = list.get(i);
                // The id and the copy flag must both match, so a selected copy stays on its copy
                // and a selected original stays on the original.
                if (item.getId() == selected.getId() && item.isCopy() == selected.isCopy()) index = i;
            }
        }
        // When the selection has gone, for example a copy that was removed, the old index is
        // clamped to the list. No callback fires.
        selectedIndex = index >= 0 ? index : Math.min(selectedIndex, Math.max(list.size() - 1, 0));
        return added;
    }

    /**
     * Saves the filters' state for the next start.
     */
    public void release() {
        save();
    }

    private FilterItem findOriginal(int filterId) {
        for (FilterItem item : set.getFilters()) {
            if (item.getId() == filterId) return item;
        }
        return null;
    }

    private int indexOfId(int filterId) {
        for (int i = 0; i < list.size(); i++) {
            // Copies are skipped, so the match is always the filter's place in its pack.
            if (list.get(i).getId() == filterId && !list.get(i).isCopy()) return i;
        }
        return -1;
    }

    private void save() {
        JSONArray array = new JSONArray();
        for (FilterItem item : set.getFilters()) {
            array.put(item.toJson());
        }
        // The whole set is written, hidden filters included, under "pref_saved_filter_default".
        pref.edit().putString("pref_saved_filter_" + SET_NAME, array.toString()).apply();
    }

    /**
     * sortOrder counts the rows FilterFragment puts ahead of each filter (the split and store rows
     * when capture is ready, and one split per pack), so index + sortOrder is its adapter row.
     */
    private void rebuild() {
        list.clear();
        packs.clear();
        // Added even when there are no favourites, so pack positions always start after it.
        packs.add(new FilterPack(FAVORITE_PACK_ID, FilterGroup.getGroupName(FAVORITE_PACK_ID), 0));

        ArrayList<FilterItem> favorites = new ArrayList<>();
        for (FilterItem item : set.getFilters()) {
            // Visibility is not checked here, so a hidden filter can still appear as a favourite
            // copy.
            if (item.getFavor() >= 0 && item.getUsable()) favorites.add(item);
        }
        favorites.sort((a, b) -> Integer.compare(a.getFavor(), b.getFavor()));
        for (FilterItem item : favorites) {
            // Copies, so the originals stay where they are in their packs.
            list.add(item.copy());
        }

        for (FilterItem item : set.getFilters()) {
            if (!item.getVisible() || !item.getUsable()) continue;
            list.add(item);
            if (positionOfPackOrMinus(item.getPriority()) < 0) {
                // The new pack's position is the size of packs at the time it is added.
                packs.add(new FilterPack(item.getPriority(), FilterGroup.getGroupName(item.getPriority()), packs.size()));
            }
        }

        // Example: capture ready, 2 favourites, then 3 filters of pack 5 and 1 of pack 7. rows
        // starts at 2, both copies get 3, pack 5 gets 4 and pack 7 gets 5. The first pack-5 filter
        // is at index 2, so it sits in adapter row 2 + 4 = 6.
        int rows = CameraAppState.isReadyToCapture() ? 2 : 0;
        int priority = 0;
        boolean hasFav = false;
        for (FilterItem item : list) {
            if (item.isCopy()) {
                if (!hasFav) {
                    priority = FAVORITE_PACK_ID;
                    hasFav = true;
                    rows++;
                }
            } else if (item.getPriority() != priority) {
                priority = item.getPriority();
                rows++;
            }
            // Every filter of the same run of a pack gets the same value.
            item.setSortOrder(rows);
        }
    }

    private int positionOfPackOrMinus(int packId) {
        for (int i = 0; i < packs.size(); i++) {
            if (packs.get(i).getId() == packId) return i;
        }
        return -1;
    }
}
