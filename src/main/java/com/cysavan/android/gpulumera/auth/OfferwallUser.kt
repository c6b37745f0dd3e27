/*
 * Holds the signed-in offerwall user's profile as one process-wide instance kept in the companion
 * object. login creates that instance only when none exists, and the constructor derives filterIds
 * from the filters array at once. update overwrites fields in place, and toJson serialises them.
 * signOut or clearInstance drop the instance so the next login builds a fresh one, and signOut
 * also blanks the stored "offerwall_user" preference, so the saved copy and the in-memory copy are
 * cleared together.
 */
package com.cysavan.android.gpulumera.auth

import android.content.Context
import com.cysavan.android.gpulumera.common.CameraAppState
import com.elvaren.base.util.Log2
import org.json.JSONArray
import org.json.JSONObject

class OfferwallUser(
    var uid: String,
    var token: String?,
    var name: String,
    var email: String,
    var gender: Int,
    var year: Int,
    var reward: Int,
    var terms: Boolean,
    var filters: JSONArray
) {
    /**
     * Integer keys pulled out of filters; it matches filters only as of the last loadFilters call,
     * since update replaces filters without rebuilding this list.
     */
    val filterIds: ArrayList<Int> = ArrayList()

    init {
        loadFilters()
    }

    /**
     * Overwrites every profile field in place on the existing object, so anyone holding the
     * instance sees the new values; filterIds is left unchanged.
     */
    fun update(
        uid: String,
        token: String?,
        name: String,
        email: String,
        gender: Int,
        year: Int,
        reward: Int,
        terms: Boolean,
        filters: JSONArray
    ) {
        this.uid = uid
        this.token = token
        this.name = name
        this.email = email
        this.gender = gender
        this.year = year
        this.reward = reward
        this.terms = terms
        this.filters = filters
    }

    fun signOut(context: Context) {
        Log2.e("Robin signOut")
        val sp = context.getSharedPreferences(CameraAppState.PREF_NAME, Context.MODE_PRIVATE)
        // Putting null for a key removes it from SharedPreferences, so a later read of
        // "offerwall_user" finds no stored user.
        sp.edit().putString("offerwall_user", null).apply()
        instance = null
    }

    /**
     * Clears first so repeated calls do not duplicate keys; for filters [{"key":3},{"key":7}] the
     * list becomes [3, 7]. Each element must be an object with an integer "key", or getJSONObject
     * or getInt throws JSONException.
     */
    fun loadFilters() {
        this.filterIds.clear()
        Log2.e("Robin loadFiltersArr $filters")
        for (i in 0 until filters.length()) {
            val jsonObj = filters.getJSONObject(i)
            this.filterIds.add(jsonObj.getInt("key"))
        }
    }

    /**
     * Writes the full profile, including token and the raw filters array; filterIds is not
     * written, because the constructor rebuilds it from filters.
     */
    fun toJson(): JSONObject = JSONObject().also {
        it.put("uid", uid)
        it.put("name", name)
        it.put("email", email)
        it.put("gender", gender)
        it.put("year", year)
        it.put("reward", reward)
        it.put("terms", terms)
        it.put("filters", filters)
        it.put("token", token)
    }

    fun clearInstance() {
        instance = null
    }

    companion object {
        private var instance: OfferwallUser? = null
        private fun setInstance(value: OfferwallUser?) {
            instance = value
        }

        fun getInstance(): OfferwallUser? {
            return instance
        }

        /**
         * If an instance is already set it is returned untouched and every argument is ignored;
         * changing a live user goes through update, or the instance is cleared first.
         */
        fun login(
            uid: String,
            token: String?,
            name: String,
            email: String,
            gender: Int,
            year: Int,
            reward: Int,
            terms: Boolean,
            filters: JSONArray
        ): OfferwallUser {
            if (this.instance == null) {
                Log2.e("Casey uid : $uid")
                this.instance = OfferwallUser(
                    uid,
                    token,
                    name,
                    email,
                    gender,
                    year,
                    reward,
                    terms,
                    filters
                )
            }
            return this.instance!!
        }
    }
}
