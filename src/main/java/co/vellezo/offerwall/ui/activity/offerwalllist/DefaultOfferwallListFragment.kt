/*
 * Displays the presenter's ads in a RecyclerView and reports scrolling, refresh and clicks back to
 * the presenter. The full list lives in ads, while the adapter holds only the first count of them,
 * so paging widens that slice without reloading. Every resume starts a load through the presenter,
 * and every pause tells the presenter to unsubscribe. The error state adds a retry view over the
 * content, and that view is removed the next time ads or the empty state are shown.
 */
package co.vellezo.offerwall.ui.activity.offerwalllist

import android.content.Context
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import co.vellezo.offerwall.R
import co.vellezo.offerwall.VellezoManager
import co.vellezo.offerwall.data.Ad
import co.vellezo.offerwall.ui.RetryView
import com.bumptech.glide.Glide

/**
 * The offer list: pull to refresh, a page of [VellezoManager.maxItems] offers more each time the
 * list is scrolled to its end, an empty state, and the retry view of [VellezoManager.uiClass] on errors.
 */
class DefaultOfferwallListFragment : OfferwallListFragment() {

    /**
     * Set by the presenter's constructor; being lateinit, it must be set before the view is
     * created or resumed.
     */
    private lateinit var presenter: OfferwallListContract.Presenter
    private val ads = ArrayList<Ad>()
    private val adapter = OfferAdapter()
    private var errorView: RetryView? = null

    override fun setPresenter(presenter: OfferwallListContract.Presenter) {
        this.presenter = presenter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_default_offerwall_list, container, false)
        val layoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.list_offerwall).apply {
            this.layoutManager = layoutManager
            this.adapter = this@DefaultOfferwallListFragment.adapter
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // Reports the first visible position and the number of attached rows; the
                    // presenter decides whether to page.
                    presenter.onListScrolled(layoutManager.findFirstVisibleItemPosition(), layoutManager.childCount)
                }
            })
        }
        view.findViewById<SwipeRefreshLayout>(R.id.swipe_offerwall).setOnRefreshListener { presenter.refreshAds() }
        return view
    }

    override fun onResume() {
        super.onResume()
        presenter.subscribe()
    }

    override fun onPause() {
        super.onPause()
        presenter.unsubscribe()
    }

    override fun setLoading(active: Boolean) {
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_offerwall)?.isRefreshing = active
    }

    override fun showAds(posts: List<Ad>) {
        ads.clear()
        ads.addAll(posts)
        // A new list starts over at the first page: with maxItems 10 and 25 ads, 10 rows show,
        // then 20, then all 25 as loadOffers widens the slice.
        show(VellezoManager.maxItems, false)
    }

    /** Shows the next page of offers. */
    override fun loadOffers() = show(adapter.itemCount + VellezoManager.maxItems, false)

    override fun hasMoreAds() = adapter.itemCount < ads.size

    override fun showEmptyState() {
        ads.clear()
        show(0, true)
    }

    override fun showError() {
        // The retry view class is created by reflection and needs a constructor taking a single
        // Context, or this throws.
        val retryView = VellezoManager.uiClass.getDeclaredConstructor(Context::class.java).newInstance(requireContext())
        retryView.setOnRetryListener(object : RetryView.OnRetryListener {
            override fun onRetry() = presenter.refreshAds()
        })
        // Only one error view stays attached; the old one is hidden before the new one is added.
        errorView?.hide()
        // The layout's root must be a ViewGroup for the cast below to succeed.
        errorView = retryView
        (requireView() as ViewGroup).addView(retryView)
    }

    private fun show(count: Int, empty: Boolean) {
        // Showing content or the empty state always dismisses the error view.
        errorView?.hide()
        errorView = null
        requireView().findViewById<View>(R.id.lbl_empty).visibility = if (empty) View.VISIBLE else View.GONE
        // take clamps to the list size, so a count beyond it shows everything and zero shows
        // nothing.
        adapter.shown = ads.take(count)
        adapter.notifyDataSetChanged()
    }

    private inner class OfferAdapter : RecyclerView.Adapter<OfferHolder>() {
        var shown: List<Ad> = emptyList()

        override fun getItemCount() = shown.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                OfferHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_default_offerwall, parent, false))

        override fun onBindViewHolder(holder: OfferHolder, position: Int) = holder.bind(shown[position])
    }

    private inner class OfferHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(ad: Ad) {
            // Title and subtitle are rendered as HTML; a null value shows as empty text.
            itemView.findViewById<TextView>(R.id.title).text = Html.fromHtml(ad.title ?: "")
            itemView.findViewById<TextView>(R.id.subtitle).text = Html.fromHtml(ad.subtitle ?: "")
            // Completed offers show a fixed label; the others show the ad's expansion of the
            // {REWARD_STR_MARK} macro, rendered as HTML.
            itemView.findViewById<TextView>(R.id.lbl_reward).text =
                    if (ad.isCompleted) "받기완료" else Html.fromHtml(ad.replaceMacro("{REWARD_STR_MARK}"))
            val thumbnail = itemView.findViewById<ImageView>(R.id.thumbnail)
            if (!ad.thumbImage.isNullOrBlank()) Glide.with(thumbnail).load(ad.thumbImage).into(thumbnail)
            itemView.setOnClickListener { presenter.onAdClicked(ad) }
        }
    }
}
