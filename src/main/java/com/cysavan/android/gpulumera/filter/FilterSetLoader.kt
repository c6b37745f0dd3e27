/*
 * Builds a filter manager from bundled JSON filter-set assets and restores each set's filter state
 * from SharedPreferences. createFilterManager chooses asset files from the loaded user's
 * filterIds, always appends the default set, and merges them through loadFilterJson into one JSON
 * string handed to CandyFilterManager. parseFilterSet turns such a string into a FilterGroup by
 * matching entries to registered packs, then calls applyPreferences. That method runs a one-time
 * migration and unlocks for the "default" set, then overlays saved per-filter values for any set.
 * getLastFilter reads the last chosen id for a set.
 */
package com.cysavan.android.gpulumera.filter

import android.content.Context
import android.content.SharedPreferences
import com.elvaren.android.filter.repository.FilterPackRegistry
import com.elvaren.base.util.AssetReader
import com.cysavan.android.gpulumera.d.AdManager
import org.json.JSONArray

object FilterSetLoader {
    /**
     * When true, all three extra sets load regardless of the user, and applyPreferences also
     * forces the Pink Lady and id 10004 unlocks.
     */
    private val USE_TEST_SETS = false

    fun createFilterManager(
        context: Context,
        callback: CandyFilterManager.FilterCallback,
        width: Int
    ): CandyFilterManager {
        val sets = ArrayList<String>()

        if (USE_TEST_SETS) {
            // Test 3 sets
            sets.add("filter_set_bluehawaii.json")
            sets.add("filter_set_limitededition.json")
            sets.add("filter_set_newyork.json")
        } else {
            // Release
            AdManager().loadUser(context)?.let {
                for (id in it.filterIds) {
                    // Ids other than 103–105 are ignored; a repeated id adds the same file twice,
                    // so its entries appear twice in the merged array.
                    when (id) {
                        103 -> sets.add("filter_set_bluehawaii.json")
                        104 -> sets.add("filter_set_limitededition.json")
                        105 -> sets.add("filter_set_newyork.json")
                    }
                }
            }
        }

        // Add default filter sets
        sets.add("filter_set_default.json")

        // Every chosen file is merged into one array under the single key "default", so the extra
        // sets are not kept apart by name.
        val filterData = HashMap<String, String>()
        filterData["default"] = loadFilterJson(context, sets)
        return CandyFilterManager(context, filterData, width, callback)
    }

    /**
     * Mutates the given group in place: the migration and unlock steps run only for the group
     * named "default", then saved values are applied for any group.
     */
    fun applyPreferences(set: FilterGroup, pref: SharedPreferences) {
        if (set.name == "default") {
            // The migration flag is written before the migration runs, so later calls skip this
            // block even if parsing below fails.
            if (!pref.getBoolean("pref_migration_v1", false)) {
                pref.edit().putBoolean("pref_migration_v1", true).apply()
                val favorMigrationString = pref.getString("pref_migration_v1_favor", "")
                if (favorMigrationString?.isNotEmpty() == true) {
                    val favorMigrationJson = JSONArray(favorMigrationString)
                    if (favorMigrationJson.length() > 0) {
                        for (i in 0 until favorMigrationJson.length()) {
                            set.filters.firstOrNull { it.assetName == favorMigrationJson.get(i) }?.let {
                                // Migrated favourites get favor values from 999 upward in array
                                // order (the third entry gets 1001), and each match moves tabIndex
                                // forward by one.
                                it.favor = i + 999
                                set.effects.add(it)
                                set.tabIndex = set.tabIndex + 1
                            }
                        }
                    }
                }

                // Pink Lady
                if (pref.getBoolean("isAvailablePinkLady", false) || USE_TEST_SETS) {
                    // These filters are unlocked and added to effects only inside the one-time
                    // migration block, so later calls do not add them again here.
                    val pinkLadyArray = listOf(
                        10049,
                        10050,
                        10051,
                        10052,
                        10053,
                        10055,
                        10056,
                        10057,
                        10058,
                        10059,
                        10060,
                        10061,
                        10062
                    )
                    set.filters.filter {
                        pinkLadyArray.contains(it.getId())
                    }.forEach {
                        it.usable = true
                        set.effects.add(it)
                    }
                }
            }

            // This check sits outside the migration block, so it runs on every call for the
            // default group and only changes the usable flag of filter 10004.
            if (pref.getBoolean("isAvailableBannerFilter2", false) || USE_TEST_SETS) {
                set.filters.firstOrNull {
                    it.getId() == 10004
                }?.let {
                    it.usable = true
                }
            }
        }

        // Saved state is keyed by group name; entries without an "id", or whose id is not in the
        // group, are skipped.
        val keySavedData = "pref_saved_filter_" + set.name
        val savedFiltersString = pref.getString(keySavedData, "")
        if (savedFiltersString?.isNotEmpty() == true) {
            val parsedSavedFilters: JSONArray = JSONArray(savedFiltersString)
            for (i in 0 until parsedSavedFilters.length()) {
                val savedData = parsedSavedFilters.getJSONObject(i)
                if (savedData.has("id")) {
                    val filter = set.filters.firstOrNull { it.getId() == savedData.getInt("id") } ?: continue
                    if(savedData.has("strength")) {
                        filter.strength = savedData.getInt("strength")
                    }
                    if(savedData.has("isVisible")) {
                        filter.visible = savedData.getBoolean("isVisible")
                    }
                    if(savedData.has("isUsable")) {
                        filter.usable = savedData.getBoolean("isUsable")
                    }
                    if(savedData.has("favor")) {
                        filter.favor = savedData.getInt("favor")
                        // A favor of zero or more counts as a favourite: with saved favors 2 and
                        // 5, selectedId rises to 5 if it started lower, and tabIndex grows by 2.
                        if (filter.favor >= 0) {
                            if (set.selectedId < filter.favor) {
                                set.selectedId = filter.favor
                            }
                            set.tabIndex = set.tabIndex + 1
                        }
                    }
                    // The first effect with the same id is removed before the filter is added, so
                    // the restored filter sits once at the end of effects.
                    set.effects.firstOrNull { it.getId() == filter.getId() }?.let {
                        set.effects.remove(it)
                    }

                    set.effects.add(filter)
                }
            }
         }
    }

    fun parseFilterSet(pref: SharedPreferences, name: String, dataString: String): FilterGroup {
        val setItem = FilterGroup(name)

        val jsonArr = JSONArray(dataString)
        if (jsonArr.length() > 0) {
            for (i in 0 until jsonArr.length()) {
                val filter = jsonArr.getJSONObject(i)
                val filterPackID = filter.getInt("packId")
                val filterType = filter.getInt("type")
                val pack = FilterPackRegistry.getPacks().get(filterPackID)
                // A whole entry is skipped when its packId is not registered or its type is not
                // accepted by FilterKind.DEFAULT.
                if(pack == null || !FilterKind.DEFAULT.accepts(filterType)) continue

                val filters = filter.getJSONArray("filters")
                for (j in 0 until filters.length()) {
                    val filterObj = filters.getJSONObject(j)
                    val savedId = filterObj.getInt("id")
                    // Ids missing from the pack are skipped; the builder starts from the pack's
                    // item, so absent keys keep the pack's values, while the color always comes
                    // from the pack.
                    val original = pack.filters?.firstOrNull { it.getId() == savedId } ?: continue
                    val bu = FilterItem.FilterItemBuilder(original)
                    if (filterObj.has("strength")) bu.withStrength(filterObj.getInt("strength"))
                    if (filterObj.has("fullName")) bu.withFullName(filterObj.getString("fullName"))
                    if (filterObj.has("isVisible")) bu.withVisible(filterObj.getBoolean("isVisible"))
                    if (filterObj.has("isUsable")) bu.withUsable(filterObj.getBoolean("isUsable"))
                    if (filterObj.has("favor")) bu.withFavor(filterObj.getInt("favor"))
                    bu.withColor(pack.color)
                    setItem.filters.add(bu.build())
                }
            }
            // An empty array yields an empty group without applying preferences.
            applyPreferences(setItem, pref)
        }
        return setItem
    }

    private fun loadFilterJson(context: Context, filterFiles: ArrayList<String>): String {
        val arrJson = JSONArray()
        for (file in filterFiles) {
            // Each asset must hold a top-level JSON array; elements are appended in file order, so
            // the default set's entries come last.
            val fileJson = JSONArray(AssetReader.readText(context, file))
            for (i in 0 until fileJson.length()) {
                arrJson.put(fileJson.get(i))
            }
        }
        return arrJson.toString()
    }

    fun getLastFilter(setName: String, pref: SharedPreferences): Int {
        // Returns -1 when nothing is saved, except that "example_set" falls back to 8888.
        var lastId = pref.getInt("pref_saved_last_filter_" + setName, -1)
        if (lastId == -1 && setName == "example_set") {
            lastId = 8888
        }
        return lastId
    }
}
