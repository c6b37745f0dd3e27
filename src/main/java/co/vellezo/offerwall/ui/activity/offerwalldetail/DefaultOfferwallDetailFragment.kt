/*
 * Shows one offer's details and turns taps on its action button into participation requests for a
 * presenter. The presenter drives the fragment through the contract methods: loadAdDetail fills
 * the views and sets the button's state, while the loading, network-error and message methods give
 * feedback. Taps go into a subject that is throttled and subscribed in onResume. That subscription
 * and any countdown ticker share one CompositeDisposable that onPause clears, so taps are handled
 * only between resume and pause. While an offer is time-capped, the button text counts down each
 * second to the next allowed participation.
 */
package co.vellezo.offerwall.ui.activity.offerwalldetail

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import co.vellezo.offerwall.VellezoOfferwall
import co.vellezo.offerwall.R
import co.vellezo.offerwall.VellezoManager as UiProvider
import co.vellezo.offerwall.UserIdListener
import co.vellezo.offerwall.data.Ad
import co.vellezo.offerwall.data.VellezoError
import co.vellezo.offerwall.ui.VellezoDialog
import co.vellezo.offerwall.ui.RetryView
import co.vellezo.offerwall.ui.activity.offerwalldetail.OfferwallDetailContract.View.MessageType.ALREADY_DONE
import co.vellezo.offerwall.ui.activity.offerwalldetail.OfferwallDetailContract.View.MessageType.ALREADY_INSTALLED
import co.vellezo.offerwall.ui.activity.offerwalldetail.OfferwallDetailContract.View.MessageType.EXCEED_TIME_CAP
import co.vellezo.offerwall.ui.activity.offerwalldetail.OfferwallDetailContract.View.MessageType.NOT_FOUND_PLAYSTORE
import co.vellezo.offerwall.utils.DisplayUtils
import co.vellezo.offerwall.utils.RewardTypeManager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit

class DefaultOfferwallDetailFragment : BaseOfferwallDetailFragment() {

    private var networkErrorView: RetryView? = null
    /**
     * Last ad given to loadAdDetail; showMessage reads its reward type id to name the reward in
     * the time-cap message.
     */
    private var ad: Ad? = null

    /**
     * Must be set through setPresenter before onResume, which calls it with no check.
     */
    private lateinit var presenter: OfferwallDetailContract.Presenter

    override fun setPresenter(presenter: OfferwallDetailContract.Presenter) {
        this.presenter = presenter
    }

    /**
     * Becomes true only after a login started from a tap succeeds. After that, any loadAdDetail
     * with a completed ad also shows the already-done dialog.
     */
    private var loadWithLogin = false

    // RxJava
    private val publishSubject: PublishSubject<String> = PublishSubject.create()
    /**
     * Holds the tap subscription and any countdown tickers. clear() disposes them but keeps the
     * container usable, so each onResume can add a new one. The subject above carries taps, and
     * its string value is ignored.
     */
    private val disposables = CompositeDisposable()

    companion object {
        private const val ARGUMENT_AD_ID = "AD_ID"
        // Puts the ad id into the arguments bundle under ARGUMENT_AD_ID.
        fun newInstance(adId: Int): DefaultOfferwallDetailFragment {
            return DefaultOfferwallDetailFragment().apply {
                this.arguments = Bundle().apply {
                    this.putInt(ARGUMENT_AD_ID, adId)
                }
            }
        }
    }

    /**
     * Lets the presenter check that the fragment is still attached before pushing updates.
     */
    override fun isActive() = isAdded

    override fun onResume() {
        super.onResume()
        // A new tap subscription is made on each resume because onPause cleared the previous one.
        initPublishSubject()
        presenter.subscribe()
    }

    override fun onPause() {
        super.onPause()
        presenter.unsubscribe()

        // This also stops the countdown, so the button text stays frozen until a later
        // loadAdDetail starts it again.
        disposables.clear()
    }

    private fun initPublishSubject() {
        // throttleFirst passes a tap, then drops taps for one second. For taps at 0.0, 0.4 and 1.2
        // s, the ones at 0.0 and 1.2 pass.
        val subscribe = publishSubject
                .throttleFirst(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .subscribe {
                    // With no user id, a tap goes to login instead of participation. If no
                    // offerwallListener is set, the tap does nothing.
                    if (VellezoOfferwall.getUserId() == null) {
                        val offerwallListener = VellezoOfferwall.offerwallListener
                        offerwallListener?.let {
                            // The callback clears itself on its first success, so one login marks
                            // loadWithLogin only once.
                            VellezoOfferwall.setUserIdListener(object : UserIdListener {
                                override fun success() {
                                    VellezoOfferwall.setUserIdListener(null)
                                    loadWithLogin = true
                                }
                            })
                            // Passes the current activity to the offerwall listener; only the
                            // success callback above records that the login happened.
                            offerwallListener.onSuccess(requireActivity())
                        }
                    } else {
                        // With a user id present, the presenter handles the participation request.
                        presenter.requestParticipate()
                    }
                }

        disposables.add(subscribe)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            group: ViewGroup?,
            bundle: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_default_offerwall_detail, group, false)
        setHasOptionsMenu(true)

        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                try {
                    // Integer division makes the ratio approximate. A width of 360 gives 30 * 13 =
                    // 390, and a width of 100 gives 8 * 13 = 104.
                    val height = requireView().width / 12 * 13
                    view.findViewById<ImageView>(R.id.thumbnail).run {
                        layoutParams.height = height
                        // Assigning layoutParams back to itself triggers a relayout, so the new
                        // height takes effect.
                        layoutParams = layoutParams
                    }
                    // Sized once: left in place, each relayout would call it again, without end.
                    view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                } catch (e: Exception) {
                    // Errors are only logged. The listener is then still attached and tries again
                    // on the next layout pass.
                    e.printStackTrace()
                }
            }
        })
        return view
    }

    override fun setActionBarTitle(title: String) {
        try {
            (activity as OfferwallDetailActivity).apply {
                setActionBarTitle(title)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows the offer panel, fills it from viewItemsInfo and sets the button state. When
     * viewItemsInfo is null, the text views keep their old contents and the button label stays
     * empty.
     */
    override fun loadAdDetail(ad: Ad) {
        val view = requireView().findViewById<LinearLayout>(R.id.view_offerwall)
        view.visibility = View.VISIBLE

        var callToAction = ""
        // Stored first so that showMessage, called just below, already sees this ad's reward type.
        this.ad = ad
        this.ad?.run {
            this.viewItemsInfo?.apply {
                // withLogin && isCompleted
                if (loadWithLogin && ad.isCompleted) {
                    showMessage(ALREADY_DONE)
                }
                // Image
                image.let { url ->
                    context?.apply {
                        // A blank URL or a detached fragment (null context) skips the load, and
                        // the thumbnail keeps what it had.
                        if (!url.isNullOrBlank()) {
                            Glide.with(this).load(url).into(requireView().findViewById<ImageView>(R.id.thumbnail))
                        }
                    }
                }

                // Title
                requireView().findViewById<TextView>(R.id.title).text = title.let { if (it.isNullOrEmpty()) "" else Html.fromHtml(it) }

                // SubTitle
                requireView().findViewById<TextView>(R.id.subtitle).text = subtitle.let { if (it.isNullOrEmpty()) "" else Html.fromHtml(it) }

                // Notice
                val view = requireView().findViewById<TextView>(R.id.info)
                view.text = eventNotice
                // callToAction must be non-null here; a null value throws.
                callToAction = this.callToAction!!

                // Detail Notice
                noticeDetail.let { noticeDetail ->
                    if (!noticeDetail.isNullOrBlank()) {
                        // The header and body appear together only when the detail text is not
                        // blank; otherwise both are hidden and the body is cleared.
                        requireView().findViewById<TextView>(R.id.info_head).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.description).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.description).text =
                                noticeDetail
                    } else {
                        requireView().findViewById<TextView>(R.id.info_head).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.description).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.description).text = ""
                    }
                }

                // Event Image
                val imageView = requireView().findViewById<ImageView>(R.id.view_event_image)
                // SIZE_ORIGINAL loads the event image at its own pixel size rather than the view's
                // size.
                eventNoticeImage.let { url -> context?.run { if (!url.isNullOrBlank()) Glide.with(this).load(url).apply(RequestOptions().override(Target.SIZE_ORIGINAL)).into(imageView) } }

                // Title Bar
                titleBar?.let { setActionBarTitle(it) }
            }
        }

        val btnCallToAction = requireView().findViewById<Button>(R.id.btn_call_to_action)
        // A completed ad gets a disabled button. Other ads stay enabled (set at the end of this
        // branch), even when time-capped.
        if (ad.isCompleted) {
            btnCallToAction.text = "받기완료"
            btnCallToAction.setBackgroundResource(R.drawable.default_base_button_disable)
            btnCallToAction.isEnabled = false
        } else {
            when (ad.adStatus) {
                // A time-capped ad gets the disabled background but stays clickable, so taps still
                // reach the subject. The text is set right away because interval first ticks after
                // one second.
                Ad.AdStatus.EXCEED_TIME_CAP -> {
                    btnCallToAction.setBackgroundResource(R.drawable.default_base_button_disable)
                    updateNextParticipateText(ad)
                    startNextParticipateUpdater(ad)
                }
                else -> {
                    btnCallToAction.setBackgroundResource(R.drawable.default_base_button_enable)
                    btnCallToAction.text = callToAction
                }
            }
            btnCallToAction.isEnabled = true
        }

        requireView().findViewById<Button>(R.id.btn_call_to_action).setOnClickListener {
            // Only the emission matters; the subscriber ignores the "participate" value.
            publishSubject.onNext("participate")
        }
    }

    override fun setLoadingIndicator(active: Boolean) {
        try {
            // runOnUiThread lets the presenter call this from any thread. requireActivity throws
            // when detached, and that error is caught and logged.
            requireActivity().runOnUiThread {
                rootView.findViewById<ImageView>(R.id.loading_indicator)?.apply {
                    this.visibility = if (active) View.VISIBLE else View.GONE
                    (drawable as? AnimationDrawable)?.run {
                        when {
                            active -> start()
                            !active -> stop()
                            else -> {
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun showNetworkErrorView() {
        // The old view is hidden first, so at most one retry view is tracked.
        hideNetworkErrorView()

        context?.let { context ->
            (UiProvider.uiClass.getDeclaredConstructor(Context::class.java).newInstance(context) as RetryView).apply {
                setOnRetryListener(object : RetryView.OnRetryListener {
                    override fun onRetry() {
                        // A retry asks the presenter to load the data again with the "reload"
                        // argument.
                        presenter.loadData("reload")
                    }
                })
                // The reference lets hideNetworkErrorView hide it. It is added to the fragment's
                // root view, which must be a ViewGroup.
                networkErrorView = this
                (this@DefaultOfferwallDetailFragment.view as ViewGroup).addView(this)
            }
        }
    }

    override fun hideNetworkErrorView() {
        // Dropping the reference makes the next showNetworkErrorView build a new view.
        networkErrorView?.hide()
        networkErrorView = null
    }

    override fun showErrorMessage(errorResponse: VellezoError) {
        VellezoDialog.Builder(context)
                .setMessage(errorResponse.message)
                .setPositiveButton("확인", null)
                .create()
                .show()
    }

    override fun showMessage(type: OfferwallDetailContract.View.MessageType) {
        // Falls back to "리워드" when there is no ad or its reward type id is not found.
        val point = ad?.run { RewardTypeManager.findRewardTypeById(this.rewardTypeId)?.name
                ?: "리워드" } ?: "리워드"
        // Types not matched give an empty string, and the isNotEmpty check then shows no dialog.
        val msg = when {
            type == ALREADY_DONE -> "이미 참여한 이벤트입니다."
            type == ALREADY_INSTALLED -> "앱이 이미 설치되어 있습니다."
            type == NOT_FOUND_PLAYSTORE -> "최신버전의 google play가 설치되어 있어야 참여가 가능합니다."
            type == EXCEED_TIME_CAP -> "준비된 수량이 모두 소진되었습니다.\n" + point + " 준비가 완료되면\n다시 참여 하실 수 있습니다."
            else -> ""
        }
        if (msg.isNotEmpty()) {
            VellezoDialog.Builder(context)
                    .setMessage(msg)
                    .setPositiveButton("확인", null)
                    .create()
                    .show()
        }
    }

    override fun landing(url: String) {
        // Opens the URL with whatever app handles ACTION_VIEW for it.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    //////////////////////////////////////////////////
    ////                                          ////
    ////         TimeCap CountDown Function       ////
    ////                                          ////
    //////////////////////////////////////////////////

    fun startNextParticipateUpdater(ad: Ad) {
        // Ticks each second on the computation scheduler and updates the views on the main thread.
        // It is added to disposables so that onPause stops it.
        val subscribe = Observable.interval(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.computation())
                .subscribe { updateNextParticipateText(ad) }
        disposables.add(subscribe)
    }

    /**
     * Looks up the button on every tick and does nothing once the fragment has no view.
     */
    private fun updateNextParticipateText(ad: Ad) {
        view?.findViewById<Button>(R.id.btn_call_to_action)?.apply {
            text = try {
                // The difference is divided by 1000 to give seconds, so both times are in
                // milliseconds. For example, 90,061,000 ms gives 90061 s, and a past time is
                // clamped to 0.
                var diff = (ad.nextParticipateAt - VellezoOfferwall.serverTime) / 1000  // Second
                if (diff < 0) {
                    diff = 0  // prevent negative
                }

                var diffText = ""
                var dateFontSize = 0f
                // A day or more uses days and hours: 90061 s gives "1일 01시간 남음". Less than a day
                // uses hh:mm:ss: 3661 s gives "01:01:01".
                if (diff >= 24 * 60 * 60) {  // day
                    dateFontSize = DisplayUtils.spToPx(requireContext(), 18f)
                    diffText = String.format("%d일 %02d시간 남음", diff / (24 * 60 * 60), diff % (24 * 60 * 60) / 3600)
                } else {  // hour
                    dateFontSize = DisplayUtils.spToPx(requireContext(), 20f)
                    diffText = String.format("%02d:%02d:%02d", diff / 3600, diff % 3600 / 60, diff % 60)
                }

                // The 4-character prefix starts at index 0 and diffText starts at index 5. The
                // prefix gets an 18 dip size and bold style; the countdown gets a pixel size from
                // spToPx (dip = false) and normal style.
                val spannable: SpannableString = SpannableString("준비 중 $diffText")
                val normalFont: StyleSpan = StyleSpan(Typeface.BOLD)
                val foregroundColorSpan: StyleSpan = StyleSpan(Typeface.NORMAL)

                // 준비 중
                spannable.setSpan(
                        AbsoluteSizeSpan(18, true),
                        spannable.indexOf("준비 중"),
                        spannable.indexOf("준비 중") + 4,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                spannable.setSpan(
                        normalFont,
                        spannable.indexOf("준비 중"),
                        spannable.indexOf("준비 중") + 4,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )

                // ex) 3시간
                spannable.setSpan(
                        AbsoluteSizeSpan(dateFontSize.toInt(), false),
                        spannable.indexOf(diffText),
                        spannable.indexOf(diffText) + diffText.length,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                spannable.setSpan(
                        foregroundColorSpan,
                        spannable.indexOf(diffText),
                        spannable.indexOf(diffText) + diffText.length,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                spannable
            } catch (e: Exception) {
                // A failure here, such as requireContext on a detached fragment, shows a zero
                // countdown.
                e.printStackTrace()
                "00:00:00"
            }
        }
    }
}
