/*
 * Converts sp to pixels; the added 0.5f lets a later Int cast round to nearest.
 */
package co.vellezo.offerwall.utils

import android.content.Context

class DisplayUtils {
    companion object {
        fun spToPx(context: Context, value: Float): Float {
            val scale = context.resources.displayMetrics.scaledDensity
            return scale * value + 0.5f
        }
    }
}
