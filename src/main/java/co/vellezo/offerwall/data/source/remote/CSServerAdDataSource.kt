/*
 * Fetches the ad list and single ads from the remote API and passes the results to callbacks.
 * getAdList saves the expiry times from the response headers in Prefs. isExpired compares the
 * saved ad-list expiry with VellezoOfferwall.serverTime to decide whether the list needs
 * reloading.
 */
package co.vellezo.offerwall.data.source.remote

import android.annotation.SuppressLint
import co.vellezo.offerwall.VellezoOfferwall
import co.vellezo.offerwall.Prefs
import co.vellezo.offerwall.api.AdApi
import co.vellezo.offerwall.data.source.AdDataSource
import co.vellezo.offerwall.data.source.RemoteAdDataSource
import co.vellezo.offerwall.utils.Logger2
import java.text.SimpleDateFormat

/**
 * 광고 정보 데이터를 콘텐츠 서버에서 가져오는 Logic 구현
 */
internal class CSServerAdDataSource : RemoteAdDataSource {

    override fun isExpired(): Boolean {
        // With no saved expiry, the default is 0, so any server time above 0 counts as expired.
        return VellezoOfferwall.serverTime > Prefs.getLong(Prefs.Companion.PrefKey.AD_LIST_EXPIRED_AT, 0L)
    }

    @SuppressLint("CheckResult")
    override fun getAdList(from: String, callback: AdDataSource.LoadAdListCallback) {
        Logger2.log("Load Ad list from server.")

        // Headers are stored before the body is checked, so a response with no body still updates
        // the expiry times but reports onDataNotAvailable.
        AdApi.ParticipateApi.getAdList(from)
                .subscribe({ data ->

                    // 광고 갱신 시간 저장
                    data.headers()["X-Expired-At"]?.apply {
                        // The Z pattern expects a numeric offset such as +0900; text that does not
                        // match makes parse throw ParseException.
                        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                        val date = dateFormat.parse(this)

                        // Saved in epoch milliseconds, the unit isExpired compares against.
                        Prefs.putLong(Prefs.Companion.PrefKey.AD_LIST_EXPIRED_AT, date.time)
                    }

                    // 툴팁 갱신 시간 저장
                    data.headers()["X-Tooltip-Expired-At"]?.apply {
                        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                        val date = dateFormat.parse(this)

                        Prefs.putLong(Prefs.Companion.PrefKey.TOOL_TIP_EXPIRED_AT, date.time)
                    }

                    // 로딩된 광고 목록 return
                    data.body()?.apply { callback.onAdListLoaded(this.ads) }
                            ?: callback.onDataNotAvailable(IllegalStateException("Ad list response has no body."))
                }, { throwable ->

                    // 데이터 로딩 실패
                    callback.onDataNotAvailable(throwable)
                })
    }

    @SuppressLint("CheckResult")
    override fun getAd(id: Int, from: String, callback: AdDataSource.GetAdCallback) {
        // The loaded ad goes unchanged to onAdLoaded, and any error goes to onDataNotAvailable.
        AdApi.ParticipateApi.getAd(id, from)
                .subscribe({ data ->

                    // 로딩된 광고 리턴
                    callback.onAdLoaded(data)
                }, { throwable ->

                    // 데이터 로딩 실패
                    callback.onDataNotAvailable(throwable)
                })
    }
}
