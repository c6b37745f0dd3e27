/*
 * Gates Android log calls behind per-level switches that all start off, so nothing is logged until
 * a setter enables a level.
 */
package co.vellezo.offerwall.utils

import android.util.Log

/** The SDK's log switchboard (tag "Vellezo"); [co.vellezo.offerwall.VellezoOfferwall.setEnabled] turns it on or off. */
object Logger2 {
    private const val TAG = "Vellezo"

    private var errorEnabled = false
    private var debugEnabled = false
    private var warningEnabled = false
    private var infoEnabled = false

    fun setErrorEnabled(enabled: Boolean) { errorEnabled = enabled }

    fun setDebugEnabled(enabled: Boolean) { debugEnabled = enabled }

    fun setWarningEnabled(enabled: Boolean) { warningEnabled = enabled }

    fun setInfoEnabled(enabled: Boolean) { infoEnabled = enabled }

    fun error(message: String?) {
        // A null message is logged as an empty string.
        if (errorEnabled) Log.e(TAG, message ?: "")
    }

    /**
     * Short alias of error.
     */
    fun e(message: String?) = error(message)

    fun debug(message: String) {
        if (debugEnabled) Log.d(TAG, message)
    }

    fun debug(format: String, vararg args: Any?) = debug(String.format(format, *args))

    /**
     * Routes through debug, so it depends on the debug switch.
     */
    fun log(message: String?) = debug(message ?: "")
}
