/*
 * Wraps AlertDialog construction so that every step tolerates a null context.
 */
package co.vellezo.offerwall.ui

import android.content.Context
import android.content.DialogInterface
import android.support.v7.app.AlertDialog

/** The SDK's message dialog. Without a context (a detached screen) nothing is shown. */
class VellezoDialog private constructor(private val dialog: AlertDialog?) {

    fun show() {
        dialog?.show()
    }

    class Builder(context: Context?) {
        /**
         * A null context leaves builder null, so each setter returns this without effect, and
         * create wraps a null dialog that show ignores.
         */
        private val builder = context?.let { AlertDialog.Builder(it) }

        fun setMessage(message: String) = apply { builder?.setMessage(message) }

        fun setPositiveButton(text: String, listener: DialogInterface.OnClickListener?) =
                apply { builder?.setPositiveButton(text, listener) }

        fun create() = VellezoDialog(builder?.create())
    }
}
