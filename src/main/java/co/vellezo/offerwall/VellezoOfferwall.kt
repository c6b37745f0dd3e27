package co.vellezo.offerwall

import android.content.Context
import co.vellezo.offerwall.Prefs.Keys.Key.SERVER_TIME_GAP
import co.vellezo.offerwall.utils.Logger2

/**
 * VelleZo SDK initalization.
 */
object VellezoOfferwall {

    /** VellezoOfferwallSDK 가 Enable 상태인지 확인한다 */
    var isEnabled: Boolean = false
        private set

    /** 가장 먼저 수행할 설정들 */
    init {
        // Runs once, on first access to this object, so logging is on and isEnabled is true before
        // any caller can change them.
        setEnabled(true)
    }

    //region 초기화


    @JvmStatic
    @Synchronized
    fun initialize(context: Context?, appId: String?) = initializeWithPackage(context, appId, null)


    /**
     * context 가 없으면 아무것도 하지 않으며,
     * 초기화 중 발생한 예외는 로그로 남긴다.
     */
    @JvmStatic
    @Synchronized
    fun initializeWithPackage(context: Context?, appId: String?, packageName: String?) {
        // A null context is ignored silently, while VellezoManager.initialize would throw for it.
        if (context == null) return
        try {
            // Exceptions from VellezoManager, such as a missing app id, are caught here and only
            // logged, so callers never see them.
            VellezoManager.initialize(context, appId, packageName)
        } catch (e: Exception) {
            Logger2.debug("error= %s", e.message)
        }
    }

    //endregion 초기화



    @JvmStatic
    fun setEnabled(value: Boolean) {
        // One flag drives all four log levels together; there is no way here to enable only some
        // of them.
        isEnabled = value
        Logger2.setErrorEnabled(value)
        Logger2.setDebugEnabled(value)
        Logger2.setWarningEnabled(value)
        Logger2.setInfoEnabled(value)
    }


    //region App/User Info Setters

    /**
     * 유저 ID 를 갱신한다.
     * 기존 유저 ID 와 같다면 변경사항이 없으며
     * 유저 ID 가 변경되면, 내부 상태 체크를 통해 기존 캐시된 데이터들을 reset 한다.
     */
    @JvmStatic
    fun setUserId(uid: String?) {
        // Does nothing until the SDK is initialized, because manager is null before then.
        manager?.setUserIdValue(uid)  /// VellezoManager 에서 처리
    }

    /**
     * 현재 사용중인 userId 값을 반환한다.
     */
    @JvmStatic
    fun getUserId(): String? = manager?.params?.userId

    //endregion App/User Info Getter


    //region Offerwall Listener

    /**
     * Vellezo Offerwall 리스너를 등록한다.
     *
     * @see OfferwallListener
     */
    @JvmStatic
    fun setOfferwallListener(offerwallListener: OfferwallListener) {
        // Before initialization manager is null and the listener is dropped, not stored for later.
        manager?.listener = offerwallListener
    }

    /**
     * Vellezo 오퍼월의 설정된 리스너를 반환한다.
     *  @return Adison의 리스너
     */
    @JvmStatic
    val offerwallListener: OfferwallListener?
        get() = manager?.listener

    //endregion Offerwall Listener


    /** 테스트 모드 사용 여부를 설정한다 */
    @JvmStatic
    fun setTestingEnabled(enabled: Boolean) {
        manager?.testingEnabled = enabled
    }

    /** 기본 설정으로 오퍼월을 연다 */
    @JvmStatic
    fun showOfferwall() {
        manager?.openOfferwall()
    }


    //region 오퍼월 제목, 앱정보 설정

    /**
     * 자신의 앱에서 사용할 오퍼월 제목을 설정한다
     *
     * @param title 오퍼월 제목
     */
    @JvmStatic
    fun setTitle(title: String) {
        // Writes the shared object directly, so unlike the manager calls it takes effect even
        // before initialization.
        VellezoManager.offerwallTitle = title
    }




    /**
     * 유저 ID 가 설정되었을 때 호출될 리스너를 등록한다.
     */
    @JvmStatic
    fun setUserIdListener(listener: UserIdListener?) {
        VellezoManager.userIdListener = listener
    }




    /**
     * 현재 적용되고 있는 서버 시간
     * 저장된 서버 시간 차이를 더한 Epoch Milliseconds 값을 리턴
     */
    @JvmStatic
    val serverTime: Long
        get() = System.currentTimeMillis() + Prefs.getLong(SERVER_TIME_GAP, 0L)


    /**
     * Vellezo 서버 환경을 변경한다.
     *
     * @param server [Environment2] 값들 중 하나
     */
    @JvmStatic
    fun setServer(server: Environment2) {
        VellezoManager.serverType = server
    }

    /**
     * Ignored until initialized, since VellezoManager.setBirthYear returns early without params.
     */
    @JvmStatic
    fun setBirthYear(year: Int) {
        VellezoManager.setBirthYear(year)
    }

    /**
     * Also ignored before initialization, for the same reason as setBirthYear.
     */
    @JvmStatic
    fun setGender(gender: Gender) {
        VellezoManager.setGender(gender)
    }

    //endregion 오퍼월 제목, 앱정보 설정


    //region VellezoSDK 버젼 정보

    /**
     * VelleZo Offerwall SDK version string
     */
    val version: String
        get() = "1.0.54_glide_4.9.0"

    //endregion VellezoSDK 버젼 정보


    /**
     * @return VellezoManager 의 singleton 참조값을 반환한다.
     */
    @JvmStatic
    private val manager: VellezoManager?
        get() = VellezoManager.instance

}
