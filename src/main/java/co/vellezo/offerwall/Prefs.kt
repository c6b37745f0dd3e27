/*
 * Wraps one private SharedPreferences file behind static getters and setters; the companion holds
 * the file, so every caller shares the same one.
 */
package co.vellezo.offerwall

import android.content.Context
import android.content.SharedPreferences

/**
 * The SDK's own SharedPreferences file ("vellezo_offerwall"); [init] must run before any read or write.
 */
class Prefs {

    object Keys {
        /** User settings kept across launches. */
        object Key {
            const val USER_ID = "user_id"
            const val BIRTH_YEAR = "birth_year"
            const val GENDER = "gender"
            const val SERVER_TIME_GAP = "server_time_gap"
        }
    }

    companion object {
        /**
         * Set only by init; any read or write before it throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var prefs: SharedPreferences

        /** Ad list state saved from the server's answers. */
        object PrefKey {
            const val TOTAL_VALID_REWARDS = "total_valid_rewards"
            const val TOOL_TIP_EXPIRED_AT = "tool_tip_expired_at"
            const val AD_LIST_EXPIRED_AT = "ad_list_expired_at"
        }

        fun init(context: Context) {
            prefs = context.getSharedPreferences("vellezo_offerwall", Context.MODE_PRIVATE)
        }

        /**
         * Wipes every key in the file, user settings and ad list state alike.
         */
        fun clear() = prefs.edit().clear().apply()

        fun getString(key: String): String? = prefs.getString(key, null)

        /**
         * Writes are applied asynchronously; a null value removes the key.
         */
        fun putString(key: String, value: String?) = prefs.edit().putString(key, value).apply()

        /**
         * The default comes back when the key is absent.
         */
        fun getInt(key: String, defValue: Int): Int = prefs.getInt(key, defValue)

        fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

        fun getLong(key: String, defValue: Long): Long = prefs.getLong(key, defValue)

        fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()
    }
}
