/*
 * Settings screen that lists every filter from the CandyFilterManager, grouped by priority. The
 * adapter pulls its rows through itemListener.getItems, which rebuilds the shared items list. When
 * OK is pressed, commitChanges scans that same list, so OK writes back whatever changes the rows
 * hold. Cancel and back report no change. The fragment must be built through newInstance, because
 * that is the only place the lateinit filterManager and callback are set.
 */
package com.cysavan.android.gpulumera.filter.ui

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.cysavan.android.gpulumera.R
import com.cysavan.android.gpulumera.base.CandyFragment
import com.cysavan.android.gpulumera.filter.FilterItem as CandyFilter
import com.cysavan.android.gpulumera.filter.CandyFilterManager
import com.elvaren.android.filter.FilterGroup
import com.elvaren.base.ui.ScaleImageView

class FilterSettingFragment : CandyFragment() {


    companion object {
        /**
         * A fragment recreated without this call has neither field set and throws on its first
         * access.
         */
        fun newInstance(filterManager: CandyFilterManager, callback: Callback) = FilterSettingFragment().apply {
            this.filterManager = filterManager
            this.callback = callback
        }
    }


    interface Callback {
        fun onItemSelected(item: CandyFilter)
        fun onFinished(isChanged: Boolean)
    }


    override fun getLayoutRes(): Int {
        return R.layout.fragment_filter_setting2
    }

    override fun findViews(view: View) {
    }

    /**
     * Every lookup uses requireView, so this must run after the fragment's view exists.
     */
    override fun init() {
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.rv_filter_setting).layoutManager = layoutManager
        adapter = FilterSettingAdapter(this, itemListener)
        requireView().findViewById<RecyclerView>(R.id.rv_filter_setting).adapter = adapter

        requireView().findViewById<ScaleImageView>(R.id.btn_ok).setOnClickListener {
            // onFinished receives the commit result before the fragment removes itself.
            callback.onFinished(commitChanges())
            remove()
        }

        requireView().findViewById<ScaleImageView>(R.id.btn_cancel).setOnClickListener {
            callback.onFinished(false)
            remove()
        }

        // The name label stays empty until a filter is picked.
        requireView().findViewById<TextView>(R.id.tv_filter_name).text = ""
    }


    lateinit var adapter: FilterSettingAdapter
    private lateinit var filterManager: CandyFilterManager
    private lateinit var callback: Callback
    /**
     * The adapter rows and commitChanges share this one list, so each row's checked state is what
     * gets saved.
     */
    private val items = ArrayList<FilterSettingItem>()

    private val itemListener = object : FilterSettingAdapter.Callback {
        override fun getItems(): ArrayList<FilterSettingItem> {
            // The list is rebuilt from fresh rows on every call, so any unsaved changes held by
            // earlier rows are dropped.
            items.clear()

            // Starting at -1 gives the first filter a header unless its priority is -1. For
            // example, priorities 0, 0, 1 give header 0, two filters, header 1 and one filter.
            // index is the position in the manager's list, not in items.
            var i = -1

            // A header item is inserted whenever the filter group changes
            filterManager.getFilterList().forEachIndexed { index, filterItem ->
                if (filterItem.priority != i) {
                    i = filterItem.priority
                    items.add(FilterSettingItem.FilterSettingHeader(i, FilterGroup.getGroupName(i)))
                }
                items.add(FilterSettingItem.FilterSettingFilter(filterItem, index))
            }
            return items
        }

        override fun onFilterSelected(item: CandyFilter) {
            // With an empty fullName only assetName is shown; otherwise both are passed to the
            // filter_setting_name format string.
            if (item.fullName.isEmpty()) {
                requireView().findViewById<TextView>(R.id.tv_filter_name).text = item.assetName
            } else {
                requireView().findViewById<TextView>(R.id.tv_filter_name).text = getString(R.string.filter_setting_name, item.assetName, item.fullName)
            }
            callback.onItemSelected(item)
        }
    }

    // Applies every changed item to the filter manager; returns whether anything changed
    private fun commitChanges(): Boolean {
        var isChanged = false
        // Header rows are skipped; each changed filter row is passed to updateFilter with its
        // checked value.
        items.forEach {
            when (it) {
                is FilterSettingItem.FilterSettingFilter -> {
                    if (it.isChanged) {
                        isChanged = true
                        filterManager.updateFilter(it.candyFilter, it.checked)
                    }
                }
                else -> {}
            }
        }

        return isChanged
    }

    override fun onDestroy() {
        // Clearing items on destroy drops the fragment's references to the filter rows.
        items.clear()
        super.onDestroy()
    }

    /**
     * Back reports no change without committing, then leaves the return value to the base class.
     */
    override fun onBackPressed(): Boolean {
        callback.onFinished(false)
        return super.onBackPressed()
    }
}
