/*
 * Lists purchase and charge history rows from a HistoryProvider. Attaching to a RecyclerView loads
 * the provider's list into a LiveData, whose observer submits it to the ListAdapter, which diffs
 * it and binds each row through HistoryViewHolder.
 */
package com.cysavan.android.gpulumera.store

import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer
import android.support.v7.recyclerview.extensions.ListAdapter
import android.support.v7.util.DiffUtil
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cysavan.android.gpulumera.R

class HistoryAdapter(lifecycleOwner: LifecycleOwner,
					 private val provider: HistoryProvider) :
		ListAdapter<HistoryItem, HistoryAdapter.HistoryViewHolder>(
				object : DiffUtil.ItemCallback<HistoryItem>() {
					override fun areItemsTheSame(oldItem: HistoryItem, newItem: HistoryItem): Boolean {
						// Rows are matched by title, so entries sharing a title count as one row
						// to the diff; contents always compare unequal, so matched rows are
						// rebound on every submit.
						return oldItem.title == newItem.title
					}
					
					override fun areContentsTheSame(oldItem: HistoryItem, newItem: HistoryItem): Boolean {
						return false
					}
				}) {
	
	private val items = MutableLiveData<ArrayList<HistoryItem>>()
	
	init {
		items.observe(lifecycleOwner, Observer {
			it?.let { list ->
				submitList(list)
			}
		})
	}
	
	override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
		val item = getItem(position)
		
		holder.bind(item)
	}
	
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
		val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
		
		return HistoryViewHolder(view)
	}
	
	override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
		super.onAttachedToRecyclerView(recyclerView)
		
		// Reloaded on every attach; the observer submits it only once lifecycleOwner is started.
		items.value = provider.getHistory()
	}
	
	// The layout resource id is also the view type that onCreateViewHolder inflates.
	override fun getItemViewType(position: Int): Int {
		return R.layout.item_history
	}
	
	
	interface HistoryProvider {
		fun getHistory(): ArrayList<HistoryItem>
	}
	
	class HistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		private val dateView = itemView.findViewById<TextView>(R.id.tv_date)
		private val titleView = itemView.findViewById<TextView>(R.id.tv_title)
		private val rewardView = itemView.findViewById<TextView>(R.id.tv_reward)
		
		fun bind(item: HistoryItem) {
			dateView.text = item.date
			titleView.text = item.title
			// reward is already a String and is placed into the count_of_candy format text.
			rewardView.text = itemView.context.getString(R.string.count_of_candy, item.reward)
		}
	}
}
