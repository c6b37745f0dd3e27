/*
 * Maps a kind to the filter categories it accepts; DEFAULT accepts only category 0.
 */
package com.cysavan.android.gpulumera.filter

enum class FilterKind {
    DEFAULT {
        override fun accepts(filterCategory: Int): Boolean {
            return (filterCategory == 0)
        }
    };

    abstract fun accepts(filterCategory: Int): Boolean
}
