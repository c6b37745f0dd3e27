package co.vellezo.offerwall.ui.activity.offerwalllist

import co.vellezo.offerwall.ui.base.BaseFragment

/**
 * The concrete subclass comes from VellezoManager and is created through its no-arg constructor.
 */
abstract class OfferwallListFragment : BaseFragment(), OfferwallListContract.View2 {

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
