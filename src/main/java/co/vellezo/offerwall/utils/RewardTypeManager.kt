/*
 * Holds one shared list of reward types, replaced directly through setRewardTypes or by parsing a
 * JSON array string, and answers lookups by id or highest priority.
 */
package co.vellezo.offerwall.utils

import co.vellezo.offerwall.data.RewardType
import co.vellezo.offerwall.utils.Logger2 as Logger
import org.json.JSONArray

object RewardTypeManager {

    private var rewardTypes: List<RewardType> = emptyList()
    private var rewardTypesJson: String = ""

    fun updateFromJson(rewardTypeJson: String) {
        // Identical input returns early, so repeated refreshes with unchanged JSON skip reparsing.
        if (rewardTypesJson == rewardTypeJson) return
        rewardTypesJson = rewardTypeJson

        val jsons = JSONArray(rewardTypesJson)
        val rewardTypes = ArrayList<RewardType>()

        for (i in 0 until jsons.length()) {
            // entries that cannot be parsed are skipped
            RewardType.fromJson(jsons.getString(i))?.let {
                rewardTypes.add(it)
            }
        }

        setRewardTypes(rewardTypes)
    }


    fun setRewardTypes(rewardTypes: List<RewardType>) {
        this.rewardTypes = rewardTypes

        Logger.debug("Reward Type Cnt : ${this.rewardTypes.size}")
    }

    fun findRewardTypeById(id: Int) : RewardType? {
        return rewardTypes.firstOrNull { it.id == id }
    }

    // 리워드 정렬 우선순위에 따라 가장 높은 RewardType 반환
    fun getTopPriorityRewardType() : RewardType {
        // first() throws NoSuchElementException when no reward types are loaded.
        return rewardTypes.sortedWith(RewardPriorityComparator()).first()
    }

    class RewardPriorityComparator : Comparator<RewardType> {
        override fun compare(o1: RewardType, o2: RewardType): Int {
            // Arguments are swapped so higher priority sorts first, e.g. priorities 1 and 5 order
            // as 5, 1.
            return compareValues(o2.priority, o1.priority)
        }
    }
}
