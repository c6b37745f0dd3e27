/*
 * Collects an email, a gender and a birth year from a user already signed in with Firebase, then
 * registers that user with the backend through AuthApi. There are two paths: the OK button sends
 * the full details, and the skip button or back sends only the email. Both paths build the same
 * callback. On success it parses the response's "data" object, logs the user into OfferwallUser,
 * and calls loadUser with that same callback object. onTermsChecked either finishes with RESULT_OK
 * or opens TermsActivity, and onActivityResult passes TermsActivity's result back to the caller.
 * ly_progress being visible marks a request in flight, and handleBack checks it.
 */
package com.cysavan.android.gpulumera.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.widget.EditText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.iid.FirebaseInstanceId
import com.cysavan.android.gpulumera.R
import com.cysavan.android.gpulumera.base.AppActivity
import com.cysavan.android.gpulumera.common.CameraAppState
import com.cysavan.android.gpulumera.d.AdManager
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Calendar

class SignUpExtraActivity : AppActivity() {
    // View id of the selected gender button, -1 while none is selected
    private var selectedGender = -1
    /**
     * findViewById runs only on first access, so these views can be used only after the layout has
     * been set on the activity.
     */
    private val edt_email: EditText by lazy { findViewById<EditText>(R.id.edt_email) }
    private val edt_age: EditText by lazy { findViewById<EditText>(R.id.edt_age) }
    private val btn_skip: View by lazy { findViewById<View>(R.id.btn_skip) }
    private val btn_gender_m: View by lazy { findViewById<View>(R.id.btn_gender_m) }
    private val btn_gender_f: View by lazy { findViewById<View>(R.id.btn_gender_f) }
    private val btn_ok: View by lazy { findViewById<View>(R.id.btn_ok) }
    private val tv_year: View by lazy { findViewById<View>(R.id.tv_year) }
    private val ly_progress: View by lazy { findViewById<View>(R.id.ly_progress) }

    override val layoutId: Int
        get() = R.layout.activity_signup_extra

    override fun setupViews() {
        // When the Firebase account has an email, the field is prefilled and disabled, so sign-up
        // always sends the account's address. Otherwise the user types one.
        if (FirebaseAuth.getInstance().currentUser != null && FirebaseAuth.getInstance().currentUser!!.email != null) {
            edt_email.setText(FirebaseAuth.getInstance().currentUser!!.email)
            edt_email.isEnabled = false
        }
        // Sets the starting state, because the watcher below reacts only to later edits. An empty
        // field hides the skip button, and a prefilled valid address shows it.
        btn_skip.visibility = if (!isValidEmail(edt_email.text.toString())) View.GONE else View.VISIBLE
        btn_skip.setOnClickListener { signUpWithEmail() }
        edt_email.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Reads the field itself rather than s; both hold the same text at this point, so
                // the skip button tracks every keystroke.
                btn_skip.visibility = if (isValidEmail(edt_email.text.toString())) View.VISIBLE else View.GONE
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        // Each gender button stores its own view id; validateAndSignUp later maps that id to a
        // numeric gender code.
        btn_gender_m.setOnClickListener { selectGender(R.id.btn_gender_m) }
        btn_gender_f.setOnClickListener { selectGender(R.id.btn_gender_f) }
        btn_ok.setOnClickListener { validateAndSignUp() }

        edt_age.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // The year label appears as soon as the age field holds any text, even text that
                // is not a valid year.
                tv_year.visibility = if (s.toString().isNotEmpty()) View.VISIBLE else View.GONE
            }
        })
    }


    // Signs up with the email only, without gender and birth year
    private fun signUpWithEmail() {
        // An invalid email stops here with signup_email_err, and no request is made.
        if (isValidEmail(edt_email.text.toString())) {
            ly_progress.visibility = View.VISIBLE
            if (FirebaseAuth.getInstance().currentUser != null) {
                // Gender and year are sent as -1 to mean "not given". The FCM token comes from
                // preferences and falls back to an empty string when none has been stored yet.
                AuthApi.AuthApiFactory.create(this).signUp(
                        FirebaseAuth.getInstance().currentUser!!.uid,
                        FirebaseAuth.getInstance().currentUser!!.displayName,
                        edt_email.text.toString(),
                        -1,
                        -1,
                        getSharedPreferences(CameraAppState.PREF_NAME, Context.MODE_PRIVATE)
                                .getString("pref_fcm_token", "")!!,
                        object : AuthApi.AuthCallback {
                            override fun onStart() {}

                            override fun onResponse(response: String) {

                            }

                            override fun onSuccess(result: String) {
                                // A missing "filters" becomes an empty array and a missing "token"
                                // stays null. "name", "email" and "terms" are read without a
                                // fallback, so if any is absent a JSONException leaves onSuccess
                                // before login.
                                val data = JSONObject(result).getJSONObject("data")
                                var filters: JSONArray = JSONArray()
                                filters = try {
                                    data.getJSONArray("filters")
                                } catch (e: JSONException) {
                                    JSONArray()
                                }

                                var token: String? = null
                                try {
                                    token = data.getString("token")
                                } catch (e: JSONException) {

                                }

                                val name = data.getString("name")
                                val email = data.getString("email")
                                // Sign-up from this screen always passes an invite value of 0.
                                val invite = 0
                                val terms = data.getBoolean("terms")
                                loginOfferwallUser(
                                        token,
                                        name,
                                        email,
                                        -1,
                                        -1,
                                        invite,
                                        terms,
                                        filters)
                                // The uid comes from the OfferwallUser instance that
                                // loginOfferwallUser just set. Passing this same callback means
                                // loadUser's results arrive in the methods of this object.
                                AuthApi.AuthApiFactory.create(this@SignUpExtraActivity).loadUser(OfferwallUser.getInstance()!!.uid, this)
                            }

                            override fun onTermsChecked(termsChecked: Boolean) {
                                // The instance-id lookup is asynchronous and does not delay the
                                // finish or navigation below. Its listener saves the fresh token
                                // under pref_fcm_token and registers it with AdManager.
                                FirebaseInstanceId.getInstance().instanceId
                                        .addOnCompleteListener { task ->
                                            if (task.isSuccessful && task.result != null) {
                                                val token = task.result!!.token
                                                getSharedPreferences(CameraAppState.PREF_NAME, Context.MODE_PRIVATE)
                                                        .edit().putString("pref_fcm_token", token)
                                                        .apply()
                                                AdManager().registerToken(this@SignUpExtraActivity, token)
                                            }
                                        }
                                // Terms already accepted: the activity returns RESULT_OK and
                                // closes. Otherwise TermsActivity opens, and this activity's
                                // "requestCode" extra (default -1) is sent both as an extra and as
                                // the request code.
                                if (termsChecked) {
                                    setResult(Activity.RESULT_OK)
                                    finish()
                                } else {
                                    startActivityForResult(
                                            Intent(this@SignUpExtraActivity, TermsActivity::class.java)
                                                    .putExtra("requestCode", intent.getIntExtra("requestCode", -1)),
                                            intent.getIntExtra("requestCode", -1)
                                    )
                                }
                            }

                            override fun onError(statusCode: Int) {
                                // Hiding the progress overlay is posted to the view's queue, so
                                // the change runs on the UI thread whatever thread reports the
                                // error.
                                ly_progress.post {
                                    ly_progress.visibility = View.GONE
                                }
                                // Known codes get their own message: 100 for auth, 500 for server
                                // and 1115 for offline. Any other code, for example 404, is
                                // inserted into the generic api_callback_err text.
                                when (statusCode) {
                                    100 -> showAlert(true, getString(R.string.server_auth_error))
                                    500 -> showAlert(true, getString(R.string.server_error))
                                    1115 -> showAlert(true, getString(R.string.err_offline))
                                    else -> showAlert(true, getString(R.string.api_callback_err, statusCode))
                                }
                            }
                        })
            } else {
                // No signed-in Firebase user means there is no uid to send, so the error is
                // reported with code -1.
                ly_progress.visibility = View.GONE
                showAlert(true, getString(R.string.api_callback_err, -1))
            }
        } else {
            showAlert(true, getString(R.string.signup_email_err))
        }
    }


    /**
     * Checks run in a fixed order: year parse, gender, year range, email. A non-numeric or empty
     * age such as "abc" throws NumberFormatException, which the catch at the end turns into
     * signup_age_err before gender is checked.
     */
    private fun validateAndSignUp() {
        try {
            val year = edt_age.text.toString().toInt()
            // Maps the selected view id to the code sent to the server: 1 for the male button, 2
            // for the female button.
            val gender =
                    if (selectedGender == R.id.btn_gender_m) {
                        1
                    } else if (selectedGender == R.id.btn_gender_f) {
                        2
                    } else {
                        -1
                    }
            // A user who never tapped a gender button is stopped with signup_gender_err.
            if (selectedGender != -1) {
                if (isValidYear(year)) {
                    if (isValidEmail(edt_email.text.toString())) {
                        ly_progress.visibility = View.VISIBLE
                        if (FirebaseAuth.getInstance().currentUser != null) {
                            // This is the same request as the email-only path, except that the
                            // chosen gender code and birth year are sent instead of -1.
                            AuthApi.AuthApiFactory.create(this).signUp(
                                    FirebaseAuth.getInstance().currentUser!!.uid,
                                    FirebaseAuth.getInstance().currentUser!!.displayName,
                                    edt_email.text.toString(),
                                    gender,
                                    year,
                                    getSharedPreferences(CameraAppState.PREF_NAME, Context.MODE_PRIVATE)
                                            .getString("pref_fcm_token", "")!!,
                                    object : AuthApi.AuthCallback {
                                        override fun onStart() {}

                                        override fun onResponse(response: String) {

                                        }

                                        override fun onSuccess(result: String) {
                                            val data = JSONObject(result).getJSONObject("data")
                                            var filters: JSONArray = JSONArray()
                                            filters = try {
                                                data.getJSONArray("filters")
                                            } catch (e: JSONException) {
                                                JSONArray()
                                            }

                                            var token: String? = null
                                            try {
                                                token = data.getString("token")
                                            } catch (e: JSONException) {

                                            }

                                            val name = data.getString("name")
                                            val email = data.getString("email")
                                            val invite = 0
                                            val terms = data.getBoolean("terms")
                                            // This path logs the user in with the gender and year
                                            // that were just sent, not with values from the
                                            // response.
                                            loginOfferwallUser(
                                                    token,
                                                    name,
                                                    email,
                                                    gender,
                                                    year,
                                                    invite,
                                                    terms,
                                                    filters)
                                            AuthApi.AuthApiFactory.create(this@SignUpExtraActivity).loadUser(OfferwallUser.getInstance()!!.uid, this)
                                        }

                                        override fun onTermsChecked(termsChecked: Boolean) {
                                            FirebaseInstanceId.getInstance().instanceId
                                                    .addOnCompleteListener { task ->
                                                        if (task.isSuccessful && task.result != null) {
                                                            val token = task.result!!.token
                                                            getSharedPreferences(CameraAppState.PREF_NAME, Context.MODE_PRIVATE)
                                                                    .edit().putString("pref_fcm_token", token)
                                                                    .apply()
                                                            AdManager().registerToken(this@SignUpExtraActivity, token)
                                                        }
                                                    }
                                            if (termsChecked) {
                                                setResult(Activity.RESULT_OK)
                                                finish()
                                            } else {
                                                startActivityForResult(
                                                        Intent(this@SignUpExtraActivity, TermsActivity::class.java)
                                                                .putExtra("requestCode", intent.getIntExtra("requestCode", -1)),
                                                        intent.getIntExtra("requestCode", -1)
                                                )
                                            }
                                        }

                                        // Error handling matches the email-only path: the overlay
                                        // is hidden and the status code is mapped to a message.
                                        override fun onError(statusCode: Int) {
                                            ly_progress.post {
                                                ly_progress.visibility = View.GONE
                                            }
                                            when (statusCode) {
                                                100 -> showAlert(true, getString(R.string.server_auth_error))
                                                500 -> showAlert(true, getString(R.string.server_error))
                                                1115 -> showAlert(true, getString(R.string.err_offline))
                                                else -> showAlert(true, getString(R.string.api_callback_err, statusCode))
                                            }
                                        }
                                    })
                        } else {
                            // No Firebase user: the overlay that was just shown is hidden again
                            // and the generic error with code -1 is shown.
                            ly_progress.visibility = View.GONE
                            showAlert(true, getString(R.string.api_callback_err, -1))
                        }
                    } else {
                        showAlert(true, getString(R.string.signup_email_err))
                    }
                } else {
                    showAlert(true, getString(R.string.signup_age_err))
                }
            } else {
                showAlert(true, getString(R.string.signup_gender_err))
            }
        } catch (e: Exception) {
            // Catches any exception thrown within the block above, not only the parse, and always
            // reports it as an age error.
            showAlert(true, getString(R.string.signup_age_err))
        }
    }

    /**
     * The range includes both ends: 1900 passes, 1899 fails, the current calendar year passes and
     * next year fails.
     */
    private fun isValidYear(year: Int): Boolean {
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        return year in 1900..currentYear
    }

    private fun isValidEmail(target: CharSequence): Boolean {
        // The empty check comes first, and then the text must match Android's built-in email
        // pattern in full, not just contain an address.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches()
    }

    /**
     * The chosen button is drawn at full opacity and the other at half. Ids other than the two
     * gender buttons change nothing.
     */
    private fun selectGender(id: Int) {
        when (id) {
            R.id.btn_gender_f -> {
                btn_gender_f.alpha = 1f
                btn_gender_m.alpha = .5f
                selectedGender = R.id.btn_gender_f
            }
            R.id.btn_gender_m -> {
                btn_gender_f.alpha = .5f
                btn_gender_m.alpha = 1f
                selectedGender = R.id.btn_gender_m
            }
        }
    }

    /**
     * Does nothing when no Firebase user is signed in. Otherwise it stores the session in
     * OfferwallUser using the Firebase uid, then asks AdManager to sync, after the login call.
     */
    private fun loginOfferwallUser(token: String?, name: String, email: String, gender: Int, age: Int, invite: Int, terms: Boolean, filters: JSONArray) {
        val user = FirebaseAuth.getInstance().currentUser
        if (user != null) {
            OfferwallUser.login(
                    user.uid,
                    token,
                    name,
                    email,
                    gender,
                    age,
                    invite,
                    terms,
                    filters
            )
            getSharedPreferences(CameraAppState.PREF_NAME, Context.MODE_PRIVATE)
            AdManager().syncUser(this@SignUpExtraActivity)
        }
    }

    override fun onSetupDone() {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 1004 is handled. TermsActivity is launched with the code taken from
        // this activity's intent, so this branch applies only when the caller passed 1004.
        when (requestCode) {
            1004 -> {
                // The result from TermsActivity is passed on unchanged to whoever started this
                // activity.
                setResult(resultCode)
                finish()
            }
        }
    }

    override fun handleBack(): Boolean {
        // While a request is in flight, back does nothing. Otherwise it tries the email-only
        // sign-up, which shows signup_email_err when the field is invalid.
        if (ly_progress.visibility != View.VISIBLE) {
            signUpWithEmail()
        }
        // Returns true in every case, so back never falls through to the base handling here.
        return true
    }
}
