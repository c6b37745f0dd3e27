/*
 * Lists filter packs in a RecyclerView, drawing the row at selectedPosition at full opacity and
 * the others dimmed, with an adapter-wide highlight flag that turns all names white. Attaching to
 * a RecyclerView copies callback.packs into a LiveData, and its observer hands the list to
 * ListAdapter.submitList for diffing while the lifecycle owner is started. Row clicks report the
 * tapped pack through the Callback. selectPackById moves the selection, redraws the old and new
 * rows and reports the new index back through the same Callback.
 */
package com.cysavan.android.gpulumera.filter.ui

import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer
import android.content.Context
import android.graphics.Color
import android.support.v7.recyclerview.extensions.ListAdapter
import android.support.v7.util.DiffUtil
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.cysavan.android.gpulumera.R
import com.cysavan.android.gpulumera.common.CameraAppState

/**
 * selectedPosition starts from the constructor value, and only selectPackById changes it
 * afterwards.
 */
class FilterPackAdapter(lifecycleOwner: LifecycleOwner,
                        private var selectedPosition: Int,
                        val callback: Callback) :
        ListAdapter<FilterPackItem, RecyclerView.ViewHolder>(object : DiffUtil.ItemCallback<FilterPackItem>() {
            /**
             * Rows count as the same pack when their ids match, so DiffUtil can keep and move rows
             * when a reloaded list reorders packs.
             */
            override fun areItemsTheSame(p0: FilterPackItem, p1: FilterPackItem): Boolean {
                return p0.id == p1.id
            }

            override fun areContentsTheSame(p0: FilterPackItem, p1: FilterPackItem): Boolean {
                // Always false, so DiffUtil treats every kept row as changed and each submitList
                // rebinds them all with the current selection and highlight.
                return false
            }
        }) {

    // The observer in init is the only place submitList is called, so setting this value is how
    // the adapter's contents change.
    private val items = MutableLiveData<ArrayList<FilterPackItem>>()

    init {
        items.observe(lifecycleOwner, Observer<ArrayList<FilterPackItem>> {
            // A null list is ignored, leaving the previous contents displayed.
            if (it != null) {
                submitList(it)
            }
        })
    }

    // The flag applies to every row at once, which is why setHighlight refreshes the whole data
    // set.
    private var highlight = false

    override fun onCreateViewHolder(viewGroup: ViewGroup, type: Int): RecyclerView.ViewHolder {
        // The view type is the layout resource id (see getItemViewType), so it is inflated
        // directly; with a null parent the root's layout attributes are not resolved against the
        // RecyclerView.
        val v = LayoutInflater.from(viewGroup.context).inflate(type, null, false)
        return PackViewHolder(v)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is PackViewHolder) {
            val filter = getItem(position)
            // Passes the adapter-wide selected index and highlight flag; the holder compares the
            // index with its own adapterPosition.
            viewHolder.bind(filter, selectedPosition, highlight)
            viewHolder.itemView.setOnClickListener {
                val f = getItem(position)
                // A click only reports the pack; selectedPosition changes only in selectPackById.
                callback.onPackSelected(f)
            }
        }
    }

    override fun onAttachedToRecyclerView(recyclerview: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerview)
        // Each attachment re-reads callback.packs and submits it again.
        loadItems()
    }

    override fun getItemViewType(position: Int): Int {
        // Every row uses the same layout, whose id doubles as the view type.
        return R.layout.item_pack
    }

    fun loadItems() {
        items.value = callback.packs
    }

    fun setHighlight(h: Boolean) {
        this.highlight = h
        notifyDataSetChanged()
    }

    fun selectPackById(packId: Int) {
        // Keeps getItem in range, for example before any list is submitted and itemCount is 0; the
        // request is then dropped rather than remembered.
        if (itemCount <= selectedPosition) return
        // If the pack is already selected, nothing is redrawn and no callback fires.
        if (getItem(selectedPosition).id != packId) {
            val count = itemCount
            // The whole list is scanned, so with duplicate ids each match in turn becomes selected
            // and is reported, and the last one wins.
            for (i in 0 until count) {
                if (getItem(i).id == packId) {
                    val temp: Int = selectedPosition
                    selectedPosition = i
                    // Redraws only the old row (dimmed) and the new one (full opacity); for
                    // example, moving from 2 to 5 rebinds rows 2 and 5.
                    notifyItemChanged(temp)
                    notifyItemChanged(selectedPosition)
                    callback.onPositionSelected(i)
                }
            }
        }
    }

    private class PackViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val nameView = itemView.findViewById<TextView>(R.id.tv_name)
        private val newBadge = itemView.findViewById<ImageView>(R.id.ic_new)

        /**
         * selected is the adapter's highlight flag, and position is the adapter's selected index.
         */
        fun bind(pack: FilterPackItem, position: Int, selected: Boolean) {
            nameView.setTextColor(if (selected) Color.WHITE else Color.parseColor("#454545"))
            val titleId = itemView.context
                    .resources
                    .getIdentifier(pack.titleKey, "string", itemView.context.packageName)
            // If titleKey names no string resource, getIdentifier returns 0 and getString throws
            // Resources.NotFoundException.
            val titleStr = itemView.context.getString(titleId)
            nameView.text = titleStr
            if (adapterPosition == position) {
                nameView.alpha = 1f
            } else {
                nameView.alpha = 0.5f
            }

            // Pack 106 shows the "new" badge only until it has been displayed once
            if (pack.id == 106) {
                val pref = itemView.context.getSharedPreferences(CameraAppState.PREFERENCES_NAME, Context.MODE_PRIVATE)
                val bShow = pref.getBoolean("pref_new_pack_106", true)
                if (bShow)
                    // The flag is cleared on the first bind that shows the badge, so any later
                    // rebind of that row hides it, even in the same session.
                    pref.edit().putBoolean("pref_new_pack_106", false).apply()

                newBadge.visibility = if (bShow) View.VISIBLE else View.GONE
            } else {
                newBadge.visibility = View.GONE
            }
        }
    }

    // Supplies the pack list and receives both click and selection events.
    interface Callback {
        val packs: ArrayList<FilterPackItem>
        fun onPackSelected(pack: FilterPackItem)
        fun onPositionSelected(position: Int)
    }
}
