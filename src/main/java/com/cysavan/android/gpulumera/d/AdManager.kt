/*
 * Connects the offerwall SDK to the signed-in account. init registers the listener and replays the
 * saved user. showOfferwall chooses between sign-in, the terms screen and the wall itself.
 * syncUser, save and destroy keep the user as JSON in the app's shared prefs file. loadUser is the
 * one read path: the in-memory OfferwallUser wins, then the prefs copy, and every other method
 * reaches the user through it.
 */
package com.cysavan.android.gpulumera.d

import android.app.Activity
import android.content.Context
import android.content.Intent
import co.vellezo.offerwall.Gender
import co.vellezo.offerwall.OfferwallListener
import co.vellezo.offerwall.VellezoOfferwall
import co.vellezo.offerwall.data.VellezoError
import com.cysavan.android.gpulumera.auth.AuthApi
import com.cysavan.android.gpulumera.auth.OfferwallUser
import com.cysavan.android.gpulumera.auth.SignUpExtraActivity
import com.cysavan.android.gpulumera.auth.TermsActivity
import com.cysavan.android.gpulumera.common.CameraAppState
import com.cysavan.android.gpulumera.store.StoreActivity
import com.google.firebase.auth.FirebaseAuth
import org.json.JSONObject

/**
 * The app's bridge to the offerwall SDK and the account server (HomeActivity's OfferwallManager is
 * this class). It keeps the signed-in offerwall user (prefs "offerwall_user"), hands its uid, birth
 * year and gender to the SDK, asks the host to sign in through SignUpExtraActivity (request 1004)
 * when a user is needed, and opens the filter store (request 1003).
 */
class AdManager {

    companion object {
        /** Whether the user's reward came from the server in this process (AuthApi sets it). */
        @JvmStatic
        var rewardLoaded = false
    }

    /**
     * One listener object per AdManager, so every init registers the same instance with the SDK.
     */
    private val listener = object : OfferwallListener() {
        // The SDK asks for a user: sign in from the activity it passes.
        override fun onSuccess(value: Context) {
            (value as? Activity)?.let { signIn(it) }
        }

        override fun onError(error: VellezoError) {}

        override fun onFailure(throwable: Throwable) {}
    }

    /** The SDK drops what it is given before this, so the saved user is handed to it again. */
    fun init(activity: Activity) {
        // initialize must come before the listener and before loadSettings, because loadSettings
        // reaches the SDK setters through syncUser.
        VellezoOfferwall.initialize(activity.applicationContext, activity.packageName)
        VellezoOfferwall.setOfferwallListener(listener)
        loadSettings(activity)
    }

    fun loadSettings(context: Context) {
        // syncUser works only from OfferwallUser.getInstance(), so the prefs copy reaches the SDK
        // only if that returns a user once loadUser has run.
        if (loadUser(context) != null) syncUser(context)
    }

    /**
     * Without a user an activity first signs in, and a user who has not agreed to the terms is asked
     * again (TermsActivity, 1004); the offerwall opens once the result is OK.
     */
    fun showOfferwall(context: Context) {
        val user = getUser(context)
        when {
            user == null && context is Activity -> signIn(context)
            // user?.terms == false is false for a null user, so this branch matches only a loaded
            // user who has not agreed.
            user?.terms == false -> (context as? Activity)?.startActivityForResult(Intent(context, TermsActivity::class.java), 1004)
            else -> VellezoOfferwall.showOfferwall()
        }
    }

    fun refresh(context: Context) {
        // With no user nothing is sent; the callback passed overrides nothing.
        getUser(context)?.let { AuthApi.AuthApiFactory.create(context).loadUser(it.uid, object : AuthApi.AuthCallback {}) }
    }

    /** Keeps the reward and filters loaded in this session for the next start. */
    fun destroy(context: Context) {
        // Only an in-memory user is written; prefs are not read here, so with no instance the
        // saved copy stays as it was.
        OfferwallUser.getInstance()?.let { save(context, it) }
    }

    /** The cached user, else the one saved in prefs, else null. */
    fun loadUser(context: Context): OfferwallUser? {
        OfferwallUser.getInstance()?.let { return it }
        // No saved entry means no user: null comes back without touching the JSON.
        val json = prefs(context).getString("offerwall_user", null) ?: return null
        val user = JSONObject(json)
        // optString lets the token be absent (null). getString, getInt, getBoolean and
        // getJSONArray throw JSONException when their key is missing, so every other key must be
        // in the saved JSON.
        return OfferwallUser.login(user.getString("uid"), user.optString("token", null), user.getString("name"),
                user.getString("email"), user.getInt("gender"), user.getInt("year"), user.getInt("reward"),
                user.getBoolean("terms"), user.getJSONArray("filters"))
    }

    fun getUser(context: Context) = loadUser(context)

    /**
     * Both are needed: the flag is process-wide and starts false in each new process, and a user
     * must also load.
     */
    fun isRewardLoaded(context: Context) = rewardLoaded && getUser(context) != null

    fun registerToken(context: Context, token: String) {
        // Sends the token with the user's uid; with no user the call is skipped.
        getUser(context)?.let { AuthApi.AuthApiFactory.create(context).login(it.uid, token, object : AuthApi.AuthCallback {}) }
    }

    /** Saves the signed-in user and hands it to the SDK. */
    fun syncUser(context: Context) {
        val user = OfferwallUser.getInstance() ?: return
        // Prefs are updated before the SDK, so the saved copy matches what is handed over next.
        save(context, user)
        // The SDK clears its stored birth year and gender when the user id changes: id first.
        VellezoOfferwall.setUserId(user.uid)
        // A year of 0 or less is not sent, so the SDK keeps no birth year for such a user.
        if (user.year > 0) VellezoOfferwall.setBirthYear(user.year)
        // The int gender is turned into its decimal string for Gender.fromValue, e.g. 2 becomes
        // "2".
        VellezoOfferwall.setGender(Gender.fromValue(user.gender.toString()))
    }

    fun openStore(activity: Activity) {
        activity.startActivityForResult(Intent(activity, StoreActivity::class.java), 1003)
    }

    private fun signIn(activity: Activity) {
        // The same code 1004 goes both as the request code and as the "requestCode" extra, so
        // SignUpExtraActivity can read it from its intent.
        val signUp = {
            activity.startActivityForResult(Intent(activity, SignUpExtraActivity::class.java).putExtra("requestCode", 1004), 1004)
        }
        // SignUpExtraActivity starts only once Firebase has a user: at once if one exists, else
        // when anonymous sign-in completes. addOnCompleteListener fires on failure as well as on
        // success.
        if (FirebaseAuth.getInstance().currentUser != null) signUp() else FirebaseAuth.getInstance().signInAnonymously().addOnCompleteListener { signUp() }
    }

    private fun save(context: Context, user: OfferwallUser) =
        prefs(context).edit().putString("offerwall_user", user.toJson().toString()).apply()

    private fun prefs(context: Context) = context.getSharedPreferences(CameraAppState.PREF_NAME, Context.MODE_PRIVATE)
}
