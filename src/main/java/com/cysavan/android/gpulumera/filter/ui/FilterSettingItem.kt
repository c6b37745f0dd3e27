/*
 * Models the filter settings rows as a sealed type: a pack header keyed by pack id, or a filter
 * wrapping a FilterItem. A filter row carries an editable checked flag seeded from the filter's
 * visibility, and isChanged reports whether that flag now differs from the filter.
 */
package com.cysavan.android.gpulumera.filter.ui

import android.content.Context
import com.cysavan.android.gpulumera.filter.FilterItem as CandyFilter

sealed class FilterSettingItem {
    abstract val id: Int

    class FilterSettingHeader(private val packId: Int, private val packName: String) : FilterSettingItem() {
        override val id: Int
            get() = packId

        val titleKey
            get() = "filter_pack_${packName.lowercase()}_title"
    }

    class FilterSettingFilter(val candyFilter: CandyFilter, private val index: Int) : FilterSettingItem() {

        override val id: Int
            get() = candyFilter.id

        val groupIndex: Int
            get() = candyFilter.priority

        val name: String
            get() = candyFilter.assetName

        /**
         * Read once at construction, so later changes to candyFilter.isVisible do not alter it but
         * do affect isChanged.
         */
        var checked: Boolean = candyFilter.isVisible

        fun getThumbResId(context: Context): Int {
            // id 999 is the original (unfiltered) entry with its own thumbnail
            return if (id == 999) {
                context.resources.getIdentifier("filter_thumb_origin", "drawable", context.packageName)
            } else {
                // Builds the drawable name from priority and the lowercased asset name, for
                // example priority 2 and name "Mono" give filter_thumb_2_mono; getIdentifier
                // returns 0 if no such drawable exists.
                context.resources.getIdentifier("filter_thumb_${groupIndex}_${name.lowercase()}", "drawable", context.packageName)
            }
        }

        val isChanged: Boolean
            get() = candyFilter.isVisible != checked
    }
}
