/*
 * Local ad store that adds a synchronous read, saving, clearing and an emptiness check to
 * AdDataSource.
 */
package co.vellezo.offerwall.data.source

import co.vellezo.offerwall.data.Ad

interface LocalAdDataSource : AdDataSource {
    fun getAdListWithSync(): List<Ad>
    fun saveAd(ad: Ad)
    fun saveAdList(adList: List<Ad>)
    fun clear()
    fun isEmpty(): Boolean
}
