/*
 * The server-backed ad source, adding an expiry check to the shared interface.
 */
package co.vellezo.offerwall.data.source

interface RemoteAdDataSource : AdDataSource {
    /** True once the ad list last loaded from the server is past its expiry. */
    fun isExpired(): Boolean
}
