/*
 * Builds the detail-screen intent for an incoming link; the caller starts it, and a null result
 * means no intent.
 */
package co.vellezo.offerwall

import android.content.Context
import android.content.Intent
import android.net.Uri
import co.vellezo.offerwall.ui.activity.offerwalldetail.OfferwallDetailActivity

/** Maps an offerwall VIEW link to the screen it names: `...?ad_id=N` opens that offer's detail. */
object DeepLinkRouter {
    fun resolve(context: Context, uri: Uri?): Intent? {
        // A null link, a missing ad_id or a non-integer such as ad_id=abc all end here with null.
        val adId = uri?.getQueryParameter("ad_id")?.toIntOrNull() ?: return null
        return Intent(context, OfferwallDetailActivity::class.java).putExtra("AD_ID", adId)
    }
}
