/*
 * Shows the detail page for one store filter pack and runs its purchase. newInstance must be used,
 * because it sets item and callback before the view is built. init then binds either the owned
 * layout or the unowned layout. On the unowned layout, a tap checks the user and reward state
 * through loginManager. That tap leads to a callback, or to a buy or charge alert hosted in
 * frame_alert. Confirming a buy sends the purchase request while the ly_progress overlay is
 * visible, rebinds the page as owned and hands the returned filter list to OfferwallUser.
 */
package com.cysavan.android.gpulumera.store

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.crashlytics.android.Crashlytics
import com.cysavan.android.gpulumera.R
import com.cysavan.android.gpulumera.auth.AuthApi
import com.cysavan.android.gpulumera.auth.OfferwallUser
import com.cysavan.android.gpulumera.base.CandyFragment
import com.cysavan.android.gpulumera.d.AdManager
import com.elvaren.base.ui2.AnalyticsTracker
import com.elvaren.base.ui.ScaleConstraintLayout
import com.elvaren.base.util.Log2.Logger
import org.json.JSONException
import org.json.JSONObject

class FilterDetailFragment : CandyFragment() {

    companion object {
        /**
         * Sets both lateinit fields on the new instance. A fragment built through the no-argument
         * constructor has neither field set, so every later use of callback would throw.
         */
        fun newInstance(item: FilterItem, callback: Callback) =
            FilterDetailFragment().apply {
                this.item = item
                this.callback = callback
            }
    }

    private val loginManager = AdManager()

    lateinit var item: FilterItem
        private set

    override fun getLayoutRes() = R.layout.fragment_filter_detail

    override fun findViews(view: View) {
        // Only the toast container is cached here. Every other view is looked up with
        // requireView() each time it is needed.
        layout_toast = view.findViewById(R.id.layout_toast)
    }

    override fun init() {
        // If item was never set, nothing is bound and btn_download gets no click listener.
        if (::item.isInitialized) {
            if (item.downloaded) {
                bindOwnedView()
            } else {
                bindUnownedView()
            }

            // packType picks the pair of preview images. Values other than 0, 1 and 2 leave
            // whatever images the layout already has.
            when (item.packType) {
                0 -> {
                    requireView().findViewById<ImageView>(R.id.iv_1).setImageResource(R.drawable.store_img_bluehawaii_1)
                    requireView().findViewById<ImageView>(R.id.iv_2).setImageResource(R.drawable.store_img_bluehawaii_2)
                }
                1 -> {
                    requireView().findViewById<ImageView>(R.id.iv_1).setImageResource(R.drawable.store_img_limited_1)
                    requireView().findViewById<ImageView>(R.id.iv_2).setImageResource(R.drawable.store_img_limited_2)
                }
                2 -> {
                    requireView().findViewById<ImageView>(R.id.iv_1).setImageResource(R.drawable.store_img_newyork_1)
                    requireView().findViewById<ImageView>(R.id.iv_2).setImageResource(R.drawable.store_img_newyork_2)
                }
            }
        }
    }

    lateinit var callback: Callback

    override fun onBackPressed(): Boolean {
        // 구매 중에는 백버튼으로 제어하지 않는다.
        val lyProgress = requireView().findViewById<ConstraintLayout>(R.id.ly_progress)
        // Consuming the back press here stops the fragment from being removed while a purchase
        // request is still in flight.
        if (lyProgress.visibility == View.VISIBLE) {
            return true
        }
        // An open alert is closed first, so a second back press is needed to remove the detail
        // page itself.
        findAlertFragment()?.run {
            remove()
            return true
        }
        remove()
        return super.onBackPressed()
    }

    private fun onDownloadClicked() {
        val context = this.context ?: return
        // An analytics failure is only reported and does not stop the purchase flow.
        try {
            AnalyticsTracker.getInstance(context).logTypedEvent(
                "filter_down_click", AnalyticsTracker.EventType.ACTION,
                "pack_id", item.level.toString()
            )
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
        // There are three outcomes. With no user, onAuthChecked(false) is called. With a user
        // whose reward is not loaded, onAuthChecked(true) is called. Otherwise user.reward is
        // compared with item.price: a reward of 30 against a price of 50 shows the charge alert,
        // while 50 against 50 shows the buy alert, since the test is strictly "less than".
        when (loginManager.getUser(context)) {
            null -> {
                // 로그인 되지 않은 상태라는 뜻.
                callback.onAuthChecked(false)
            }

            else -> {
                // 이미 로그인 되어 있다. 서버 token 확인 후 구매하면 됨.
                loginManager.getUser(context)?.let { user ->
                    if (!loginManager.isRewardLoaded(context)) {
                        // 리워드를 서버로부터 가져오지 못했다면 서버에 다시 Login 처리한다.
                        callback.onAuthChecked(true)
                    } else {
                        // 가져온 리워드 정보가 구매 금액보다 많으면 문제 없이 구매하면 되지만,
                        // 적을 경우 충전하라는 문구를 띄워야 함.
                        val reward = user.reward
                        // 현재 유저가 가진 재화보다 더 큰 값이면 여기로 들어온다.
                        if (reward < item.price) {
                            // 재화가 부족하므로 충전하라는 문구를 보여준다.
                            showChargeAlert()
                        } else {
                            // 재화가 충분하므로 구매 완료하라는 문구를 보여줌.
                            showBuyAlert()
                        }
                    }
                }
            }
        }
    }

    fun showBuyAlert() {
        val title = getString(R.string.alert_buy_title, item.name)
        val subTitle = getString(R.string.alert_buy_sub_title, item.price)
        // Replacing the content of frame_alert keeps at most one alert at a time. The class-name
        // tag is what findAlertFragment looks up, and onBackPressed uses that lookup.
        childFragmentManager.beginTransaction().replace(
            R.id.frame_alert,
            StoreAlertFragment.newInstance(
                StoreAlertFragment.PurchaseType.BUY,
                title, subTitle, object : StoreAlertFragment.Callback {

                    override fun onConfirm(fragment: StoreAlertFragment) {
                        fragment.remove()
                        // The alert is removed first, and the purchase starts only if the fragment
                        // still has a context.
                        context?.let { purchaseItem(it) }
                    }

                    override fun onCancel(fragment: StoreAlertFragment) {
                        fragment.remove()
                    }
                }
            ), StoreAlertFragment::class.java.simpleName
        ).commitAllowingStateLoss()
    }

    private fun showChargeAlert() {
        val title = getString(R.string.alert_charge_title)
        val subTitle = getString(R.string.alert_charge_sub_title)
        childFragmentManager.beginTransaction().replace(
            R.id.frame_alert,
            StoreAlertFragment.newInstance(
                StoreAlertFragment.PurchaseType.CHARGE,
                title, subTitle, object : StoreAlertFragment.Callback {

                    override fun onConfirm(fragment: StoreAlertFragment) {
                        // The charge flow itself belongs to the host; this fragment only closes
                        // the alert.
                        callback.onChargeConfirmed()
                        fragment.remove()
                    }

                    override fun onCancel(fragment: StoreAlertFragment) {
                        fragment.remove()
                    }
                }
            ), StoreAlertFragment::class.java.simpleName
        ).commitAllowingStateLoss()
    }

    fun purchaseItem(context: Context) {

        // Every callback below hides the overlay again by posting to ly_progress. Until then,
        // onBackPressed ignores the back button.
        setProgressVisible(true)

        AuthApi.AuthApiFactory.get(context)
            .purchase(OfferwallUser.getInstance()!!.uid, item.level, item.price,
                object : AuthApi.PurchaseCallback {
                override fun onFailure(err: Int) {
                    Logger.e("Morgan buy Failed : $err")
                    // Each listed code shows its own string resource through showToast(true, …).
                    // Any other code is sent to Crashlytics and shown through the one-argument
                    // showToast.
                    when (err) {
                        100 -> showToast(true, getString(R.string.server_auth_error))
                        113 -> showToast(true, getString(R.string.filter_already_purchsed))
                        110 -> showToast(true, getString(R.string.api_callback_err, err))
                        500 -> showToast(true, getString(R.string.server_error))
                        1115 -> showToast(true, getString(R.string.err_offline))
                        111 -> showToast(true, getString(R.string.buy_filter_not_enough_reward))
                        else -> {
                            // 서버로 exception 을 날린다.
                            Crashlytics.logException(Exception("buy API Failed : $err"))
                            showToast(getString(R.string.api_callback_err, err))
                        }
                    }

                    requireView().findViewById<ConstraintLayout>(R.id.ly_progress).post {
                        setProgressVisible(false)
                    }
                }

                // Handled exactly like onResponse below, with the returned body parsed the same
                // way.
                override fun onFailure(err: Int, response: String) {
                    requireView().findViewById<ConstraintLayout>(R.id.ly_progress).post {
                        refreshAfterPurchase()
                        handleBuyResponse(response)
                        setProgressVisible(false)
                    }
                }

                override fun onResponse(response: String) {
                    // The order is: rebind as owned and call onPurchased, then parse the body, and
                    // only then hide the progress overlay.
                    requireView().findViewById<ConstraintLayout>(R.id.ly_progress).post {
                        refreshAfterPurchase()
                        handleBuyResponse(response)
                        setProgressVisible(false)
                    }
                }
            })

    }

    /**
     * The body must be a JSON object with a "data" array, which replaces the user's filters before
     * loadFilters() and onItemReady(). With no user instance nothing happens. On a parse error
     * onItemReady is never called, although onPurchased already was.
     */
    private fun handleBuyResponse(response: String) {
        try {
            OfferwallUser.getInstance()?.let {
                val jsonObj = JSONObject(response)
                val jsonData = jsonObj.getJSONArray("data")
                it.filters = jsonData
                it.loadFilters()
                callback.onItemReady()
                Logger.e("Morgan put filter info: ${it.toJson()}")
            }
        } catch (e: JSONException) {
            Logger.e("Morgan filter down complete, json parse failed")
            e.printStackTrace()
        }
    }

    /**
     * After purchase the button turns gray, the candy icon is hidden and the label becomes the
     * capture text. The click now asks the host to use the filter instead of buying it.
     */
    private fun bindOwnedView() {
        // 다운받기에서 나만의 사진 촬영하기로 변경되므로, text 도 다르게 보여주어야 한다.
        requireView().findViewById<ScaleConstraintLayout>(R.id.btn_download)
            .setBackgroundResource(R.drawable.gray_button_30)
        requireView().findViewById<TextView>(R.id.tv_name).text = item.name
        requireView().findViewById<TextView>(R.id.tv_count).text =
            getString(R.string.filter_store_item_count, item.count)
        requireView().findViewById<TextView>(R.id.tv_explain).text = item.explanation
        requireView().findViewById<TextView>(R.id.tv_tag).text = item.tag
        requireView().findViewById<ImageView>(R.id.iv_candy).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_download).text =
            getString(R.string.filter_capture_with_filter, item.name)

        requireView().findViewById<ScaleConstraintLayout>(R.id.btn_download)
            .setOnClickListener {
                notifyItemSelected()
            }
    }

    /**
     * The label shows item.price, and the click goes through onDownloadClicked. The button
     * background and candy icon are left as the layout defines them.
     */
    private fun bindUnownedView() {
        requireView().findViewById<TextView>(R.id.tv_name).text = item.name
        requireView().findViewById<TextView>(R.id.tv_count).text =
            getString(R.string.filter_store_item_count, item.count)
        requireView().findViewById<TextView>(R.id.tv_explain).text = item.explanation
        requireView().findViewById<TextView>(R.id.tv_tag).text = item.tag
        requireView().findViewById<TextView>(R.id.tv_download).text =
            getString(R.string.filter_download, item.price)

        requireView().findViewById<ScaleConstraintLayout>(R.id.btn_download)
            .setOnClickListener {
                onDownloadClicked()
            }
    }

    /**
     * Rebinding replaces the btn_download listener, so the next tap goes to notifyItemSelected.
     * item.downloaded itself is not changed.
     */
    private fun refreshAfterPurchase() {
        bindOwnedView()
        callback.onPurchased()
    }

    private fun notifyItemSelected() {
        // Only bonusCount is passed, so the host has to know the item some other way.
        callback.onPurchaseRequested(item.bonusCount)
    }

    fun findAlertFragment(): StoreAlertFragment? {
        return childFragmentManager
                .findFragmentByTag(StoreAlertFragment::class.java.simpleName)?.let { it as StoreAlertFragment }
    }

    private fun setProgressVisible(visible: Boolean) {
        requireView().findViewById<ConstraintLayout>(R.id.ly_progress).run {
            // GONE also removes the overlay from layout, and VISIBLE is the value onBackPressed
            // checks.
            visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    /**
     * Implemented by the host that shows this page. Its methods are called only from the click,
     * alert and purchase paths above.
     */
    interface Callback {
        fun onItemReady()
        fun onAuthChecked(authorized: Boolean)
        fun onPurchaseRequested(bonusCount: Int)
        fun onChargeConfirmed()
        fun onPurchased()
    }

    /**
     * Adds nothing to the base implementation, because this fragment keeps no view references in
     * fields.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
