/*
 * Persists one JSON record per package, holding ad_id and click_key and keyed by package name, so
 * a later install can be matched to its click.
 */
package co.vellezo.offerwall.data.source.local

import android.content.Context
import org.json.JSONObject

/**
 * The click keys of cost-per-install offers the user took part in, by package name, kept until
 * the install postback is through (SharedPreferences "vellezo_install_packages").
 */
object InstallPackages {

    private fun prefs(context: Context) =
            context.getSharedPreferences("vellezo_install_packages", Context.MODE_PRIVATE)

    /**
     * Every key in this file is a package name; an empty file gives an empty list, never null.
     */
    fun getPackages(context: Context): List<String>? = prefs(context).all.keys.toList()

    fun getClickKey(context: Context, packageName: String): String? =
            prefs(context).getString(packageName, null)?.let { JSONObject(it).optString("click_key", null) }

    fun insertPackageInfo(context: Context, adId: Int, packageName: String?, clickKey: String) {
        packageName ?: return
        val info = JSONObject().put("ad_id", adId).put("click_key", clickKey)
        // Taking part again in an offer for the same package overwrites the earlier click key.
        prefs(context).edit().putString(packageName, info.toString()).apply()
    }

    fun deletePackageInfo(context: Context, packageName: String) {
        prefs(context).edit().remove(packageName).apply()
    }
}
