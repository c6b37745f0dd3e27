package co.vellezo.offerwall.ui.base

import android.support.v4.app.Fragment
import android.view.ViewGroup

abstract class BaseFragment : Fragment() {

    val rootView : ViewGroup
        get() {
            // Throws while detached, because activity is then null.
            return activity!!.window.decorView.rootView as ViewGroup
        }
    val contentView : ViewGroup
        get() {
            // android.R.id.content is the container holding the activity's own layout.
            return rootView.findViewById(android.R.id.content)
        }


    override fun onDestroyView() {
        super.onDestroyView()
    }


}
