/*
 * Replaces every occurrence of each macro in turn: with a UID of "a b", ?u={UID} becomes ?u=a%20b.
 */
package co.vellezo.offerwall.helper

import android.net.Uri
import co.vellezo.offerwall.VellezoManager

/** Fills a landing URL's macros (`{UID}`, `{APP_ID}`, ... of [co.vellezo.offerwall.AdParams.toTemplateParams]) with URL-encoded values. */
object UrlResolver {
    fun resolve(url: String): String =
            VellezoManager.params.toTemplateParams().entries.fold(url) { resolved, (macro, value) ->
                resolved.replace(macro, Uri.encode(value))
            }
}
