/*
 * Ad holds one offerwall ad as read by Gson, with computed views over its raw fields. Title,
 * subtitle and view-item texts go through replaceMacro on every read, which fills reward
 * placeholders from the reward type found by rewardTypeId or from VellezoManager labels. isVisible
 * combines showStatus and completion with isFiltered. isFiltered checks OS version, installed
 * packages, gender and age against filter. adStatus, isNew and nextParticipateAt are derived from
 * private or serialized backing values.
 */
package co.vellezo.offerwall.data

import co.vellezo.offerwall.VellezoManager
import co.vellezo.offerwall.Gender
import co.vellezo.offerwall.utils.ExpressionUtils
import co.vellezo.offerwall.utils.RewardTypeManager

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.regex.Pattern

open class Ad {
    var id = 0
    var campaignId = 0
    var thumbImage: String? = null
    var reward = 0
    var title: String? = null
        get() = replaceMacro(field)
    var subtitle: String? = null
        get() = replaceMacro(field)
    var deeplink: String? = null
    var adTypeCode: String? = null
    /** 참여 여부. 0보다 클 경우 참여함 */
    var completed = 0
    /**
     * RandomPriorityAdapter adds a random amount in [0, 0.001) to each parsed value, so two ads
     * sent with priority 5 read as slightly different values.
     */
    @JsonAdapter(RandomPriorityAdapter::class)
    var priority = 0f
    /** 0이면 노출, 1이면 참여한 항목만 노출, -1이면 테스트 모드에서만 노출 */
    var showStatus = 0
    var packageName: String? = ""

    /**
     * replaceMacro looks this id up in RewardTypeManager and keeps the VellezoManager labels when
     * the lookup returns null.
     */
    var rewardTypeId = -1

    @SerializedName("filters")
    var filter: FiltersInfo? = null

    @SerializedName("next_participate_time")
    var nextParticipateStr: String? = null

    @SerializedName("ad_status")
    private var adStatusValue: Int = AdStatus.NONE.value

    /**
     * The getter ignores its backing field and decodes adStatusValue, so an unknown number such as
     * 7 reads as NONE. The setter writes both values, so the serialized number follows.
     */
    @SerializedName("ignore_serialized_ad_status")
    var adStatus: AdStatus = AdStatus.NONE
        get() = AdStatus.fromValue(adStatusValue)
        set(value) {
            field = value
            adStatusValue = field.value
        }

    @SerializedName("view_items")
    var viewItemsInfo: ViewItemsInfo? = null
        get() {
            // The stored ViewItemsInfo is changed in place on every read, so later reads
            // substitute again into text that has already been replaced.
            return field?.let {
                field?.title = replaceMacro(it.title)
                field?.subtitle = replaceMacro(it.subtitle)
                field?.callToAction = replaceMacro(it.callToAction)
                field?.eventNotice = replaceMacro(it.eventNotice)
                field?.noticeDetail = replaceMacro(it.noticeDetail)
                field
            }
        }

    @SerializedName("new_badge")
    private var newBadge: Int = 0

    /**
     * Only a newBadge of exactly 1 reads as true. The JvmName gives Java callers a setter named
     * setIsNew.
     */
    @set:JvmName("setIsNew")
    var isNew: Boolean
        get() = newBadge == 1
        set(new) {
            newBadge = if (new) 1 else 0
        }

    /**
     * Reads never use the stored Long. The getter parses nextParticipateStr each time, and the
     * setter formats the epoch milliseconds into it, storing null if formatting fails.
     */
    var nextParticipateAt: Long = 0
        set(value) {
            field = value
            nextParticipateStr = try {
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(field)
            } catch (e: Exception) {
                null
            }
        }
        get() {
            // A missing string or a parse failure makes the getter return 0.
            val nextParticipateStr = nextParticipateStr ?: return 0
            return try {
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                    .parse(nextParticipateStr).time
            } catch (e: Exception) {
                0
            }
        }

    /** 참여한 적이 있는지 여부 */
    val isCompleted: Boolean
        get() = completed > 0

    /**
     * This is the reward still to be earned, and it becomes 0 once the ad is completed.
     */
    val accumulableReward: Int
        get() = if (!isCompleted) reward else 0

    /** CPI 여부 */
    val isCostPerInstall: Boolean
        get() = adTypeCode?.let {
            it.uppercase() == "CPI"
        } ?: false

    /**
     * With showStatus 0 the ad shows when its filters pass or it is already completed. With 1 it
     * shows only when completed. With -1 it uses the same test as 0, but only while testingEnabled
     * is set. Any other value hides the ad.
     */
    fun isVisible(gender: Gender = Gender.UNKNOWN, birthYear: Int): Boolean {
        return showStatus == 0 && (isAvaialble(gender, birthYear) || isCompleted)
                || showStatus == 1 && isCompleted
                || showStatus == -1 && VellezoManager.testingEnabled && (isAvaialble(gender, birthYear) || isCompleted)
    }

    fun isAvaialble(gender: Gender = Gender.UNKNOWN, birthYear: Int): Boolean {
        return !isFiltered(gender, birthYear)
    }

    /**
     * Failing any single check filters the ad out.
     */
    fun isFiltered(gender: Gender = Gender.UNKNOWN, birthYear: Int): Boolean {
        return !isPassedTargetOsVer() ||
                !isPassedTargetPackages() ||
                !isPassedDeTargetGender(gender) ||
                !isPassedTargetAge(birthYear)
    }

    /**
     * An empty list, a missing filter or an exception all count as passing.
     */
    private fun isPassedDeTargetGender(gender: Gender): Boolean {
        return try {
            filter?.detargetGenders?.run {
                if (isNotEmpty())
                    !contains(gender.types)
                else
                    true
            } ?: true
        } catch (e: Exception) {
            true
        }
    }

    /**
     * userAge is the current calendar year minus birthYear. Unlike the gender check, an exception
     * here fails the check.
     */
    private fun isPassedTargetAge(birthYear: Int): Boolean {
        return try {
            (filter?.targetAges ?: arrayOf()).run {
                if (isNotEmpty()) {
                    val currentYear = Calendar.getInstance().get(Calendar.YEAR)
                    val userAge: Int = currentYear - birthYear
                    this.forEach {
                        if (it.from <= userAge && it.to >= userAge)
                            // This return exits isPassedTargetAge itself, so the first range that
                            // contains the age inclusively makes the check pass.
                            return true
                    }
                    false
                } else
                    true
            }
        } catch (e: Exception) {
            false
        }
    }

    private fun isPassedTargetOsVer(): Boolean {
        return filter?.targetMinOsVer?.let {
            if (it.isNotBlank())
                // The comparison uses Version ordering and needs VellezoManager.params.osVersion
                // to be non-null.
                Version(VellezoManager.params.osVersion!!) >= Version(it)
            else
                true
        } ?: true
    }

    private fun isPassedTargetPackages(): Boolean {
        return try {
            filter?.targetPackages?.let {
                if (it.isNotBlank()) {
                    // Each {package.name} token is swapped for 1.0 when that package is installed
                    // and 0.0 otherwise. For example, "{a.b}*{c.d}" with only a.b installed
                    // becomes "1.0*0.0".
                    val pat = Pattern.compile("\\{[a-zA-Z0-9_]+([.a-zA-Z0-9_])*\\}")
                    val m = pat.matcher(it)
                    var expPackages = it
                    while (m.find()) {
                        val pkgWithBrace = m.group()
                        val pkg = pkgWithBrace.replace("{", "").replace("}", "")
                        val result = if (VellezoManager.isPackageInstalled(pkg)) {
                            "1.0"
                        } else {
                            "0.0"
                        }
                        // replace substitutes every occurrence of the token, so a package that
                        // appears twice is handled at once.
                        expPackages = expPackages.replace(pkgWithBrace, result)
                    }
                    // The check passes only when the evaluated result equals exactly 1.0. Any
                    // exception fails it.
                    ExpressionUtils.evaluate(expPackages) == 1.0
                } else
                    true
            } ?: true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 템플릿에서 string에 대한 매크로를 처리한다.
     *
     * @param templateStr 매크로가 포함된 string
     */
    fun replaceMacro(templateStr: String?): String? {
        var replaced = templateStr
        templateStr?.let {
            val rewardStrColor = try {
                // The ARGB colour drops its alpha byte. For example, 0xFF3366CC gives "ff3366cc"
                // and then "#3366cc". An exception leaves an empty string.
                var hex = Integer.toHexString(VellezoManager.highlightColor)
                hex = if (hex.length > 6) "#" + hex.substring(2, 8) else "#$hex"
                hex
            } catch (e: Exception) {
                ""
            }

            var userLabel = VellezoManager.userIdLabel
            var unitLabel = VellezoManager.label

            val rewardType = RewardTypeManager.findRewardTypeById(rewardTypeId)
            if (rewardType != null) {
                userLabel = rewardType.name
                unitLabel = rewardType.unit
            }
            // A blank template is returned unchanged.
            if (it.isNotBlank()) {
                // The name is left out when it equals the unit. With reward 1500, name "Point" and
                // unit "P", this gives "Point 1,500P". With both labels "P", it gives " 1,500P".
                // The %,d grouping follows the default locale.
                val rewardStrMark =
                    String.format(
                        "<font color='$rewardStrColor'>${if (userLabel == unitLabel) "" else userLabel} %,d$unitLabel</font>",
                        reward
                    )
                replaced = it.replace("{REWARD_STR_MARK}", rewardStrMark)

                val rewardStr =
                    String.format("${if (userLabel == unitLabel) "" else userLabel} %,d$unitLabel", reward)
                replaced = replaced?.replace("{REWARD_STR}", rewardStr)

                val rewardUnit = String.format("%,d", reward)
                replaced = replaced?.replace("{REWARD}", rewardUnit)

                replaced = replaced?.replace("{REWARD_NAME}", userLabel)
                replaced = replaced?.replace("{REWARD_UNIT}", unitLabel)
                replaced = replaced?.replace("{UNIT}", userLabel)
            }
        }
        return replaced
    }

    enum class AdStatus(var value: Int) {
        NONE(-1),
        NORMAL(0),
        EXCEED_TIME_CAP(1),
        END(2);

        companion object {
            /**
             * fromValue searches the constants one by one, and any unmatched value maps to NONE.
             */
            fun fromValue(value: Int): AdStatus {
                return values().filter {
                    it.value == value
                }.firstOrNull() ?: NONE
            }
        }
    }
}
