/*
 * Holds one reward type and turns it into a compact JSON-like string and back; AdRepository uses
 * that string as the key of its stored reward totals.
 */
package co.vellezo.offerwall.data

import org.json.JSONObject

data class RewardType(
    var id: Int,
    var name: String,
    var priority: Int,
    var unit: String
) {
    fun toJsonString(): String {
        // Keys and values are written without quotes, so id 1, name Coin, priority 2, unit pt
        // gives {id:1,name:Coin,priority:2,unit:pt}.
        return "{$FIELD_ID:$id,$FIELD_NAME:$name,$FIELD_PRIORITY:$priority,$FIELD_UNIT:$unit}"
    }

    companion object {
        const val FIELD_ID = "id"
        const val FIELD_NAME = "name"
        const val FIELD_PRIORITY = "priority"
        const val FIELD_UNIT = "unit"

        /**
         * Returns null when any of the four fields is absent; malformed text or a non-integer id
         * or priority makes JSONObject throw instead.
         */
        fun fromJson(jsonStr: String): RewardType? {
            val jsonObject = JSONObject(jsonStr)
            if (jsonObject.has(FIELD_ID) && jsonObject.has(FIELD_NAME) && jsonObject.has(FIELD_PRIORITY) && jsonObject.has(FIELD_UNIT)) {
                val id = jsonObject.getInt(FIELD_ID)
                val name = jsonObject.getString(FIELD_NAME)
                val priority = jsonObject.getInt(FIELD_PRIORITY)
                val unit = jsonObject.getString(FIELD_UNIT)
                return RewardType(id = id, name = name, priority = priority, unit = unit)
            }
            return null
        }
    }
}
