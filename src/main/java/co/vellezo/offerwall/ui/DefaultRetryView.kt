/*
 * Inflates its layout into itself and wires the retry button to the given listener.
 */
package co.vellezo.offerwall.ui

import android.content.Context
import android.view.LayoutInflater
import co.vellezo.offerwall.R

/** The network-error view: a message over the screen and a retry button. */
class DefaultRetryView(context: Context) : RetryView(context) {

    init {
        LayoutInflater.from(context).inflate(R.layout.view_default_retry, this, true)
        // Because it is clickable, it takes the taps meant for the list beneath it.
        isClickable = true
    }

    override fun setOnRetryListener(listener: OnRetryListener?) {
        getCachedView(R.id.btn_retry)?.setOnClickListener { listener?.onRetry() }
    }
}
