/*
 * Gathers the app, device and advertising details that the offerwall server receives, and turns
 * them into two string maps: one keyed by brace-wrapped placeholders for template substitution,
 * one keyed by query parameter names. A non-null context in the constructor leads to init, which
 * checks and trims the ids, starts a background thread that looks up the advertising id by
 * reflection, then reads package and Build data on the caller's thread. The advertising id arrives
 * later through setGoogleAdId, so maps built right after construction can still hold the initial
 * empty id and an is_lat of 0.
 */
package co.vellezo.offerwall

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import co.vellezo.offerwall.utils.Logger2
import java.lang.ref.WeakReference

class AdParams {

    /** 필수값 */
    var appId: String? = null
    private var packageName: String? = null



    /** 앱 정보 */
    private var appLabel: String? = null

    /**
     * 애플리케이션이 처음 디바이스에 설치 된 시간 정보 보유 (초)
     */
    private var firstInstallTime: Long = 0

    /**
     * 애플리케이션 버젼 값
     */
    private var versionCode: Int = 0
    private var versionName: String? = null

    /**
     * 애플리케이션을 설치한 스토어의 패키지 명
     */
    private var installerPackage: String? = null


    /** 디바이스 정보 */
    var deviceModel: String? = null
        private set          // android.os.Build.MODEL

    private var deviceBrand: String? = null    // android.os.Build.MANUFACTURER

    private var buildDisplay: String? = null   // android.os.Build.DISPLAY

    private var osArch: String? = null         // System.arch

    var osVersion: String? = null
        private set  // android.os.Build.VERSION.RELEASE


    /** 앱 설정 */
    var googleAdId: String? = ""
        private set
    /**
     * Neither map reads this flag; the is_lat value both maps send comes from limitAdTrackingFlag.
     */
    var limitAdTracking: Boolean = false
    /**
     * Sent as is_lat and {IS_LAT}: 1 when setGoogleAdId gets isLAT true, otherwise 0, and 0 until
     * the fetcher succeeds.
     */
    private var limitAdTrackingFlag: Int = 0

    var userId: String? = null

    /**
     * Default year kept until VellezoManager restores a stored year or setBirthYear changes it.
     */
    var birthYear = 1800
    var gender: Gender = Gender.UNKNOWN


    /**
     * With a null context init never runs, so appId, device fields and the rest stay null and both
     * maps carry empty strings for them.
     */
    constructor(c: Context?, appId: String?, pkg: String?) {
        c ?: return
        init(c, appId, pkg)
    }


    /**
     * Called by AdvertisingIdFetcher from its background thread once the reflective lookup
     * succeeds.
     */
    fun setGoogleAdId(googleAdId: String, isLAT: Boolean) {
        this.googleAdId = googleAdId
        this.limitAdTrackingFlag = if (isLAT) 1 else 0
    }

    fun init(c: Context, appId: String?, pkg: String?) {
        // A null or blank id logs and returns before anything is filled, device fields included.
        if (appId.isNullOrBlank() || pkg.isNullOrBlank()) {
            Logger2.error("Invalid parameters")
            return
        }
        try {
            this.appId = appId.trim()
            packageName = pkg.trim()

            // Started before the package reads so the advertising lookup runs off the calling
            // thread; its result lands later through setGoogleAdId.
            Thread(AdvertisingIdFetcher(c)).start()

            val pm = c.packageManager
            try {
                // A package the PackageManager can't find leaves appLabel null.
                appLabel = pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
            } catch (e: PackageManager.NameNotFoundException) {
                appLabel = null
            }

            try {
                val packageInfo = pm.getPackageInfo(pkg, 0)
                this.versionCode = packageInfo.versionCode
                versionName = packageInfo.versionName
                // PackageInfo gives milliseconds; dividing by 1000 stores seconds, e.g.
                // 1_500_000_000_123 ms becomes 1_500_000_000.
                firstInstallTime = packageInfo.firstInstallTime / 1000
            } catch (e: PackageManager.NameNotFoundException) {
                // Only versionCode is reset here; versionName and firstInstallTime keep whatever
                // they held.
                this.versionCode = 0
            }

            installerPackage = pm.getInstallerPackageName(pkg)

            deviceModel = Build.MODEL
            deviceBrand = Build.MANUFACTURER
            buildDisplay = Build.DISPLAY
            osArch = System.getProperty("os.arch")
            osVersion = Build.VERSION.RELEASE
        } catch (e: Exception) {
            Logger2.error("VelleZo params initalization failed")
            e.printStackTrace()
        }
    }

    /**
     * VelleZo Server 로 전송하는 Template 데이터
     *
     * @return Map 변환된 Query 파라미터
     */
    fun toTemplateParams(): HashMap<String, String> {
        // Every nullable value falls back to "", and the advertising id is placed under two
        // placeholders.
        return hashMapOf(
                "{SDK_VER}" to VellezoOfferwall.version,
                "{UID}" to (userId ?: ""),
                "{APP_ID}" to (appId ?: ""),
                "{DEVICE_MODEL}" to (deviceModel ?: ""),
                "{DEVICE_BRAND}" to (deviceBrand ?: ""),
                "{OS_VER}" to (osVersion ?: ""),
                "{GOOGLE_AD_ID}" to (googleAdId ?: ""),
                "{ADVERTISING_ID}" to (googleAdId ?: ""),
                "{IS_LAT}" to "$limitAdTrackingFlag",
                "{KEY}" to "KEY"
        )
    }

    fun toQueryParams(): HashMap<String, String> {
        // Unlike the template map, this adds enable_testing as "1" or "0" from
        // VellezoManager.testingEnabled and has no duplicate advertising id key.
        return hashMapOf(
                "sdk_ver" to VellezoOfferwall.version,
                "uid" to (userId ?: ""),
                "app_id" to (appId ?: ""),
                "device_model" to (deviceModel ?: ""),
                "device_brand" to (deviceBrand ?: ""),
                "os_ver" to (osVersion ?: ""),
                "google_ad_id" to (googleAdId ?: ""),
                "is_lat" to "$limitAdTrackingFlag",
                "enable_testing" to (if (VellezoManager.testingEnabled) "1" else "0"),
                "key" to "KEY"
        )
    }

    /**
     * Inner so run can call setGoogleAdId on the enclosing AdParams; the context is held weakly so
     * the thread does not keep it alive.
     */
    inner class AdvertisingIdFetcher(context: Context) : Runnable {
        private val contextRef: WeakReference<Context> = WeakReference(context)
        private lateinit var googleAdId: String
        private var limitAdTracking: Boolean = false

        override fun run() {
            try {
                // Get AdvertisingId
                val advertisingCln = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                // The advertising id client is reached through reflection, so its library is not
                // needed at compile time; if the class is absent, the exception is caught below
                // and googleAdId stays "".
                val advertisingIdMtd = advertisingCln.getDeclaredMethod("getAdvertisingIdInfo", Context::class.java)
                val adInfo = advertisingIdMtd.invoke(Array<Any>(1) {
                    Context::class.java
                }, this.contextRef.get())
                val infoCln = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient\$Info")
                val getIdMtd = infoCln.getDeclaredMethod("getId")
                googleAdId = getIdMtd.invoke(adInfo) as String
                val mGetLimitAdTrackingEnabledMtd = infoCln.getDeclaredMethod("isLimitAdTrackingEnabled")
                limitAdTracking = mGetLimitAdTrackingEnabledMtd.invoke(adInfo) as Boolean

                setGoogleAdId(googleAdId, limitAdTracking)
            } catch (e: Exception) {
                // Failures are only logged; no error reaches the caller.
                Logger2.error(e.message)
            } finally {
                this@AdParams.limitAdTracking = true
            }
        }
    }
}
