/*
 * Gives the sign-up screens a fixed startup order and shared back and dialog handling; subclasses
 * supply the layout id and two setup hooks.
 */
package com.cysavan.android.gpulumera.base

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.cysavan.android.gpulumera.R
import com.elvaren.base.ui.CustomDialog

/**
 * Base of the sign-up screens: shows the layout that layoutId names, then lets the screen set up
 * its views (setupViews, then onSetupDone). Back goes to handleBack first; a screen that returns
 * true keeps it. Messages show in a dialog, with the caution icon for an error.
 */
abstract class AppActivity : AppCompatActivity() {

    abstract val layoutId: Int

    abstract fun setupViews()

    abstract fun onSetupDone()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is set first so that setupViews can find its views; onSetupDone runs only
        // after every view is set up.
        setContentView(layoutId)
        setupViews()
        onSetupDone()
    }

    /** True when the screen took the back press itself. */
    open fun handleBack(): Boolean = false

    override fun onBackPressed() {
        if (!handleBack()) {
            super.onBackPressed()
        }
    }

    fun showMessageDialog(isError: Boolean, message: String) {
        // No dialog is shown once the activity is finishing.
        if (isFinishing) return
        // The dialog has an empty title, and both buttons only dismiss it.
        val dialog = CustomDialog(this, "", message, object : CustomDialog.OnDialogResultListener {
            override fun onResultPositive(dialog: CustomDialog) {
                dialog.dismiss()
            }

            override fun onResultNegative(dialog: CustomDialog) {
                dialog.dismiss()
            }
        })
        if (isError) dialog.setCautionIcon(R.drawable.alert_ic_caution)
        dialog.show()
    }

    /**
     * Alias of showMessageDialog.
     */
    fun showAlert(isError: Boolean, message: String) = showMessageDialog(isError, message)
}
