/*
 * Serves ads from a local store, refilling it from the remote source when it is empty, marked
 * dirty or expired. A successful remote list load saves the ads, stores per-reward-type totals of
 * still-open ads in Prefs, then answers from the local store. getTotalValidRewards reads those
 * totals, refetching when they are missing or stale. Single ads always come from the remote
 * source.
 */
package co.vellezo.offerwall.data.source

import co.vellezo.offerwall.VellezoOfferwall
import co.vellezo.offerwall.Prefs
import co.vellezo.offerwall.Prefs.Companion.PrefKey
import co.vellezo.offerwall.data.Ad
import co.vellezo.offerwall.data.RewardType
import co.vellezo.offerwall.data.source.AdDataSource.GetAdCallback
import co.vellezo.offerwall.data.source.AdDataSource.LoadAdListCallback
import co.vellezo.offerwall.utils.Logger2
import co.vellezo.offerwall.utils.RewardTypeManager
import org.json.JSONObject

class AdRepository(
    var localDataSource: LocalAdDataSource,
    var remoteDataSource: RemoteAdDataSource
) : AdDataSource {
    private var cacheIsDirtyFlag = false

    /**
     * Reads true while either the explicit flag is set or the remote source reports expiry, so
     * setting it false does not force cache use after expiry.
     */
    var cacheIsDirty: Boolean
        set(value) {
            cacheIsDirtyFlag = value
        }
        get() {
            return cacheIsDirtyFlag || remoteDataSource.isExpired()
        }

    override fun getAdList(from: String, callback: LoadAdListCallback) {
        // Both paths end in the local source's getAdList, since the remote path also answers from
        // the saved list.
        if (localDataSource.isEmpty() || cacheIsDirty) {
            getAdListFromRemoteDataSouce(from, callback)
        } else {
            localDataSource.getAdList(from, callback)
        }
    }

    fun getTotalValidRewards(callBack: (Map<RewardType, Int>) -> Unit) {
        // Stored totals are used only when present and TOOL_TIP_EXPIRED_AT is at or after the
        // server time; otherwise they are cleared and rebuilt through a remote load tagged
        // "tooltip".
        if (Prefs.getString(PrefKey.TOTAL_VALID_REWARDS) != null && Prefs.getLong(PrefKey.TOOL_TIP_EXPIRED_AT, 0) >= VellezoOfferwall.serverTime) {
            callBack.invoke(getTotalValidRewardsImpl())
        } else {
            Prefs.putString(PrefKey.TOTAL_VALID_REWARDS, null)
            getAdListFromRemoteDataSouce("tooltip", object : LoadAdListCallback {
                override fun onAdListLoaded(adList: List<Ad>) {
                    val rewards = getTotalValidRewardsImpl()
                    callBack(rewards)
                }

                // On failure the callback still runs, reading whatever totals remain stored after
                // the clearing above.
                override fun onDataNotAvailable(throwable: Throwable) {
                    val rewards = getTotalValidRewardsImpl()
                    callBack(rewards)
                }
            })
        }
    }

    private fun getTotalValidRewardsImpl(): Map<RewardType, Int> {
        val totalValidRewards = mutableMapOf<RewardType, Int>()
        try {
            val rewardMapJsonStr =
                Prefs.getString(PrefKey.TOTAL_VALID_REWARDS)
            val rewardJsonObj = JSONObject(rewardMapJsonStr)
            // Each key is a RewardType string made by toJsonString and each value its summed
            // reward; keys that fromJson cannot fully read are skipped.
            rewardJsonObj.keys().forEach { rewardTypeJsonStr ->
                RewardType.fromJson(rewardTypeJsonStr)?.let { rewardType ->
                    totalValidRewards[rewardType] = rewardJsonObj.getInt(rewardTypeJsonStr)
                }
            }
        } catch(e: Exception) {
            // Any parse error is logged and the entries gathered so far are returned, so missing
            // or malformed stored data yields an empty or partial map.
            Logger2.e(e.message)
        }
        return totalValidRewards
    }

    fun clearAll() {
        localDataSource.clear()
        cacheIsDirty = true
    }

    override fun getAd(id: Int, from: String, callback: GetAdCallback) {
        getAdFromRemoteDataSource(id, from, callback)
    }

    private fun getAdListFromRemoteDataSouce(from: String, callback: LoadAdListCallback) {
        remoteDataSource.getAdList(from, object : LoadAdListCallback {
            override fun onAdListLoaded(adList: List<Ad>) {
                cacheIsDirty = false

                // The list must be saved before the totals step, which reads it back through
                // getAdListWithSync.
                localDataSource.saveAdList(adList)
                // Stores the summed reward of the still-available ads per reward type
                try {
                    // Keeps ads that are not completed and have status NONE or NORMAL; open ads of
                    // reward type 1 worth 10 and 5 give that type's entry a total of 15.
                    localDataSource.getAdListWithSync()
                        .filter { !it.isCompleted && (it.adStatus == Ad.AdStatus.NONE || it.adStatus == Ad.AdStatus.NORMAL) }
                        .groupBy { it.rewardTypeId }
                        .let { it as Map<Int, List<Ad>> }
                        .let { rewardTypeIdAdsMap ->
                            val rewardTypeIds = rewardTypeIdAdsMap.keys
                            val rewardJsonObj = JSONObject()
                            rewardTypeIds.forEach { rewardTypeId ->
                                val ads = rewardTypeIdAdsMap[rewardTypeId]
                                ads?.let {
                                    val rewardType =
                                        RewardTypeManager.findRewardTypeById(rewardTypeId)
                                    // Reward types unknown to RewardTypeManager are left out of
                                    // the totals.
                                    if (rewardType != null) {
                                        val rewardTypeJsonStr = rewardType.toJsonString()
                                        // groupBy never yields an empty list, so reduce always has
                                        // an element.
                                        val totalReward = it.map { ad -> ad.reward }.reduce { acc, reward -> acc + reward }
                                        rewardJsonObj.put(rewardTypeJsonStr, totalReward)
                                    }
                                }
                            }
                            Prefs.putString(PrefKey.TOTAL_VALID_REWARDS, rewardJsonObj.toString())
                        }
                } catch (e: Exception) {
                    Logger2.e(e.message)
                }

                // Totals are written before this call, so a getTotalValidRewards callback reading
                // them sees the new values.
                localDataSource.getAdList(from, callback)
            }

            override fun onDataNotAvailable(throwable: Throwable) {
                callback.onDataNotAvailable(throwable)
            }
        })
    }

    private fun getAdFromRemoteDataSource(id: Int, from: String, callback: GetAdCallback) {
        remoteDataSource.getAd(id, from, object : GetAdCallback {
            override fun onAdLoaded(ad: Ad?) {
                callback.onAdLoaded(ad)
            }

            override fun onDataNotAvailable(throwable: Throwable) {
                callback.onDataNotAvailable(throwable)
            }
        })
    }
}
