/*
 * Hosts the offerwall list screen. onCreate first forwards any incoming deep link or ad id to
 * another activity, then builds a custom toolbar, and only then creates or reuses the list
 * fragment and wraps it in a new OfferwallListPresenter. The fragment class comes from
 * VellezoManager and is instantiated reflectively. toolbarView is assigned inside the action bar
 * setup block and setTitleText reads it, so titles can only be shown after that block has run.
 */
package co.vellezo.offerwall.ui.activity.offerwalllist

import android.content.Intent
import android.os.Bundle
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBar
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import co.vellezo.offerwall.VellezoManager
import co.vellezo.offerwall.DeepLinkRouter
import co.vellezo.offerwall.R
import co.vellezo.offerwall.ui.activity.offerwalldetail.OfferwallDetailActivity
import co.vellezo.offerwall.ui.base.BaseActivity
import co.vellezo.offerwall.utils.ActivityUtils

class OfferwallListActivity : BaseActivity() {

    private var toolbarView: View? = null
    private lateinit var drawerLayout: DrawerLayout
    private var presenter: OfferwallListPresenter? = null

    fun getFragmentClass(): Class<out OfferwallListFragment>? {
        return VellezoManager.listActivityClass
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme_NoActionBar)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_placement)

        // Any exception thrown while forwarding is caught and ignored, so the list screen is still
        // built below.
        try {
            // A VIEW intent with data takes precedence over the AD_ID extra, and at most one
            // activity is started here.
            if (hasViewIntent()) {
                val resolvedIntent = DeepLinkRouter.resolve(this, intent.data)
                // When the router returns null, nothing is started and this activity simply shows
                // the list.
                if (resolvedIntent != null)
                    startActivity(resolvedIntent)
            } else if (getIntent().hasExtra("AD_ID")) {
                val newIntent = Intent(this, OfferwallDetailActivity::class.java)
                newIntent.putExtra("AD_ID", getIntent().getIntExtra("AD_ID", 0))
                startActivity(newIntent)
                // The activity finishes only when EXTRA_KEEP_PARENT is present and explicitly
                // false; without the extra it stays beneath the detail screen. The rest of
                // onCreate still runs after finish().
                if (getIntent().hasExtra("EXTRA_KEEP_PARENT") && getIntent().getBooleanExtra("EXTRA_KEEP_PARENT", true) == false)
                    finish()
            }
        } catch (e: Exception) {

        }
        ActivityUtils.setupActionBar(this, R.id.toolbar) {
            setDisplayShowCustomEnabled(true)
            setDisplayHomeAsUpEnabled(false)
            setDisplayShowTitleEnabled(false)

            // The view is inflated with no parent, so its size comes from the MATCH_PARENT layout
            // params passed to setCustomView.
            val view = layoutInflater.inflate(R.layout.toolbar_base, null)

            // The back button closes this activity instead of using action bar up navigation.
            view.findViewById<ImageButton>(R.id.btn_back).setOnClickListener { finish() }

            val icon = VellezoManager.icon
            if (icon != null)
                view.findViewById<ImageButton>(R.id.btn_back).setImageDrawable(icon)

            toolbarView = view

            setCustomView(toolbarView, ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER))

        }

        // This must come after setupActionBar, because setTitleText looks up the label inside
        // toolbarView.
        setTitleText(VellezoManager.offerwallTitle)

        // After recreation the fragment manager restores the existing fragment, so a new one is
        // created only when contentFrame is empty.
        var offerwallFragment = supportFragmentManager.findFragmentById(R.id.contentFrame) as OfferwallListFragment?
        if (offerwallFragment == null) {
            val newFragment = getFragmentClass()
            // Needs a public no-arg constructor. A null class from VellezoManager throws here.
            offerwallFragment = newFragment!!.newInstance()
            ActivityUtils.replaceFragment(this, offerwallFragment!!,
                    R.id.contentFrame)
        }

        val ads = VellezoManager.repository
        // A fresh presenter is built on every onCreate, around either the restored fragment or the
        // new one.
        presenter = OfferwallListPresenter(ads, offerwallFragment!!, this.applicationContext)

    }

    private fun hasViewIntent(): Boolean {
        // This is true only when data is non-null and the action is exactly ACTION_VIEW.
        return intent.data != null && intent.action != null && intent.action == Intent.ACTION_VIEW
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Nothing happens if the toolbar has not been inflated yet or has no lbl_title.
     */
    fun setTitleText(text: String?) {
        try {
            val titleLabel = toolbarView?.findViewById<TextView>(R.id.lbl_title)
            titleLabel?.setText(text)
        } catch (e: Exception) {

        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Open the navigation drawer when the home icon is selected from the toolbar.
                drawerLayout.openDrawer(GravityCompat.START)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
