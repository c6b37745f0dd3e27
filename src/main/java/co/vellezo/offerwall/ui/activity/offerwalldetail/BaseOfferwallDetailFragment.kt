package co.vellezo.offerwall.ui.activity.offerwalldetail

import co.vellezo.offerwall.ui.base.BaseFragment

/**
 * object : [Fragment] 에 대한 코드 중복을 제거하기 위한 Base [Class]
 */
abstract class BaseOfferwallDetailFragment : BaseFragment(), OfferwallDetailContract.View {

    /**
     * Only calls the parent; it adds no cleanup of its own.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

}
