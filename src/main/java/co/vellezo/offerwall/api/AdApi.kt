/*
 * Declares the offerwall HTTP endpoints for Retrofit and provides one shared implementation that
 * builds its Retrofit client lazily. Each call is deferred until subscription, then sent against
 * the current base URL through an interceptor that appends the SDK's query parameters and records
 * the server clock offset, and its result is delivered on the main thread. reset must follow any
 * server change, because the cached client keeps the base URL it was built with.
 */
package co.vellezo.offerwall.api

import co.vellezo.offerwall.Prefs
import co.vellezo.offerwall.Prefs.Keys.Key.SERVER_TIME_GAP
import co.vellezo.offerwall.VellezoManager
import co.vellezo.offerwall.data.Ad
import co.vellezo.offerwall.data.AdList
import co.vellezo.offerwall.data.Participate
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The offerwall server's API. Every request also carries [co.vellezo.offerwall.AdParams.toQueryParams];
 * JSON names are snake_case; error answers are a [co.vellezo.offerwall.data.VellezoError] body.
 */
interface AdApi {

    /** The ad list, with its expiry in the `X-Expired-At` header. */
    @GET("ads")
    fun getAdList(@Query("from") from: String): Observable<Response<AdList>>

    /**
     * Fetches a single ad; unlike getAdList the raw Response is not exposed, so its headers are
     * not available.
     */
    @GET("ads/{id}")
    fun getAd(@Path("id") id: Int, @Query("from") from: String): Observable<Ad>

    /** Takes part in an offer: answers its click key and landing URL. */
    @POST("ads/{id}/participate")
    fun participate(@Path("id") adId: Int): Observable<Participate>

    /** Tells the server that the app of a clicked install offer is installed. */
    @POST("postback")
    fun postback(@Query("click_key") clickKey: String): Observable<ResponseBody>

    /**
     * The SDK's one client of [AdApi], on the base URL of [VellezoManager.serverConfig]. Calls run
     * on the IO scheduler and answer on the main thread.
     */
    object ParticipateApi : AdApi {

        // Cached Retrofit service; null until the first call and again after reset.
        private var service: AdApi? = null

        /** Drops the client, so the next call builds one for the current server. */
        fun reset() {
            service = null
        }

        // Built on first use inside defer, so a missing base URL reaches the subscriber as onError
        // with IllegalStateException instead of being thrown to the caller; Retrofit also rejects
        // a base URL that does not end in a slash.
        private fun service(): AdApi = service ?: Retrofit.Builder()
                .baseUrl(VellezoManager.serverConfig.baseUrl ?: throw IllegalStateException("No offerwall server URL is set"))
                .client(OkHttpClient.Builder().addInterceptor(::withParams).build())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .addConverterFactory(GsonConverterFactory.create(GsonBuilder()
                        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()))
                .build()
                .create(AdApi::class.java)
                .also { service = it }

        /** Adds the SDK's parameters to the request and keeps the server's clock gap. */
        private fun withParams(chain: Interceptor.Chain): okhttp3.Response {
            val url = chain.request().url().newBuilder()
            // addQueryParameter appends, so a name already in the request appears twice.
            VellezoManager.params.toQueryParams().forEach { (name, value) -> url.addQueryParameter(name, value) }
            val response = chain.proceed(chain.request().newBuilder().url(url.build()).build())
            // The gap is server time minus device time: a Date of 12:00:05 against a local
            // 12:00:00 stores 5000 ms. This needs Prefs.init to have run.
            response.headers().getDate("Date")?.let { Prefs.putLong(SERVER_TIME_GAP, it.time - System.currentTimeMillis()) }
            return response
        }

        // Deferring makes service() run at subscribe time, and subscription happens on the IO
        // scheduler set in the call adapter.
        private fun <T> call(request: (AdApi) -> Observable<T>): Observable<T> =
                Observable.defer { request(service()) }.observeOn(AndroidSchedulers.mainThread())

        override fun getAdList(from: String) = call { it.getAdList(from) }

        override fun getAd(id: Int, from: String) = call { it.getAd(id, from) }

        override fun participate(adId: Int) = call { it.participate(adId) }

        override fun postback(clickKey: String) = call { it.postback(clickKey) }
    }
}
