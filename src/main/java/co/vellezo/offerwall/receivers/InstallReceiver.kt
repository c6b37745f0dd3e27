package co.vellezo.offerwall.receivers

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import co.vellezo.offerwall.api.AdApi.ParticipateApi as PostbackApi
import co.vellezo.offerwall.data.VellezoError
import co.vellezo.offerwall.data.source.local.InstallPackages
import co.vellezo.offerwall.utils.Logger2
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import retrofit2.HttpException
import java.io.IOException
import java.util.concurrent.Executors

/**
 * 설치 및 업데이트 시 호출되는 [BroadcastReceiver]
 */
class InstallReceiver: BroadcastReceiver() {

    // 단일 쓰레드를 사용하는 Executor. BroadcastReceiver가 호출된 후 비동기 처리를 위한 처리
    private val executor = Executors.newSingleThreadExecutor()

    override fun onReceive(context: Context?, intent: Intent?) {

        // Intent 가 Null 이면 return
        if(intent == null) return

        // Intent Action 이 패키지 추가 시에만 동작
        when(intent.action) {
            // Only installs are handled here; other actions fall through and do nothing.
            Intent.ACTION_PACKAGE_ADDED -> {

                // BroadcastReceiver가 끝난 후 비동기 처리
                executor.execute {

                    // 추가(설치) 된 패키지 이름을 Intent data를 통해 획득
                    val pkgName: String? = intent.data.schemeSpecificPart
                    // Runs on the executor thread, so the postback starts after onReceive has
                    // returned.
                    InstallHandler.onPackageInstalled(context, pkgName)
                }
            }
        }

    }

    companion object InstallHandler {

        /**
         * 설치(업데이트) 완료 시 클릭키를 이용하여 포스트백 수행 로직
         */
        fun onPackageInstalled(context: Context?, pkgName: String?) {

            // Context, pkgName Null 이면 return
            if(context == null) return
            // Without a stored click key the package was never clicked from the offerwall, so no
            // postback is sent.
            if(pkgName == null) return

            // 패키지 이름을 통해 저장해 둔 클릭키 불러오기
            val clickKey = InstallPackages.getClickKey(context, pkgName) ?: return

            // Postback 수행
            sendPostback(context, clickKey, pkgName)

        }

        @SuppressLint("CheckResult")
        private fun sendPostback(context: Context, clickKey: String, packageName: String) {
            // The click key is deleted only on success or on a 4xx reply, so other failures keep
            // it for another attempt.
            PostbackApi.postback(clickKey).subscribe({

                        // 패키지 이름을 통해 클릭키 삭제
                        InstallPackages.deletePackageInfo(context, packageName)

                        // Postback 완료 BoradCast 전송
                        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("postback_complete"))


                    }, {error ->

                        // 4xx 에러 발생 시 처리
                        if (error is HttpException && error.code()/100 == 4) {
                            // A 4xx means the server rejected the click key, so retrying would not
                            // help and the stored entry is dropped.
                            val response = error.response()
                            val gson = GsonBuilder().create()
                            try {
                                // Deletion comes before reading the body so the entry is removed
                                // even if reading throws IOException.
                                InstallPackages.deletePackageInfo(context, packageName)
                                // The body can be read only once; a null body makes fromJson
                                // return null and the next line then skips logging.
                                val apiError: VellezoError? = gson.fromJson<VellezoError>(response.errorBody()?.string(), VellezoError::class.java)
                                apiError?.message?.let { Logger2.log(it) }
                            } catch (e: IOException) {
                                // Ignore failure to read the error body
                            } catch (e: JsonParseException) {
                                // Ignore an error body that is not valid JSON
                            }
                        }
                    }, {})
        }
    }

}
