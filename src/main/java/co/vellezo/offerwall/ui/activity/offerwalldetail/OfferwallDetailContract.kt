/*
 * Defines the two sides of the ad detail screen. The presenter pushes ad data, loading state,
 * messages and errors into View, and View forwards reloads and participation requests to
 * Presenter.
 */
package co.vellezo.offerwall.ui.activity.offerwalldetail

import co.vellezo.offerwall.data.Ad
import co.vellezo.offerwall.data.VellezoError
import co.vellezo.offerwall.ui.base.BasePresenter
import co.vellezo.offerwall.ui.base.BaseView

/**
 * This specifies the contract between the view and the presenter.
 */
interface OfferwallDetailContract {

    interface View : BaseView<Presenter> {

        fun loadAdDetail(ad: Ad)

        fun landing(url: String)

        fun setLoadingIndicator(active: Boolean)

        /**
         * Checked by the presenter when a load finishes, so results arriving after the view is
         * gone are dropped.
         */
        fun isActive(): Boolean

        fun showMessage(messageType: MessageType)

        fun showErrorMessage(error: VellezoError)

        fun showNetworkErrorView()

        fun hideNetworkErrorView()

        fun setActionBarTitle(title: String)

        enum class MessageType {
            ALREADY_DONE, ALREADY_INSTALLED, NOT_FOUND_PLAYSTORE, EXCEED_TIME_CAP
        }
    }

    interface Presenter : BasePresenter {

        fun loadData(from:String)

        fun requestParticipate()
    }
}
