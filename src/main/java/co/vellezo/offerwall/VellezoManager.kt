/*
 * Singleton that holds the SDK's shared state: AdParams, the AdRepository, a weak application
 * context, the install receiver, the listeners, the UI classes and the display strings. initialize
 * must run first: it stores the context, which makes isInitialized and instance report ready, then
 * setupSdk builds Prefs, the repository and AdParams, restores the saved user id, birth year and
 * gender, and registers the receivers and callbacks, and checkInstalledPackages reports packages
 * that are already present. The user setters skip work until params exists, while openOfferwall
 * and the serverType setter use repository directly. Changing the server or the user resets cached
 * data.
 */
package co.vellezo.offerwall

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.support.v4.app.TaskStackBuilder
import android.support.v4.content.ContextCompat
import co.vellezo.offerwall.Prefs.Keys.Key.BIRTH_YEAR
import co.vellezo.offerwall.Prefs.Keys.Key.GENDER
import co.vellezo.offerwall.Prefs.Keys.Key.USER_ID
import co.vellezo.offerwall.api.AdApi.ParticipateApi
import co.vellezo.offerwall.data.source.AdRepository
import co.vellezo.offerwall.data.source.local.InstallPackages
import co.vellezo.offerwall.data.source.local.MemoryCacheAdDataSource
import co.vellezo.offerwall.data.source.remote.CSServerAdDataSource
import co.vellezo.offerwall.receivers.InstallReceiver
import co.vellezo.offerwall.ui.DefaultRetryView
import co.vellezo.offerwall.ui.RetryView
import co.vellezo.offerwall.ui.activity.offerwalldetail.BaseOfferwallDetailFragment
import co.vellezo.offerwall.ui.activity.offerwalldetail.DefaultOfferwallDetailFragment
import co.vellezo.offerwall.ui.activity.offerwalllist.OfferwallListFragment as BaseOfferwallListFragment
import co.vellezo.offerwall.ui.activity.offerwalllist.DefaultOfferwallListFragment
import co.vellezo.offerwall.ui.activity.offerwalllist.OfferwallListActivity
import co.vellezo.offerwall.utils.Logger2
import java.lang.ref.WeakReference
import java.security.InvalidParameterException

object VellezoManager {

    /** SDK 초기화 설정값 */
    lateinit var params: AdParams

    /**
     * Created in setupSdk; as a lateinit property, reading it before then throws, so openOfferwall
     * and the serverType setter need initialize first.
     */
    lateinit var repository: AdRepository

    /** getContext 를 통해서 접근가능한 애플리케이션 컨텍스트 */
    private lateinit var applicationContext: WeakReference<Context>

    /**
     * Kept so a later registerInstallReceiver can unregister the previous receiver before adding a
     * new one.
     */
    private var installReceiver: InstallReceiver? = null

    /**
     * Read by AdParams.toQueryParams, which sends it as enable_testing.
     */
    var testingEnabled: Boolean = false

    var listener: OfferwallListener? = null
    var userIdListener: UserIdListener? = null


    var icon: Drawable? = null
    private val iconResId: Int = R.drawable.ic_cash_yellow

    var flag = false


    /** Class 값 초기화 */
    private val defaultListActivityClass = DefaultOfferwallListFragment::class.java
    private val defaultDetailFragmentClass = DefaultOfferwallDetailFragment::class.java
    private val defaultUiClass = DefaultRetryView::class.java

    /**
     * These default to the Default* classes above; callers may assign subclasses.
     */
    var listActivityClass: Class<out BaseOfferwallListFragment> = defaultListActivityClass
    var detailFragmentClass: Class<out BaseOfferwallDetailFragment> = defaultDetailFragmentClass
    var uiClass: Class<out RetryView> = defaultUiClass


    /** Setter or Getter 가 별도로 있는 프로퍼티 */
    @JvmStatic
    val instance: VellezoManager?
        get() = if (isInitialized) VellezoManager else null
    /**
     * True once initialize assigns applicationContext, which happens before setupSdk can throw for
     * a null app id, so params may still be missing; the setters below check ::params separately.
     */
    val isInitialized: Boolean
        get() = ::applicationContext.isInitialized


    /** Setter or Getter 가 없는 프로퍼티 */
    private var defaultEnabled: Boolean = true
    /**
     * Null once the weak reference is cleared, and callers return early in that case.
     */
    private val context: Context?
        get() = applicationContext.get()
    val isDefaultEnabled: Boolean
        get() = defaultEnabled


    /** 기본 Configuration 값 */
    var userIdLabel: String = "리워드"
    var label: String = ""
    var offerwallTitle = "오퍼월"
    var detailTitle = "상세 페이지"
    var termsTitle = "이용문의"
    var maxItems = 17


    /** 기본 셋팅 값이 포함된 프로퍼티 */
    var serverType: Environment2 = Environment2.Production
        set(value) {
            // Assigning the current value does nothing; a new value clears the repository, swaps
            // the endpoint and resets ParticipateApi.
            if (field != value) {
                field = value
                Logger2.debug("Server Change -> " + value.name)
                repository.clearAll()

                // Any value other than Development or Staging selects the production endpoint.
                serverConfig = when(field) {
                    Environment2.Development -> ServerConfig.development()
                    Environment2.Staging -> ServerConfig.staging()
                    else -> ServerConfig.production()
                }

                ParticipateApi.reset()
            }
        }

    /**
     * Only the serverType setter changes this.
     */
    var serverConfig: ServerConfig.Endpoint = ServerConfig.production()
        private set


    /** 리턴값이 있는 함수 */
    val highlightColor: Int
        get() {
            // Returns 0 when no context is available.
            val c = context ?: return 0
            return ContextCompat.getColor(c, R.color.colorVellezoHighLightText)
        }


    /** 메소드 */
    fun setAppId(appId: String) {
        // Writes params directly, so it needs setupSdk to have created params.
        params.appId = appId
    }



    fun setUserIdValue(userId: String?) {
        // Does nothing before params exists or when the id is unchanged, so the cache is not reset
        // for a repeated id.
        if (!::params.isInitialized ||
            params.userId == userId) {
            return
        }

        params.userId = userId

        /** 참여데이터 체크 여한 설정 */
        repository.cacheIsDirty = true

        // Runs before putString, so the new user id is written after the clear.
        Prefs.clear()

        /** 유저 ID 가 있으면 리스너에 알린다. */
        if (userId != null) {
            // Only a non-null id notifies the listener, but a null id is still saved.
            userIdListener?.success()
        }
        /** 유저아이디를 로컬에 저장 */
        Prefs.putString(USER_ID, userId)
    }

    fun isPackageInstalled(packageName: String): Boolean {
        val c = context ?: return false
        try {
            // A missing package throws NameNotFoundException, which is caught and gives false.
            if (c.packageManager.getPackageInfo(packageName, 0)
                    .packageName == packageName) return true
        } catch (ignored: PackageManager.NameNotFoundException) { }
        return false
    }

    fun openOfferwall(
            targetAdId: Int? = null,
            keepParent: Boolean = true,
            taskBuilder: TaskStackBuilder? = null) {
        // The cache is cleared before the context check, so it is emptied even when no activity
        // can be started.
        repository.clearAll()
        val c = context ?: return
        val intent = Intent(c, OfferwallListActivity::class.java).apply {
            // NEW_TASK is needed because the activity is started from the application context
            // rather than an activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // Both extras are added only with a target ad id; keepParent is dropped otherwise.
            targetAdId?.let {
                putExtra("AD_ID", it)
                putExtra("EXTRA_KEEP_PARENT", keepParent)
            }
        }
        // With a builder, the intent is appended to its stack and the whole stack is started;
        // without one, only this activity starts.
        taskBuilder?.apply {
            addNextIntent(intent)
            startActivities()
        } ?: c.startActivity(intent)
    }


    //region init
    @Synchronized
    fun initialize(context: Context?, appId: String? = null, packageName: String? = null): Boolean {
        // A second call returns false and leaves existing state untouched.
        if (instance != null) {
            Logger2.debug("VelleZo is already initialized")
            return false
        }
        // Throws for a null context; VellezoOfferwall's wrappers catch and log such exceptions.
        if (context == null) throw InvalidParameterException(
            "VelleZo must be initialized with a valid context")
        Logger2.debug("Initializing VelleZo version ${VellezoOfferwall.version}")

        // Holding the application context, not the one passed in, keeps a caller's activity from
        // being retained here.
        applicationContext = WeakReference(context.applicationContext)

        setupSdk(appId, packageName)
        checkInstalledPackages()
        return true
    }


    private fun setupSdk(appId: String?, packageName: String?) {
        val c = context ?: return

        /** 로컬 쉐어드 초기화 */
        Prefs.init(c)


        /** 기본적인 오퍼월 참여 데이터 Manager 개체 생성 */
        repository = AdRepository(
            MemoryCacheAdDataSource(),
            CSServerAdDataSource()
        )


        /** 기본적인 셋팅 정보를 가져온다 */
        if (appId == null) throw InvalidParameterException(
            "VelleZo must be initialized with a valid app id")
        // A null or blank package name falls back to the host app's own package.
        val pkgName = if (packageName.isNullOrBlank()) c.packageName else packageName


        // Constructing AdParams also starts its advertising id thread.
        params = AdParams(c, appId, pkgName)
        params.userId = Prefs.getString(USER_ID)


        // Int.MIN_VALUE marks a year that was never stored, so AdParams keeps its default of 1800.
        val birthYear = Prefs.getInt(BIRTH_YEAR, Int.MIN_VALUE)
        if (birthYear != Int.MIN_VALUE) {
            params.birthYear = birthYear
        }

        /** 성별 업데이트 */
        val gender = Prefs.getString(GENDER)
        // A missing stored string, or a null result from Gender.fromValue, gives UNKNOWN.
        params.gender = gender?.let { Gender.fromValue(gender) } ?: Gender.UNKNOWN


        /** 앱 아이디 설정 */
        setAppId(appId)

        /**
         * 설치 체크 시작 (O 버젼 이상)
         * 1. 기존 InstallReceiver 여부 체크
         * 2. 기존 InstallReceiver 제거,
         * 3. 새 InstallReceiver 를 등록
         * 4. 매니저에 참조 설정
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Installs are watched by a receiver registered at runtime, only on Android O and
            // above.
            registerInstallReceiver(c)
        }


        /** 액티비티 라이프사이클 콜백 등록 */
        val application = c as? Application ?: return
        // A context that is not an Application skips lifecycle callback registration.
        application.registerActivityLifecycleCallbacks(VellezoLifecycleCallbacks)
    }



    private fun registerInstallReceiver(context: Context) {
        installReceiver?.let {
            try {
                // Unregister failures are ignored, so re-registration goes ahead.
                context.unregisterReceiver(it)
            } catch (ignored: Exception) { }
            installReceiver = null
        }

        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            // Package broadcasts carry a package: data URI, so the filter needs this scheme to
            // match them.
            addDataScheme("package")
        }
        val receiver = InstallReceiver()
        context.registerReceiver(receiver, filter)
        installReceiver = receiver
    }



    private fun checkInstalledPackages() {
        val c = context ?: return
        // The list from InstallPackages may be null; each listed package already on the device is
        // passed to InstallReceiver.onPackageInstalled at startup.
        val packagesInstalled = InstallPackages.getPackages(c)
        packagesInstalled?.forEach {
            if (isPackageInstalled(it))
                InstallReceiver.onPackageInstalled(c, it)
        }
    }



    fun isPlayStoreInstalled(): Boolean {
        val c = context ?: return false
        val marketIntent = Intent().apply {
            action = Intent.ACTION_VIEW
            // Probes a market details URI and returns true only if a resolving activity belongs to
            // the package com.android.vending.
            data = Uri.parse("market://details?id=com.google.android.youtube")
        }
        val resolvedActivities = c.packageManager.queryIntentActivities(marketIntent, 0)
        for (activity in resolvedActivities) {
            if (activity.activityInfo.packageName == "com.android.vending") {
                return true
            }
        }
        return false
    }



    fun setBirthYear(birthYear: Int) {
        // Same guard as setUserIdValue; the year is also saved to Prefs, which setupSdk reads back
        // on the next start.
        if (!::params.isInitialized ||
            params.birthYear == birthYear) {
            return
        }

        params.birthYear = birthYear
        Logger2.debug("Set BirthYear : $birthYear")
        Prefs.putInt(BIRTH_YEAR, birthYear)
    }

    fun setGender(gender: Gender) {
        if (!::params.isInitialized ||
            params.gender == gender) {
            return
        }

        params.gender = gender
        Logger2.debug("Set Gender : $gender")
        // The stored gender.value is what setupSdk turns back into a Gender through
        // Gender.fromValue.
        Prefs.putString(GENDER, gender.value)
    }
    //endregion init
}
