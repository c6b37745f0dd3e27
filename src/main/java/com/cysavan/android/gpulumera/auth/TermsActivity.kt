/*
 * Shows the terms text and lets the user accept or decline, reporting the choice to the caller
 * through the activity result. Declining, closing or going back finishes with RESULT_CANCELED.
 * Agreeing shows a progress overlay and sends the acceptance for the current OfferwallUser. On
 * success the returned terms flag is copied into that user and the activity finishes with
 * RESULT_OK; on failure the overlay is hidden and an error dialog is shown, leaving the buttons
 * usable again. The overlay's visibility doubles as the busy flag that handleBack checks.
 */
package com.cysavan.android.gpulumera.auth

import android.app.Activity
import android.support.constraint.ConstraintLayout
import android.view.View
import android.widget.TextView
import com.cysavan.android.gpulumera.R
import com.cysavan.android.gpulumera.base.AppActivity
import com.elvaren.base.ui.ScaleImageView
import com.elvaren.base.ui.ScaleTextView
import org.json.JSONObject

class TermsActivity : AppActivity() {
    override val layoutId: Int
        get() = R.layout.activity_terms

    override fun onSetupDone() {}
    override fun setupViews() {
        val tvTerms = findViewById<TextView>(R.id.tv_terms)
        tvTerms.text = this.getString(R.string.offer_signup_terms)
        findViewById<ScaleTextView>(R.id.btn_deny).setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
        findViewById<ScaleTextView>(R.id.btn_agree).setOnClickListener {
            showProgress(this, true)
            val api = AuthApi.AuthApiFactory.getInstance(this)
            // Requires a logged-in OfferwallUser: getInstance()!! throws if none is set when the
            // button is pressed.
            api.updateTerms(OfferwallUser.getInstance()!!.uid, true, object : AuthApi.AuthCallback {
                override fun onSuccess(response: String) {
                    // save terms to OfferwallUser Object
                    OfferwallUser.getInstance()?.apply {
                        // Stores the flag the server returned under data.terms rather than
                        // assuming true; a response without that path throws JSONException here.
                        terms = JSONObject(response).getJSONObject("data").getBoolean("terms")
                    }

                    // The progress overlay is not hidden on this path because the activity
                    // finishes right away.
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                override fun onResult(
                    result: String
                ) {
                }

                override fun onStateChange(isForTokenChange: Boolean) {
                }

                override fun onStart() {
                }

                override fun onError(errCode: Int) {
                    showProgress(this@TermsActivity, false)
                    // Codes 500, 100 and 1115 get their own messages; any other code is shown
                    // through the api_callback_err template with the number filled in, e.g. 404
                    // appears in that template as 404.
                    when (errCode) {
                        500 -> showAlert(this@TermsActivity, true, this@TermsActivity.getString(R.string.server_error))
                        100 -> showAlert(this@TermsActivity, true, getString(R.string.server_auth_error))
                        1115 -> showAlert(this@TermsActivity, true, getString(R.string.err_offline))
                        else -> showAlert(this@TermsActivity, true, getString(R.string.api_callback_err, errCode))
                    }
                }
            })
        }
        findViewById<ScaleImageView>(R.id.btn_close).setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    private fun showProgress(activity: TermsActivity, b: Boolean) {
        activity.setProgressVisible(b)
    }

    private fun setProgressVisible(visible: Boolean) {
        val pro = findViewById<ConstraintLayout>(R.id.ly_progress)
        pro.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun showAlert(activity: TermsActivity, b: Boolean, sayMsg: String) {
        activity.showMessageDialog(b, sayMsg)
    }

    /**
     * While the progress overlay is visible the request is still running, so this returns true
     * before setting any result or calling super. Otherwise it marks the result cancelled and
     * defers to the base handling.
     */
    override fun handleBack(): Boolean {
        findViewById<ConstraintLayout>(R.id.ly_progress).run {
            if (visibility == View.VISIBLE) {
                return true
            }
        }
        setResult(Activity.RESULT_CANCELED)
        return super.handleBack()
    }
}
