/*
 * Collects one named group's filter packs and three separate FilterItem lists, plus a tab index
 * and a selected id that starts at -1. The order helpers shift the packs' order values together,
 * which keeps their relative ordering.
 */
package com.cysavan.android.gpulumera.filter

class FilterGroup(val name: String) {
    var tabIndex: Int = 0
    var selectedId: Int = -1
    val filterPacks: ArrayList<FilterPack> = arrayListOf()
    val filters: ArrayList<FilterItem> = arrayListOf()
    val overlays: ArrayList<FilterItem> = arrayListOf()
    val effects: ArrayList<FilterItem> = arrayListOf()

    fun clearAll() {
        filterPacks.clear()
        filters.clear()
        overlays.clear()
        effects.clear()
    }

    fun incrementOrders() {
        for (pack in filterPacks) {
            // The pack with id 99 is skipped, so its order stays fixed while the others move, e.g.
            // orders 0, 1, 2 become 1, 2, 3.
            if (pack.id != 99) {
                pack.order++
            }
        }
    }

    fun decrementOrders() {
        for (pack in filterPacks) {
            if (pack.id != 99) {
                pack.order--
            }
        }
    }
}
