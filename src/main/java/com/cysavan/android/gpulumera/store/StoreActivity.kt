/*
 * Shows the packs from an asset JSON array together with the user's purchase history, both worked
 * out from the user record that AdManager loads. FilterAdapter and HistoryAdapter get their rows
 * through getItems and getHistory, and onItemReady submits both again so ownership follows the
 * latest record. A click stores the pack's filterId and opens the detail fragment, whose callbacks
 * lead to sign-in, the offerwall or the final result.
 */
package com.cysavan.android.gpulumera.store

import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.cysavan.android.gpulumera.R
import com.cysavan.android.gpulumera.base.AppActivity
import com.cysavan.android.gpulumera.d.AdManager
import com.elvaren.base.util.AssetReader
import org.json.JSONArray

/**
 * The filter store: the packs of assets/store_packs.json with the user's purchases as history.
 * A pack opens FilterDetailFragment; taking a picture with an owned pack returns result 2002 with
 * its "filterId" (HomeActivity's request 1003).
 */
class StoreActivity : AppActivity(), FilterAdapter.FilterProvider, HistoryAdapter.HistoryProvider, FilterDetailFragment.Callback {

    private val adManager = AdManager()
    /**
     * Parsed on first use and kept for the activity's lifetime; packs are matched to ownership and
     * history by their "level" value, not by their position.
     */
    private val packs by lazy { JSONArray(AssetReader.readText(this, "store_packs.json")).let { a -> (0 until a.length()).map { a.getJSONObject(it) } } }
    private lateinit var filterAdapter: FilterAdapter
    private lateinit var historyAdapter: HistoryAdapter
    /**
     * Stays -1 until a pack is clicked; after that onPurchaseRequested returns the filterId of the
     * last clicked pack.
     */
    private var filterId = -1

    override val layoutId: Int
        get() = R.layout.activity_store

    override fun setupViews() {
        filterAdapter = FilterAdapter(this, this)
        historyAdapter = HistoryAdapter(this, this)
        findViewById<RecyclerView>(R.id.rv_store).apply {
            layoutManager = LinearLayoutManager(this@StoreActivity)
            adapter = filterAdapter
        }
        findViewById<RecyclerView>(R.id.rv_history).apply {
            layoutManager = LinearLayoutManager(this@StoreActivity)
            adapter = historyAdapter
        }
    }

    override fun onSetupDone() {}

    /** Candy earned while the store was away (the offerwall, sign-up) is loaded as it comes back. */
    override fun onResume() {
        super.onResume()
        adManager.refresh(this)
    }

    override fun getItems(): ArrayList<FilterItem> {
        // A pack counts as owned when the user's filterIds contain its level; with no user record
        // nothing is owned.
        val owned = adManager.loadUser(this)?.filterIds ?: emptyList<Int>()
        return ArrayList(packs.map {
            FilterItem(it.getInt("packType"), it.getString("name"), it.getInt("count"), it.getString("explanation"),
                    it.getString("tag"), it.getInt("price"), it.getInt("bonusCount"), it.getInt("level"),
                    owned.contains(it.getInt("level")))
        })
    }

    override fun getHistory(): ArrayList<HistoryItem> {
        val filters = adManager.loadUser(this)?.filters ?: JSONArray()
        // Each entry's "key" is looked up as a pack level. An entry with no matching pack shows
        // the key itself as its name, and a missing date or price becomes an empty string.
        return ArrayList((0 until filters.length()).map { filters.getJSONObject(it) }.map { entry ->
            val pack = packs.firstOrNull { it.getInt("level") == entry.getInt("key") }
            HistoryItem(pack?.getString("name") ?: entry.getInt("key").toString(), entry.optString("date"), entry.optString("price"))
        })
    }

    override fun onItemClick(item: FilterItem) {
        // first throws when no pack has this level, but items come from getItems, so every level
        // shown has a pack.
        filterId = packs.first { it.getInt("level") == item.level }.getInt("filterId")
        // The fixed tag is what handleBack uses to find the fragment; commitAllowingStateLoss lets
        // the swap go through even after the state has been saved.
        supportFragmentManager.beginTransaction()
                .replace(R.id.frame_detail, FilterDetailFragment.newInstance(item, this), FilterDetailFragment::class.java.simpleName)
                .commitAllowingStateLoss()
    }

    override fun onItemReady() {
        filterAdapter.submitList(getItems())
        historyAdapter.submitList(getHistory())
    }

    /** Not signed in: sign in first. Signed in without a loaded reward: load it. */
    override fun onAuthChecked(authorized: Boolean) {
        if (authorized) adManager.refresh(this) else adManager.showOfferwall(this)
    }

    override fun onPurchaseRequested(bonusCount: Int) {
        // Only the stored filterId goes back to the caller; bonusCount is not passed on.
        setResult(2002, Intent().putExtra("filterId", filterId))
        finish()
    }

    /** Candy is earned on the offerwall. */
    override fun onChargeConfirmed() {
        adManager.showOfferwall(this)
    }

    /** Signed in or agreed to the terms on the way to the offerwall (1004): it opens, as from home. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1004 && resultCode == RESULT_OK) adManager.showOfferwall(this)
    }

    override fun onPurchased() {
        adManager.refresh(this)
    }

    override fun handleBack(): Boolean {
        // While a detail fragment is attached it handles back and the press is consumed; otherwise
        // the base activity handles it.
        val detail = supportFragmentManager.findFragmentByTag(FilterDetailFragment::class.java.simpleName) as FilterDetailFragment?
        if (detail == null || !detail.isAdded) return super.handleBack()
        detail.onBackPressed()
        return true
    }
}
