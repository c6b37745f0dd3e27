/*
 * Hosts the detail screen for the ad given by the AD_ID intent extra. onCreate sets up a custom
 * toolbar with a back button. It then reuses the fragment already in contentFrame, or creates one
 * from the class configured in VellezoManager. Finally it builds an OfferwallDetailPresenter that
 * binds that fragment, as the contract View, to the shared repository.
 */
package co.vellezo.offerwall.ui.activity.offerwalldetail

import android.os.Bundle
import android.support.v7.app.ActionBar
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import co.vellezo.offerwall.VellezoManager
import co.vellezo.offerwall.R
import co.vellezo.offerwall.ui.base.BaseActivity
import co.vellezo.offerwall.utils.ActivityUtils

class OfferwallDetailActivity : BaseActivity() {

    // The getter always answers the fragment class configured in VellezoManager.
    var fragment: Class<out BaseOfferwallDetailFragment>? = null
        get() = VellezoManager.detailFragmentClass

    private var toolbar: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate, so the window is built without the platform
        // action bar that the custom toolbar stands in for.
        setTheme(R.style.AppTheme_NoActionBar)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offerwall_detail)
        // A missing extra yields 0, which is passed unchanged to both the fragment and the
        // presenter.
        val adId = intent.getIntExtra("AD_ID", 0)

        // Set up the toolbar.
        ActivityUtils.setupActionBar(this, R.id.toolbar) {
            setDisplayShowCustomEnabled(true)
            setDisplayHomeAsUpEnabled(false)
            setDisplayShowTitleEnabled(false)

            toolbar = layoutInflater.inflate(R.layout.toolbar_base, null)
            toolbar!!.findViewById<ImageButton>(R.id.btn_back).setOnClickListener { onBackPressed() }
            val icon = VellezoManager.icon
            if (icon != null) {
                toolbar!!.findViewById<ImageButton>(R.id.btn_back).setImageDrawable(icon)
            }

            setCustomView(toolbar, ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        }

        // Set up the detail ad contentFrame.
        var offerwallDetailFragment: BaseOfferwallDetailFragment? = supportFragmentManager.findFragmentById(R.id.contentFrame) as BaseOfferwallDetailFragment?
        if (offerwallDetailFragment == null) {
            // Throws if VellezoManager has no detail fragment class configured.
            offerwallDetailFragment = fragment!!.newInstance()
            // Only a newly created fragment gets the ad id through its arguments; a reused one
            // keeps the arguments it was created with.
            val args = Bundle()
            args.putInt("AD_ID", adId)
            offerwallDetailFragment!!.arguments = args
            ActivityUtils.replaceFragment(this, offerwallDetailFragment, R.id.contentFrame)
        }

        val ofr = VellezoManager.repository
        // The presenter is not kept here because its init block hands it to the view through
        // setPresenter. The cast throws if the configured fragment class does not implement
        // OfferwallDetailContract.View.
        OfferwallDetailPresenter(adId, ofr,
                offerwallDetailFragment as OfferwallDetailContract.View, applicationContext)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Does nothing until the custom toolbar has been inflated in onCreate, and any exception from
     * the lookup is discarded.
     */
    fun setActionBarTitle(title: String?) {
        try {
            toolbar?.findViewById<TextView>(R.id.lbl_title)?.text = title
        } catch (e: Exception) {}
    }
}
