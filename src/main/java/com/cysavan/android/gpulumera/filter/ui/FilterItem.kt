/*
 * Wraps the data-layer filter type for the filter strip and adds fixed entries for a store button
 * and a split. Each subclass supplies a viewType: filters reuse their filter id, store uses -3 and
 * split uses -1. The adapter uses viewType as item identity when diffing. selected is a mutable
 * flag the adapter sets when the selection moves.
 */
package com.cysavan.android.gpulumera.filter.ui

import android.content.Context
import com.cysavan.android.gpulumera.filter.FilterItem as CandyFilter

abstract class FilterItem {
    abstract val viewType: Int
    var selected = false

    class ItemFilter(val candyFilter: CandyFilter, val position: Int) : FilterItem() {
        override val viewType: Int get() = candyFilter.id
        val name: String get() = candyFilter.assetName
        val groupId: Int get() = candyFilter.priority
        val isLocked: Boolean get() = candyFilter.isCopy
        val color: String get() = candyFilter.color
        /**
         * A favor value of 0 or above counts as favorite; any negative value does not.
         */
        val isFavorite: Boolean get() = candyFilter.favor >= 0
        /**
         * Resolves the thumbnail drawable by name at runtime. Id 999 uses filter_thumb_origin; any
         * other id builds a name such as filter_thumb_2_mono from groupId 2 and name "Mono".
         * getIdentifier returns 0 when no such drawable exists.
         */
        fun getThumbResId(context: Context): Int {
            return if (viewType == 999) {
                context.resources.getIdentifier("filter_thumb_origin", "drawable", context.packageName)
            } else {
                context.resources.getIdentifier("filter_thumb_${groupId}_${name.lowercase()}", "drawable", context.packageName)
            }
        }

    }

    class ItemStore : FilterItem() {
        override val viewType: Int get() = -3
    }

    class ItemSplit : FilterItem() {
        override val viewType: Int get() = -1
    }
}
