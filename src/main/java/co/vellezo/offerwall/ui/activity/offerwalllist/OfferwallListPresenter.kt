/*
 * Drives the list screen: it asks the repository for ads, switches the view's loading state, and
 * tracks how many items the view shows so that scrolling can request more. It registers itself
 * with the view on construction, so the view needs no separate wiring.
 */
package co.vellezo.offerwall.ui.activity.offerwalllist

import android.content.Context
import android.content.Intent
import co.vellezo.offerwall.VellezoManager
import co.vellezo.offerwall.data.Ad
import co.vellezo.offerwall.data.source.AdDataSource
import co.vellezo.offerwall.data.source.AdRepository
import co.vellezo.offerwall.ui.activity.offerwalldetail.OfferwallDetailActivity

/**
 * Loads the offers the user may see into the list, a page of [VellezoManager.maxItems] at a time,
 * and opens an offer's detail when it is clicked.
 */
class OfferwallListPresenter(private val adRepository: AdRepository,
                             private val view: OfferwallListContract.View2,
                             private val context: Context) : OfferwallListContract.Presenter {

    /**
     * The first subscribe asks with from=ad_list; every later one, such as on returning to the
     * screen, asks with refresh.
     */
    private var isFirstLoading = true
    private var isLoading = false
    private var shownCount = 0

    init {
        view.setPresenter(this)
    }

    override fun subscribe() {
        loadAds(if (isFirstLoading) "ad_list" else "refresh")
        isFirstLoading = false
    }

    override fun unsubscribe() {}

    override fun refreshAds() {
        // Sets the repository's dirty flag before loading, which subscribe does not do.
        adRepository.cacheIsDirty = true
        loadAds("refresh")
    }

    private fun loadAds(from: String) {
        isLoading = true
        view.setLoading(true)
        adRepository.getAdList(from, object : AdDataSource.LoadAdListCallback {
            override fun onAdListLoaded(adList: List<Ad>) {
                isLoading = false
                view.setLoading(false)
                // Reset to one page, matching what showAds and showEmptyState display.
                shownCount = VellezoManager.maxItems
                if (adList.isEmpty()) view.showEmptyState() else view.showAds(adList)
            }

            override fun onDataNotAvailable(throwable: Throwable) {
                isLoading = false
                view.setLoading(false)
                view.showError()
                VellezoManager.listener?.onFailure(throwable)
            }
        })
    }

    override fun onAdClicked(ad: Ad) {
        // NEW_TASK lets this start the activity from a context that is not an activity.
        context.startActivity(Intent(context, OfferwallDetailActivity::class.java)
                .putExtra("AD_ID", ad.id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** The next page comes in once the last shown offer scrolls into view. */
    override fun onListScrolled(firstVisibleItem: Int, visibleItemCount: Int) {
        // With maxItems 10 and shownCount 10, a first visible position of 4 plus 6 visible rows
        // reaches 10, so shownCount becomes 20 and the next page shows; no paging happens while a
        // load runs.
        if (!isLoading && view.hasMoreAds() && firstVisibleItem + visibleItemCount >= shownCount) {
            shownCount += VellezoManager.maxItems
            view.loadOffers()
        }
    }
}
