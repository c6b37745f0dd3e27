/*
 * Shows a buy or charge confirmation dialog with a title, subtitle and two buttons that fades and
 * slides in and out. create sets the texts, type and callback before the fragment is shown, and
 * init later binds them to the views. enterAnim and exitAnim drive the background and main panel
 * together from one ValueAnimator.
 */
package com.cysavan.android.gpulumera.store

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.support.constraint.ConstraintLayout
import android.view.View
import android.widget.TextView
import com.cysavan.android.gpulumera.R
import com.cysavan.android.gpulumera.base.CandyFragment

class StoreAlertFragment : CandyFragment() {
	
	enum class PurchaseType {
		BUY,
		CHARGE
	}
	
	interface Callback {
		fun onConfirm(fragment: StoreAlertFragment)
		fun onCancel(fragment: StoreAlertFragment)
	}
	
	companion object {
		
		/**
		 * Fields are set on the instance rather than in arguments, so they exist only on this
		 * object; newInstance just calls this.
		 */
		fun create(type: PurchaseType, title: String, subTitle: String, callback: Callback) =
			StoreAlertFragment().apply {
				this.purchaseType = type
				this.title = title
				this.subTitle = subTitle
				this.callback = callback
			}

		fun newInstance(type: PurchaseType, title: String, subTitle: String, callback: Callback) =
			create(type, title, subTitle, callback)
	}
	
	
	lateinit var purchaseType: PurchaseType
	lateinit var title: String
	lateinit var subTitle: String
	lateinit var callback: Callback
	
	override fun getLayoutRes(): Int = R.layout.fragment_store_alert
	
	/**
	 * Binds the texts and routes both buttons to the callback. The fragment passes itself, so the
	 * callback decides how the dialog is dismissed. One that the system restores has none of
	 * create()'s fields, nor its caller's callback, so it closes.
	 */
	override fun init() {
		if (!::callback.isInitialized) {
			detachChildFragment()
			return
		}
		requireView().findViewById<TextView>(R.id.tv_title).let { tv ->
			tv.text = title
		}
		
		requireView().findViewById<TextView>(R.id.tv_sub_title).let { tv ->
			tv.text = subTitle
		}
		
		requireView().findViewById<TextView>(R.id.btn_cancel).let { btn ->
			btn.setOnClickListener { callback.onCancel(this) }
		}
		
		requireView().findViewById<TextView>(R.id.btn_ok).let { btn ->
			btn.setOnClickListener { callback.onConfirm(this) }
		}
	}
	
	/**
	 * Views are looked up in init and in the animations rather than here.
	 */
	override fun findViews(view: View?) {
	
	}
	
	override fun enterAnim(adapter: AnimatorListenerAdapter?) {
		onPreEnterAnim()
		if (root != null) {
			val bpvhTag = "alpha_bpvh"
			// Hidden and offset before the animator starts, so the first frame does not show the
			// dialog in its final place.
			requireView().findViewById<View>(R.id.background).alpha = 0f
			val pvhTag = "alpha_pvh"
			requireView().findViewById<ConstraintLayout>(R.id.layout_main).alpha = 0f
			
			val tvhTag = "trans_pvh"
			requireView().findViewById<ConstraintLayout>(R.id.layout_main).translationY = 300f
			
			// Each holder is named by a tag so the update listener can read its value; over 300 ms
			// the background reaches 0.8 alpha, not 1. With the default accelerate-decelerate
			// timing, at 150 ms the values are 0.4 background alpha, 0.5 panel alpha and 150
			// translation.
			val alphaBPvh = PropertyValuesHolder.ofFloat(bpvhTag, 0f, 0.8f)
			val alphaPvh = PropertyValuesHolder.ofFloat(pvhTag, 0f, 1f)
			val transPvh = PropertyValuesHolder.ofFloat(tvhTag, 300f, 0f)
			ValueAnimator.ofPropertyValuesHolder(alphaPvh, transPvh, alphaBPvh).apply {
				addUpdateListener { animator ->
					val af = animator.getAnimatedValue(bpvhTag) as Float
					val pf = animator.getAnimatedValue(pvhTag) as Float
					val tf = animator.getAnimatedValue(tvhTag) as Float
					
					// root is checked on each frame since the view can be gone before the
					// animation ends.
					if (root != null) {
						requireView().findViewById<View>(R.id.background).alpha = af
						requireView().findViewById<ConstraintLayout>(R.id.layout_main).alpha = pf
						requireView().findViewById<ConstraintLayout>(R.id.layout_main).translationY = tf
					}
				}
				duration = 300L
				// The caller's listener is added before the one that calls onPostEnterAnim, so
				// both are told of the end in that order.
				adapter?.let {
					addListener(adapter)
				}
				addListener(object : AnimatorListenerAdapter() {
					override fun onAnimationEnd(animation: Animator) {
						super.onAnimationEnd(animation)
						onPostEnterAnim()
					}
				})
				start()
			}
		} else {
			// With no root there is nothing to animate, so the entry is finished at once.
			onPostEnterAnim()
		}
	}
	
	override fun exitAnim(adapter: AnimatorListenerAdapter?) {
		// Starting from the current alpha and offset lets an exit begun mid-entry continue from
		// where the views are; requireView needs the view to exist when the exit starts.
		val alphaBPvh = PropertyValuesHolder.ofFloat("alpha_bpvh", requireView().findViewById<View>(R.id.background).alpha, 0f)
		val alphaPvh = PropertyValuesHolder.ofFloat("alpha_pvh", requireView().findViewById<ConstraintLayout>(R.id.layout_main).alpha, 0f)
		val transPvh = PropertyValuesHolder.ofFloat("trans_pvh", requireView().findViewById<ConstraintLayout>(R.id.layout_main).translationY, 300f)
		ValueAnimator.ofPropertyValuesHolder(alphaPvh, transPvh, alphaBPvh).apply {
			addUpdateListener { animator ->
				val af = animator.getAnimatedValue("alpha_bpvh") as Float
				val pf = animator.getAnimatedValue("alpha_pvh") as Float
				val tf = animator.getAnimatedValue("trans_pvh") as Float
				
				// the view may already be gone while the exit animation is running
				view?.findViewById<View>(R.id.background)?.alpha = af
				view?.findViewById<ConstraintLayout>(R.id.layout_main)?.alpha = pf
				view?.findViewById<ConstraintLayout>(R.id.layout_main)?.translationY = tf
			}
			duration = 300L
			addListener(adapter)
			start()
		}
	}
	
	override fun onDestroyView() {
		super.onDestroyView()
	}
}
