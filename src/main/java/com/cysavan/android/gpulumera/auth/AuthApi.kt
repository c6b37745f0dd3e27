/*
 * Sends each account request as a JSON POST on one shared background thread and hands the parsed
 * reply back on the main thread. post does the transport and maps failures to codes. call adds the
 * AuthCallback sequence: onStart, then onResponse, then either a success step or onError. purchase
 * uses post directly with its own callback. Login and user replies also refresh the shared
 * OfferwallUser through updateUser.
 */
package com.cysavan.android.gpulumera.auth

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.cysavan.android.gpulumera.d.AdManager
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Client of the app's account server: sign-up, login, user, terms and purchase. Every call posts a
 * JSON object to `<base URL><call>` and the server answers `{"code", "message", "data"}`, where
 * code 0 is success and any other code is the server's error (100 auth, 110 request, 111 not
 * enough reward, 113 already purchased). 500 stands for a server failure and 1115 for no
 * connection. The base URL is a setting, the system property `gpulumera.auth.server`. Calls run
 * off the main thread, one at a time; callbacks run on the main thread.
 */
class AuthApi private constructor() {

    /**
     * All methods have empty defaults, so a caller overrides only the events it needs.
     */
    interface AuthCallback {
        fun onStart() {}
        fun onResponse(response: String) {}
        fun onResult(result: String) {}
        fun onSuccess(result: String) {}
        fun onTermsChecked(termsChecked: Boolean) {}
        fun onStateChange(isForTokenChange: Boolean) {}
        fun onError(statusCode: Int) {}
    }

    interface PurchaseCallback {
        fun onFailure(err: Int)
        /** An error that still carries data, e.g. the owned filters when already purchased. */
        fun onFailure(err: Int, response: String)
        fun onResponse(response: String)
    }

    object AuthApiFactory {
        /**
         * Every factory method makes a new instance and ignores the context; all instances share
         * the one executor.
         */
        fun create(context: Context) = AuthApi()

        fun getInstance(context: Context) = create(context)

        fun get(context: Context) = create(context)
    }

    companion object {
        /**
         * A single thread runs requests strictly in submission order, across all instances.
         */
        private val executor = Executors.newSingleThreadExecutor()
    }

    /** Gender and year of -1 are not given and are left out of the request. */
    fun signUp(uid: String, name: String?, email: String, gender: Int, year: Int, fcmToken: String, callback: AuthCallback) {
        // A null name is sent as an empty string.
        val body = JSONObject().put("uid", uid).put("name", name ?: "").put("email", email).put("fcm_token", fcmToken)
        if (gender != -1) body.put("gender", gender)
        if (year != -1) body.put("year", year)
        call("signup", body, callback) { callback.onSuccess(it) }
    }

    /** Registers the push token; the reply refreshes the cached user. */
    fun login(uid: String, fcmToken: String, callback: AuthCallback) =
        call("login", JSONObject().put("uid", uid).put("fcm_token", fcmToken), callback) {
            updateUser(it)
            // The state change is reported only after the cached user is updated.
            callback.onStateChange(true)
        }

    /** Refreshes the cached user's reward, terms and filters from the server. */
    fun loadUser(uid: String, callback: AuthCallback) =
        call("user", JSONObject().put("uid", uid), callback) {
            callback.onTermsChecked(updateUser(it).getBoolean("terms"))
        }

    fun updateTerms(uid: String, terms: Boolean, callback: AuthCallback) =
        call("terms", JSONObject().put("uid", uid).put("terms", terms), callback) { callback.onSuccess(it) }

    fun purchase(uid: String, level: Int, price: Int, callback: PurchaseCallback) =
        post("purchase", JSONObject().put("uid", uid).put("level", level).put("price", price), { code, reply ->
            when {
                code == 0 -> callback.onResponse(reply.toString())
                // A failure that carries a data field, such as already purchased, uses the
                // two-argument onFailure so the data reaches the caller.
                reply.has("data") -> callback.onFailure(code, reply.toString())
                else -> callback.onFailure(code)
            }
        }, { callback.onFailure(it) })

    private fun updateUser(response: String): JSONObject {
        val data = JSONObject(response).getJSONObject("data")
        // Without a current OfferwallUser, the data is only parsed and returned; nothing is cached
        // and rewardLoaded stays unchanged.
        OfferwallUser.getInstance()?.let {
            it.reward = data.getInt("reward")
            it.terms = data.getBoolean("terms")
            it.filters = data.optJSONArray("filters") ?: JSONArray()
            it.loadFilters()
            AdManager.rewardLoaded = true
        }
        return data
    }

    private fun call(path: String, body: JSONObject, callback: AuthCallback, onSuccess: (String) -> Unit) {
        // onStart runs on the caller's thread before the request is queued. onResponse then gets
        // every server reply, after which code 0 runs onSuccess and any other code runs onError.
        callback.onStart()
        post(path, body, { code, reply ->
            callback.onResponse(reply.toString())
            if (code == 0) onSuccess(reply.toString()) else callback.onError(code)
        }, { callback.onError(it) })
    }

    /** An HTTP failure is 500 (or its status below 500), no connection 1115, a reply that is not JSON 500. */
    private fun post(path: String, body: JSONObject, onReply: (Int, JSONObject) -> Unit, onError: (Int) -> Unit) {
        val baseUrl = System.getProperty("gpulumera.auth.server")
        if (baseUrl == null) {
            // Runs onError at once on the caller's thread, without touching the network.
            onError(1115)
            return
        }
        executor.execute {
            // The try yields a closure instead of calling back, so the blocking work stays here
            // and the callback runs later on the main thread.
            val result: () -> Unit = try {
                // A malformed base URL throws MalformedURLException, which is an IOException, so
                // it also reports 1115.
                val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
                val status = connection.responseCode
                // A status of 503 maps to 500, while 404 passes through as 404.
                if (status != HttpURLConnection.HTTP_OK) {
                    { onError(if (status >= 500) 500 else status) }
                } else {
                    // A body that is not JSON throws JSONException and gives 500; a JSON reply
                    // without a code field also reads as 500.
                    val reply = JSONObject(connection.inputStream.bufferedReader().use { it.readText() });
                    { onReply(reply.optInt("code", 500), reply) }
                }
            } catch (e: IOException) {
                { onError(1115) }
            } catch (e: JSONException) {
                { onError(500) }
            }
            // A Handler on the main looper delivers every outcome on the main thread.
            Handler(Looper.getMainLooper()).post(result)
        }
    }
}
