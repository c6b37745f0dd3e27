package co.vellezo.offerwall.ui

import android.content.Context
import android.view.View
import android.widget.FrameLayout

/**
 * The error view with a retry button that the screens show; [co.vellezo.offerwall.VellezoManager.uiClass]
 * names the subclass, built through its (Context) constructor.
 */
abstract class RetryView protected constructor(context: Context): FrameLayout(context) {
    
    /**
     * View Cache
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * 화면을 보이지 않게 함.
     */
    fun hide() {
        this.visibility = View.GONE
    }

    /**
     * 특정 id 에 해당하는 View를 캐싱하여 리턴
     */
    open fun getCachedView(id: Int): View?{
        // The map is created on first lookup, so views that never ask for a cached view allocate
        // nothing.
        if(viewCache == null) {
            viewCache = HashMap()
        }

        var view = viewCache!![id]
        // A missing id stores null, so a lookup for an absent view repeats findViewById every
        // call.
        if(view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }

        return view
    }

    /**
     * 화면에서 재시도 버튼을 클릭한 경우 콜백
     */
    interface OnRetryListener {
        fun onRetry()
    }

    /**
     * 화면에서 재시도 버튼 클릭 Listener 설정 메소드
     */
    abstract fun setOnRetryListener(listener: OnRetryListener?)
}
