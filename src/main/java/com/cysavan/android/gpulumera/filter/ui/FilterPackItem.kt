/*
 * Wraps a FilterPack to expose its id and a string-resource key built from its lowercased pack
 * name.
 */
package com.cysavan.android.gpulumera.filter.ui

import com.cysavan.android.gpulumera.filter.FilterPack

class FilterPackItem(private val filterPack: FilterPack) {

    val titleKey: String
        get() = "filter_pack_${filterPack.packName.lowercase()}_title"

    val id: Int
        get() = filterPack.id
}
