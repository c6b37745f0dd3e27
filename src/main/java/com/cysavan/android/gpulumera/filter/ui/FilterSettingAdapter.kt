/*
 * Shows a settings list that mixes pack header rows with filter rows, each filter showing a
 * thumbnail, name, check icon and selection mark. On attach, the items from the Callback go into a
 * LiveData whose observer submits them to ListAdapter. Tapping a filter row moves
 * selectedPosition, redraws the old and new rows and reports the filter. Tapping the check icon
 * flips that item's checked flag directly, without involving the adapter. View types are layout
 * ids, chosen by whether an item is a header.
 */
package com.cysavan.android.gpulumera.filter.ui

import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer
import android.graphics.Color
import android.support.constraint.ConstraintLayout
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
import com.cysavan.android.gpulumera.filter.FilterItem as CandyFilter

class FilterSettingAdapter(lifecycleOwner: LifecycleOwner, val callback: Callback) :
        ListAdapter<FilterSettingItem, RecyclerView.ViewHolder>(object : DiffUtil.ItemCallback<FilterSettingItem>() {

            /**
             * Matching ids mark the same row; header ids are pack ids and filter ids are filter
             * ids.
             */
            override fun areItemsTheSame(p0: FilterSettingItem, p1: FilterSettingItem): Boolean {
                return p0.id == p1.id
            }

            override fun areContentsTheSame(p0: FilterSettingItem, p1: FilterSettingItem): Boolean {
                // Always false, so every kept row rebinds on each submit.
                return false
            }

        }) {

    interface Callback {
        fun getItems(): ArrayList<FilterSettingItem>

        fun onFilterSelected(filter: CandyFilter)
    }

    private val items = MutableLiveData<ArrayList<FilterSettingItem>>()
    // -1 matches no adapterPosition, so no row shows the selection mark until setSelectedPosition
    // is called.
    private var selectedPosition = -1

    init {
        items.observe(lifecycleOwner, Observer<ArrayList<FilterSettingItem>> { items ->
            if (items != null) {
                submitList(items)
            }
        })
    }

    fun setSelectedPosition(position: Int) {
        // An unchanged position causes no redraw; otherwise only the previous and new rows rebind,
        // for example 3 to 7 rebinds rows 3 and 7.
        if (selectedPosition != position) {
            val temp = selectedPosition
            selectedPosition = position
            notifyItemChanged(temp)
            notifyItemChanged(selectedPosition)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == R.layout.item_filter_setting_header) {
            // Passing the parent with attachToRoot false resolves the RecyclerView's layout params
            // without adding the view, which RecyclerView does itself.
            HeaderViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))
        } else {
            FilterViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is FilterViewHolder) {
            val item = getItem(position)
            // The sealed type has only header and filter subclasses, and headers get
            // HeaderViewHolder, so this check passes for every FilterViewHolder.
            if (item is FilterSettingItem.FilterSettingFilter) {
                holder.bind(getItem(position) as FilterSettingItem.FilterSettingFilter, selectedPosition)
                holder.layoutItem.setOnClickListener {
                    // The tap selects the position captured at bind time and reports the wrapped
                    // filter; the checked flag is left unchanged.
                    setSelectedPosition(position)
                    callback.onFilterSelected(item.candyFilter)
                }
            }
        } else if (holder is HeaderViewHolder) {
            holder.bind(getItem(position) as FilterSettingItem.FilterSettingHeader)
        }

    }

    override fun getItemViewType(position: Int): Int {
        // Headers get the header layout, and every other item, which can only be a filter, gets
        // the filter layout.
        return when (getItem(position)) {
            is FilterSettingItem.FilterSettingHeader -> R.layout.item_filter_setting_header
            else -> R.layout.item_filter_setting_filter
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Each attach re-reads the callback's list; check toggles in the rows change the item
        // objects of this list.
        items.value = callback.getItems()
    }

    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val nameView = itemView.findViewById<TextView>(R.id.tv_pack_name)

        fun bind(item: FilterSettingItem.FilterSettingHeader) {
            val titleId = itemView.context
                    .resources
                    .getIdentifier(item.titleKey, "string", itemView.context.packageName)
            // If titleKey names no string resource, getIdentifier returns 0 and getString throws
            // Resources.NotFoundException.
            val titleStr = itemView.context.getString(titleId)
            nameView.text = titleStr
        }

    }

    class FilterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val thumbView = itemView.findViewById<ImageView>(R.id.iv_thumb)
        private val nameView = itemView.findViewById<TextView>(R.id.tv_filter_name)
        val checkView = itemView.findViewById<ImageView>(R.id.rb_filter)
        private val selView = itemView.findViewById<View>(R.id.view_sel)
        val layoutItem: ConstraintLayout = itemView.findViewById(R.id.layout_item)


        fun bind(item: FilterSettingItem.FilterSettingFilter, selected: Int) {
            // Loads the thumbnail drawable by resource id, skipping Glide's memory cache but
            // keeping the decoded resource on disk, and scales it to fit inside the view.
            with(Glide.with(itemView.context)
                    .load(item.getThumbResId(itemView.context))
                    .apply(RequestOptions()
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .fitCenter())
                    .into(thumbView)) {
                // clearOnDetach clears the request when the view detaches, and waitForLayout has
                // Glide wait for the view's layout before sizing the image.
                clearOnDetach()
                waitForLayout()
            }

            nameView.text = item.name
            checkView.setImageResource(if (item.checked) R.drawable.setting_ic_check_on else R.drawable.setting_ic_check_off)
            // Compares the adapter's selected index with this holder's current position; -1 never
            // matches.
            if (selected == adapterPosition) {
                selView.visibility = View.VISIBLE
                nameView.setTextColor(Color.parseColor("#1ed8c5"))
            } else {
                selView.visibility = View.GONE
                nameView.setTextColor(Color.parseColor("#454545"))
            }

            // Only the item and its icon change; the adapter is not notified and no callback
            // fires.
            checkView.setOnClickListener {
                item.checked = !item.checked
                checkView.setImageResource(if (item.checked) R.drawable.setting_ic_check_on else R.drawable.setting_ic_check_off)
            }
        }
    }
}
