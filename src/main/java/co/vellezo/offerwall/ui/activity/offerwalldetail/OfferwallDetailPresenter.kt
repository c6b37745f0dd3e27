/*
 * Drives the detail screen for one ad id. It loads the ad through AdRepository and keeps the last
 * matching one. On a participation request it checks that ad locally before calling the
 * participate API and sending the view to the landing URL. subscribe and unsubscribe pair the load
 * with a local broadcast receiver, and failures go both to the view and to the VellezoManager
 * listener.
 */
package co.vellezo.offerwall.ui.activity.offerwalldetail

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v4.content.LocalBroadcastManager

import co.vellezo.offerwall.VellezoManager
import co.vellezo.offerwall.api.AdApi.ParticipateApi as AdApi
import co.vellezo.offerwall.data.Ad
import co.vellezo.offerwall.data.VellezoError
import co.vellezo.offerwall.data.Participate
import co.vellezo.offerwall.data.source.AdDataSource
import co.vellezo.offerwall.data.source.AdRepository
import co.vellezo.offerwall.data.source.local.InstallPackages
import co.vellezo.offerwall.helper.UrlResolver

import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

import java.io.IOException

import retrofit2.HttpException

/**
 * Listens to user actions from the UI ([OfferwallDetailContract.View]), retrieves the data and updates the
 * UI as required.
 */
class OfferwallDetailPresenter(private val adId: Int,
                               private val adRepository: AdRepository,
                               private val view: OfferwallDetailContract.View,
                               private val context: Context) : OfferwallDetailContract.Presenter {

    private var mCurrentAd: Ad? = null
    private val disposables = CompositeDisposable()
    /**
     * Set by a failed load or a participation error; cleared by a matching load or a successful
     * participate call, and while set, subscribe skips its load.
     */
    private var isNetworkDisabled: Boolean = false
    /**
     * False until subscribe makes its first load, which passes "ad_list"; later subscribe loads
     * pass "refresh".
     */
    private var isFirstLoading: Boolean = false

    /**
     * A "postback_complete" local broadcast received while subscribed reloads the ad as a refresh,
     * even when isNetworkDisabled is set.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            loadData("refresh")
        }
    }

    init {
        view.setPresenter(this)
    }

    public override fun subscribe() {
        if (!isNetworkDisabled) {
            var from = ""
            if (!isFirstLoading) {
                from = "ad_list"
                isFirstLoading = true
            } else {
                from = "refresh"
            }
            loadData(from)
        }
        // Registered on every subscribe, including when the load is skipped, and removed again in
        // unsubscribe.
        val filter = IntentFilter("postback_complete")
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, filter)
    }

    public override fun unsubscribe() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver)
    }

    override fun loadData(from: String) {
        view.setLoadingIndicator(true)
        adRepository.getAd(adId, from, object : AdDataSource.GetAdCallback {
            override fun onAdLoaded(ad: Ad?) {
                view.setLoadingIndicator(false)

                if (!view.isActive()) {
                    return
                }

                // A null ad only clears the indicator. An ad with another id, e.g. 12 when adId is
                // 7, shows the network error view and the configured default title instead of the
                // detail.
                if (ad != null) {
                    if (ad.id == adId) {
                        isNetworkDisabled = false
                        view.hideNetworkErrorView()
                        mCurrentAd = ad
                        view.loadAdDetail(ad)
                    } else {
                        view.showNetworkErrorView()
                        view.setActionBarTitle(VellezoManager.detailTitle)
                    }
                }

            }

            override fun onDataNotAvailable(t: Throwable) {
                if (!view.isActive()) {
                    return
                }
                view.setLoadingIndicator(false)
                isNetworkDisabled = true
                view.showNetworkErrorView()

                val listener = VellezoManager.listener
                listener?.onFailure(t)
            }
        })
    }

    override fun requestParticipate() {
        // Checks run in order and the first match ends the request: no loaded ad, time cap
        // reached, already completed, then an install ad whose package is present. Only the
        // time-cap case skips the listener.
        val ad = mCurrentAd
        if (ad == null) {
            VellezoManager.listener?.onError(VellezoError(304, "해당 광고를 찾을 수 없습니다."))
            return
        }
        if (ad.adStatus == Ad.AdStatus.EXCEED_TIME_CAP) {
            view.showMessage(OfferwallDetailContract.View.MessageType.EXCEED_TIME_CAP)
            return
        }
        if (ad.isCompleted) {
            VellezoManager.listener?.onError(VellezoError(309, "이미 참여한 이벤트 입니다."))
            view.showMessage(OfferwallDetailContract.View.MessageType.ALREADY_DONE)
            return
        }
        // packageName is asserted non-null for install ads, so an install ad without one throws
        // here.
        if (ad.isCostPerInstall && VellezoManager.isPackageInstalled(ad.packageName!!)) {
            VellezoManager.listener?.onError(VellezoError(310, "앱이 이미 설치되어 있습니다."))
            view.showMessage(OfferwallDetailContract.View.MessageType.ALREADY_INSTALLED)
            return
        }

        val disposable = AdApi.participate(adId).subscribe(Consumer<Participate> { participate ->
            isNetworkDisabled = false
            if (ad.isCostPerInstall) {
                // Stores the ad id, package name and returned click key for install ads before the
                // Play Store check, so they are kept even if landing is then stopped.
                InstallPackages.insertPackageInfo(context, ad.id, ad.packageName, participate.clickKey)
            }
            var landingUrl = UrlResolver.resolve(participate.landingUrl)
            if (landingUrl.startsWith("market://") && !VellezoManager.isPlayStoreInstalled()) {
                view.showMessage(OfferwallDetailContract.View.MessageType.NOT_FOUND_PLAYSTORE)
                return@Consumer
            }
            VellezoManager.listener?.onStarted()
            view.landing(landingUrl)
        }, Consumer<Throwable> { t ->
            isNetworkDisabled = true
            var vellezoError = VellezoError()
            if (t is HttpException) {
                // Integer division gives the status class: 429 / 100 is 4, so the body is parsed,
                // while 503 / 100 is 5 and falls through to onFailure below.
                val code = t.code()
                // Any 4xx status is treated as a server-reported error whose body is parsed as an
                // VellezoError.
                if (code / 100 == 4) {
                    val body = t.response().errorBody()
                    val gson = GsonBuilder().create()
                    try {
                        // fromJson yields null for an empty body, in which case the default
                        // VellezoError is kept.
                        vellezoError = gson.fromJson(body?.string(), VellezoError::class.java) ?: vellezoError
                        // The reload runs only when the body was read and parsed without an exception.
                        loadData("refresh")
                    } catch (exception: IOException) {
                    } catch (exception: JsonParseException) {
                    }

                    // If reading the body failed, the default VellezoError is shown and reported.
                    view.showErrorMessage(vellezoError)
                    VellezoManager.listener?.onError(VellezoError(vellezoError.code, vellezoError.message))
                    return@Consumer
                }
            }
            // Non-HTTP errors and non-4xx responses reach the listener as onFailure and trigger a
            // refresh load.
            VellezoManager.listener?.onFailure(t)
            loadData("refresh")
        }, Action { })
        disposables.add(disposable)
    }
}
