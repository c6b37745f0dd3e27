/*
 * Open error type with a numeric code and a message, bound to the JSON keys code and message.
 */
package co.vellezo.offerwall.data

import com.google.gson.annotations.SerializedName

open class VellezoError(
        @SerializedName("code")
        val code: Int = 0,
        @SerializedName("message")
        val message: String = ""
)
