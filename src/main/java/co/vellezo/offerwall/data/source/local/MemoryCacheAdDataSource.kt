/*
 * Stores ads in an in-memory map keyed by id; readers get either the raw list or a filtered,
 * priority-sorted copy through the callback.
 */
package co.vellezo.offerwall.data.source.local

import co.vellezo.offerwall.VellezoManager
import co.vellezo.offerwall.data.Ad
import co.vellezo.offerwall.data.source.AdDataSource
import co.vellezo.offerwall.data.source.LocalAdDataSource

/**
 * The ad list kept in memory for this process. It hands out only the ads that are visible to the
 * user ([Ad.isVisible] with the user's gender and birth year), highest priority first.
 */
class MemoryCacheAdDataSource : LocalAdDataSource {

    /**
     * Insertion order follows the server's list, and sortedByDescending is stable, so ads of equal
     * priority keep that order.
     */
    private val ads = LinkedHashMap<Int, Ad>()

    override fun getAd(id: Int, from: String, callback: AdDataSource.GetAdCallback) {
        // An id not in the cache is reported as null.
        callback.onAdLoaded(ads[id])
    }

    override fun getAdList(from: String, callback: AdDataSource.LoadAdListCallback) {
        val params = VellezoManager.params
        callback.onAdListLoaded(getAdListWithSync()
                .filter { it.isVisible(params.gender, params.birthYear) }
                .sortedByDescending { it.priority })
    }

    override fun getAdListWithSync(): List<Ad> = ads.values.toList()

    override fun saveAd(ad: Ad) {
        ads[ad.id] = ad
    }

    /**
     * Replaces the whole cache; a repeated id keeps its last copy.
     */
    override fun saveAdList(adList: List<Ad>) {
        ads.clear()
        adList.forEach { saveAd(it) }
    }

    override fun clear() = ads.clear()

    override fun isEmpty() = ads.isEmpty()
}
