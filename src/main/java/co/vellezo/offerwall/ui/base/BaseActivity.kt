/*
 * Base activity for the offerwall screens. It keeps VellezoManager usable after the process is
 * killed by writing the app id and user id into the saved state and reading them back in onCreate,
 * before subclasses continue their own setup.
 */
package co.vellezo.offerwall.ui.base

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import co.vellezo.offerwall.VellezoManager
import co.vellezo.offerwall.R
import co.vellezo.offerwall.utils.Logger2

open class BaseActivity : AppCompatActivity() {

    /**
     * After the process is killed, re-initialise VellezoManager with the saved app id and reapply
     * the saved user id.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme_NoActionBar)
        super.onCreate(savedInstanceState)
        // Only a saved bundle that holds APP_ID triggers the restore; a first launch has no
        // bundle.
        if (savedInstanceState != null && savedInstanceState.containsKey("APP_ID")) {
            val appId = savedInstanceState.getString("APP_ID")
            try {
                // Initialization is skipped when it is already done, but the saved user id is
                // applied in both cases.
                if (!VellezoManager.isInitialized)
                    VellezoManager.initialize(this.applicationContext, appId)
                val uid = savedInstanceState.getString("UID", null)
                if (uid != null) {
                    VellezoManager.params.userId = uid
                    Logger2.log("load uid from state : " + VellezoManager.params.userId)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation behaves the same as pressing back.
        onBackPressed()
        return true
    }

    override fun onSaveInstanceState(outState: Bundle) {

        // These keys must match the ones read back in onCreate.
        outState.putString("APP_ID", VellezoManager.params.appId)
        outState.putString("UID", VellezoManager.params.userId)

        super.onSaveInstanceState(outState)
    }


}
