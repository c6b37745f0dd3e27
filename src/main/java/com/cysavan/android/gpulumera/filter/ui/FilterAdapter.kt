/*
 * Shows the filter strip in a RecyclerView, where filter thumbnails, a split item and a store
 * button each use their own layout. Items come from the callback's items list and are pushed
 * through a LiveData observed for the lifecycle owner. Each non-null list is handed to submitList,
 * so loadItems, which also runs on attach, is how the strip refreshes. The selected index lives in
 * the adapter and is mirrored into each item's selected flag. selectPosition also redraws both
 * rows and tells the callback, while setSelectedPosition only moves the flags. Clicks, long clicks
 * and store taps are forwarded to AdapterCallback.
 */
package com.cysavan.android.gpulumera.filter.ui

import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer
import android.graphics.Color
import android.support.v7.recyclerview.extensions.ListAdapter
import android.support.v7.util.DiffUtil
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.cysavan.android.gpulumera.R
import com.elvaren.base.ui.ScaleConstraintLayout

/**
 * selected is the starting index; it is range-checked only when changed through
 * setSelectedPosition or selectPosition.
 */
class FilterAdapter(lifecycleOwner: LifecycleOwner, private var selected: Int,
                    val callback: AdapterCallback) : ListAdapter<FilterItem, RecyclerView.ViewHolder>(object : DiffUtil.ItemCallback<FilterItem>() {
    /**
     * Items match by viewType, which is the filter id for filters and a fixed negative number for
     * store and split items, so two split items count as the same item.
     */
    override fun areItemsTheSame(oldItem: FilterItem, newItem: FilterItem): Boolean = oldItem.viewType == newItem.viewType

    /**
     * Contents never count as equal, so every item kept across a submitted list is rebound, which
     * refreshes its selection marker and favorite icon.
     */
    override fun areContentsTheSame(oldItem: FilterItem, newItem: FilterItem): Boolean = false
}) {

    // Observation is tied to the lifecycle owner, so submitted lists reach the adapter only while
    // that owner is started or resumed.
    private val liveItems = MutableLiveData<ArrayList<FilterItem>>()

    init {
        // A null list is ignored rather than submitted.
        liveItems.observe(lifecycleOwner, Observer { if (it != null) submitList(it) })
    }

    val selectedPosition get() = selected

    // Re-reads callback.items on every call. Because value is set directly, this must run on the
    // main thread.
    fun loadItems() {
        liveItems.value = callback.items
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Loading on attach fills the list as soon as the adapter is placed in a RecyclerView,
        // with no separate loadItems call needed.
        loadItems()
    }

    // The view type is itself a layout id, so it is inflated directly; any type other than store
    // or split gets a FilterViewHolder.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            when (viewType) {
                R.layout.item_filter_store -> StoreViewHolder(LayoutInflater.from(parent.context).inflate(viewType, null, false))
                R.layout.item_filter_split -> SplitViewHolder(LayoutInflater.from(parent.context).inflate(viewType, null, false))
                else -> FilterViewHolder(LayoutInflater.from(parent.context).inflate(viewType, null, false))
            }

    // Returning layout resource ids lets onCreateViewHolder inflate the type without a second
    // lookup table.
    override fun getItemViewType(position: Int): Int = when {
        getItem(position) is FilterItem.ItemStore -> R.layout.item_filter_store
        getItem(position) is FilterItem.ItemSplit -> R.layout.item_filter_split
        else -> R.layout.item_filter_filter
    }

    // Only filter and store rows get listeners; split rows are left as inflated.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is FilterViewHolder) {
            // A row given a FilterViewHolder must hold an ItemFilter, or this cast throws.
            val item = getItem(position) as FilterItem.ItemFilter
            holder.bind(getItem(position), selectedPosition)
            holder.layout.setOnClickListener {
                // The second argument tells the callback whether the tapped row was already the
                // selected one.
                callback.onFilterSelected(item, selectedPosition == position)
            }
            holder.layout.setOnLongClickListener {
                // The callback's return value decides whether the long click is consumed; the key
                // passed is the filter's viewType, its id.
                callback.onFilterLongClick(item.viewType)
            }
        } else if (holder is StoreViewHolder) {
            holder.layout.setOnClickListener {
                callback.onStoreClick()
            }
        }
    }

    // Locked filters all share the key 99
    fun getFilterKey(position: Int): Int {
        // For example, an unlocked filter with groupId 3 yields 3, and store and split items yield
        // -1.
        val item = getItem(position)
        return if (item is FilterItem.ItemFilter) {
            if (item.isLocked) 99
            else item.groupId
        } else -1
    }

    // Linear scan that returns the first unlocked filter whose groupId equals key, or -1. Locked
    // filters are skipped, so the key 99 never finds a locked item.
    fun findPositionByKey(key: Int): Int {
        for (i in 0 until itemCount) {
            val item = getItem(i)
            if (item is FilterItem.ItemFilter && !item.isLocked && item.groupId == key) {
                return i
            }
        }

        return -1
    }

    // Out-of-range positions are ignored. The flags move without notifying the RecyclerView, so
    // rows redraw only when they are next bound.
    fun setSelectedPosition(position: Int) {
        if (position >= 0 && itemCount - 1 >= position) {
            // this.selected is read as the first argument before also assigns the new value, so
            // both the old and the new index reach updateSelection.
            updateSelection(this.selected, position.also { this.selected = it }, false)
        }
    }

    // Unlike setSelectedPosition, this redraws both rows and notifies the callback; forceRefresh
    // is only passed through.
    fun selectPosition(position: Int, forceRefresh: Boolean) {
        if (position >= 0 && itemCount - 1 >= position) {
            updateSelection(this.selected, position.also { this.selected = it }, true)
            callback.onPositionSelected(position, forceRefresh)
        }
    }

    // before must still be a valid index in the current list, or getItem throws. If before equals
    // after, the flag ends true and that row is notified twice.
    private fun updateSelection(before: Int, after: Int, force: Boolean) {
        getItem(before).selected = false
        getItem(after).selected = true
        if (force) {
            notifyItemChanged(before)
            notifyItemChanged(after)
        }
    }


    private class FilterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val favorIcon = itemView.findViewById<ImageView>(R.id.iv_favor)
        private val nameView = itemView.findViewById<TextView>(R.id.tv_filter)
        private val selectedIcon = itemView.findViewById<ImageView>(R.id.iv_sel)
        val layout: ScaleConstraintLayout = itemView.findViewById(R.id.btn_filter)
        private val thumbView: ImageView = itemView.findViewById(R.id.iv_filter)

        /**
         * The selection marker comes from comparing this holder's layoutPosition with the passed
         * index, not from the item's selected flag.
         */
        fun bind(item: FilterItem, selected: Int) {
            if (item is FilterItem.ItemFilter) {
                // Thumbnails skip Glide's memory cache and keep decoded resources on disk.
                // clearOnDetach cancels the request when the view leaves the window, and
                // waitForLayout waits for the view's laid-out size.
                Glide.with(itemView.context).load(item.getThumbResId(itemView.context)).apply(RequestOptions()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .fitCenter()
                )
                        .into(thumbView)
                        .clearOnDetach()
                        .waitForLayout()

                nameView.text = item.name
                // color must be a string Color.parseColor accepts, such as "#RRGGBB", or it throws
                // IllegalArgumentException.
                selectedIcon.setBackgroundColor(Color.parseColor(item.color))
                nameView.setBackgroundColor(Color.parseColor(item.color))
                if (item.isFavorite) favorIcon.visibility = View.VISIBLE else favorIcon.visibility = View.GONE
                if (layoutPosition == selected) selectedIcon.visibility = View.VISIBLE else selectedIcon.visibility = View.GONE
            }
        }
    }

    // Has no views to bind; onBindViewHolder leaves it untouched.
    private class SplitViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    private class StoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val layout: ScaleConstraintLayout = itemView.findViewById(R.id.btn_store)
    }

    interface AdapterCallback {
        /**
         * Read on every loadItems call and submitted to the adapter as returned.
         */
        val items: ArrayList<FilterItem>
        fun onPositionSelected(position: Int, forceRefresh: Boolean)
        fun onFilterSelected(item: FilterItem.ItemFilter, selected: Boolean)
        fun onFilterLongClick(key: Int): Boolean
        fun onStoreClick()
    }
}
