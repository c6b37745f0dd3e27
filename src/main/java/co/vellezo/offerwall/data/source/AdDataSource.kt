/*
 * Contract for fetching one ad or the ad list asynchronously, with the result or a failure
 * delivered through callbacks; from is passed on to the source.
 */
package co.vellezo.offerwall.data.source

import co.vellezo.offerwall.data.Ad

interface AdDataSource {
    interface LoadAdListCallback {
        fun onAdListLoaded(adList: List<Ad>)
        fun onDataNotAvailable(throwable: Throwable)
    }

    interface GetAdCallback {
        fun onAdLoaded(ad: Ad?)
        fun onDataNotAvailable(throwable: Throwable)
    }

    fun getAd(id: Int, from: String, callback: GetAdCallback)
    fun getAdList(from: String, callback: LoadAdListCallback)
}
