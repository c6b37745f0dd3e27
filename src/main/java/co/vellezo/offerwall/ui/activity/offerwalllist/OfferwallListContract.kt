/*
 * Defines the contract between the offerwall list presenter and its view. The presenter reacts to
 * refreshes, ad clicks and scroll positions, and the view toggles loading and shows ads, an empty
 * state or an error.
 */
package co.vellezo.offerwall.ui.activity.offerwalllist

import co.vellezo.offerwall.data.Ad
import co.vellezo.offerwall.ui.base.BasePresenter
import co.vellezo.offerwall.ui.base.BaseView
import java.lang.reflect.InvocationTargetException

interface OfferwallListContract {

    interface Presenter : BasePresenter {

        fun refreshAds()

        fun onAdClicked(ad: Ad)

        fun onListScrolled(firstVisibleItem: Int, visibleItemCount: Int)

    }

    interface View2 : BaseView<Presenter> {


        fun setLoading(active: Boolean)

        fun loadOffers()

        /**
         * Because of this declaration, Java callers of showError must handle these reflection
         * exceptions.
         */
        @Throws(IllegalAccessException::class, InstantiationException::class, NoSuchMethodException::class,
                InvocationTargetException::class)
        fun showError()

        fun hasMoreAds(): Boolean

        fun showEmptyState()

        fun showAds(posts: List<Ad>)

    }

}
