/*
 * Wraps a FilterInfo with the per-item settings the app changes: strength, visibility, usability,
 * favor value, sort order and display colour. Instances are made either directly with the defaults
 * shown, or through FilterItemBuilder, whose build passes itself to the secondary constructor that
 * copies its fields. copy goes through the builder too and marks the result with isCopy. toJson
 * writes only part of these settings.
 */
package com.cysavan.android.gpulumera.filter

import com.elvaren.android.filter.model.FilterHolder
import com.elvaren.android.filter.model.FilterInfo
import org.json.JSONObject

class FilterItem(private val source: FilterInfo) : FilterHolder {
    var strength = 100
    var fullName = ""
        private set
    var visible = true
    val isVisible: Boolean
        get() = visible
    var usable = true
    var favor = -1
    var sortOrder = 0
    var isCopy = false
        private set
    var color = "#c7c7c7"
        private set

    /**
     * Read from the wrapped FilterInfo each time, so an item and its copies always report the same
     * priority.
     */
    val priority: Int
        get() = getFilter().priority


    override fun getFilter(): FilterInfo {
        return source
    }

    /**
     * The copy shares the same FilterInfo object; sortOrder is not passed through the builder, so
     * the copy starts at 0.
     */
    fun copy(): FilterItem {
        val copy = FilterItemBuilder(getFilter()).withStrength(strength)
            .withFullName(fullName).withVisible(visible)
            .withUsable(usable).withColor(color).withFavor(favor).build()
        copy.isCopy = true
        return copy
    }

    /**
     * Writes id, strength, visibility, usability and favor only; fullName, color and sortOrder are
     * left out.
     */
    fun toJson(): JSONObject {
        return JSONObject().put("id", getId()).put("strength", strength).put("isVisible", visible)
            .put("isUsable", usable).put("favor", favor)
    }

    /**
     * Copies the builder's values over the defaults set by the primary constructor; sortOrder and
     * isCopy keep their defaults.
     */
    constructor(source: FilterInfo, builder: FilterItemBuilder) : this(source) {
        this.strength = builder.strength
        this.fullName = builder.fullName
        this.visible = builder.visible
        this.usable = builder.usable
        this.favor = builder.favor
        this.color = builder.color
    }

    /**
     * Starts from the same defaults as FilterItem, so an unset builder field yields the same value
     * as a plain constructor call.
     */
    class FilterItemBuilder(private val source: FilterInfo) {
        var strength = 100
            private set
        var fullName = ""
            private set
        var visible = true
            private set
        var usable = true
            private set
        var favor = -1
            private set
        var color = "#c7c7c7"
            private set

        fun withStrength(value: Int): FilterItemBuilder {
            strength = value
            return this
        }

        fun withFullName(value: String): FilterItemBuilder {
            fullName = value
            return this
        }

        fun withVisible(value: Boolean): FilterItemBuilder {
            visible = value
            return this
        }

        fun withUsable(value: Boolean): FilterItemBuilder {
            this.usable = value
            return this
        }

        fun withFavor(favor: Int): FilterItemBuilder {
            this.favor = favor
            return this
        }

        fun withColor(value: String): FilterItemBuilder {
            color = value
            return this
        }

        fun build(): FilterItem {
            return FilterItem(source, this)
        }
    }
}
