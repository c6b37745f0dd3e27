/*
 * Base for the offerwall fragments, giving access to the host window's root view and its content
 * container.
 */
package co.vellezo.offerwall.ui.base

import android.support.v4.app.Fragment
import android.view.View
import android.view.ViewGroup

abstract class BaseFragment : Fragment() {

    val rootView : ViewGroup
        get() {
            // This throws if the fragment is not attached, because activity is asserted non-null.
            return activity!!.window.decorView.rootView as ViewGroup
        }
    val contentView : ViewGroup
        get() {
            // android.R.id.content is the container that holds the activity's content view.
            return rootView.findViewById(android.R.id.content)
        }


    /** The fragment's view; support-fragment 28 has no requireView(). */
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView()")

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
