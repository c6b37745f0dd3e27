/*
 * Lists store filter packs from a FilterProvider and reports taps back to it. Attaching to a
 * RecyclerView pulls the provider's list into a LiveData, whose observer passes it to submitList,
 * so rows are diffed and then bound through FilterViewHolder. The provider both supplies the data
 * and handles the clicks.
 */
package com.cysavan.android.gpulumera.store

import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer
import android.support.constraint.ConstraintLayout
import android.support.v7.recyclerview.extensions.ListAdapter
import android.support.v7.util.DiffUtil
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.cysavan.android.gpulumera.R

class FilterAdapter(lifecycleOwner: LifecycleOwner,
					val listener: FilterProvider) :
		ListAdapter<FilterItem, FilterAdapter.FilterViewHolder>(
				object : DiffUtil.ItemCallback<FilterItem>() {
					override fun areItemsTheSame(oldItem: FilterItem, newItem: FilterItem): Boolean {
						// Rows are matched by packType alone, so two items with the same packType
						// in one list count as the same row to the diff.
						return oldItem.packType == newItem.packType
					}
					
					override fun areContentsTheSame(oldItem: FilterItem, newItem: FilterItem): Boolean {
						// Always false, so every matched row is treated as changed and rebound on
						// each submitted list.
						return false
					}
					
				}) {
	
	private val items = MutableLiveData<ArrayList<FilterItem>>()
	
	init {
		// LiveData delivers to this observer only while lifecycleOwner is at least started, so a
		// list set earlier waits until then; a null value is ignored.
		items.observe(lifecycleOwner, Observer {
			it?.let { list -> submitList(list) }
		})
	}
	
	override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
		val item = getItem(position)
		holder.bind(item)
		holder.layoutItem.setOnClickListener {
			listener.onItemClick(getItem(position))
		}
	}
	
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder {
		val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
		return FilterViewHolder(view)
	}
	
	override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
		super.onAttachedToRecyclerView(recyclerView)
		// Runs on each attach, so re-attaching reloads the provider's list; setting value this way
		// needs the main thread.
		items.value = listener.getItems()		
	}
	
	// Every position uses the same layout, and its resource id doubles as the view type that
	// onCreateViewHolder inflates directly.
	override fun getItemViewType(position: Int): Int {
		return R.layout.item_store_filter
	}
	
	interface FilterProvider {
		fun getItems(): ArrayList<FilterItem>
		fun onItemClick(item: FilterItem)
	}
	
	class FilterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		val layoutItem = itemView.findViewById<ConstraintLayout>(R.id.layout_item)
		private val thumbView = itemView.findViewById<ImageView>(R.id.iv_pack_thumb)
		private val priceView = itemView.findViewById<TextView>(R.id.tv_price)
		private val packNameView = itemView.findViewById<TextView>(R.id.tv_pack_name)
		private val packCountView = itemView.findViewById<TextView>(R.id.tv_pack_count)
		private val explainView = itemView.findViewById<TextView>(R.id.tv_pack_explain)
		private val tagView = itemView.findViewById<TextView>(R.id.tv_tag)
		private val downloadedLayout = itemView.findViewById<ConstraintLayout>(R.id.layout_downloaded)
		private val candyView = itemView.findViewById<ImageView>(R.id.iv_candy)
		private val priceIconView = itemView.findViewById<ImageView>(R.id.iv_price)
		
		fun bind(item: FilterItem) {
			// Only packType 0, 1 and 2 pick a thumbnail; any other value leaves the image the
			// recycled view last showed.
			when (item.packType) {
				0 -> thumbView.setImageResource(R.drawable.store_img_bluehawaii_0)
				1 -> thumbView.setImageResource(R.drawable.store_img_limited_0)
				2 -> thumbView.setImageResource(R.drawable.store_img_newyork_0)
			}
			
			// A downloaded pack shows the downloaded marker instead of the candy, price and price
			// icon; both branches set all four visibilities because views are reused.
			if (item.downloaded) {
				downloadedLayout.visibility = View.VISIBLE
				candyView.visibility = View.GONE
				priceView.visibility = View.GONE
				priceIconView.visibility = View.GONE
			} else {
				downloadedLayout.visibility = View.GONE
				candyView.visibility = View.VISIBLE
				priceView.visibility = View.VISIBLE
				priceIconView.visibility = View.VISIBLE
				
				priceView.text = itemView.context.getString(R.string.filter_store_item_price, item.price)
			}
			
			packNameView.text = item.itemName
			packCountView.text = itemView.context.getString(R.string.filter_store_item_count, item.count)
			
			explainView.text = item.itemExplanation
			
			tagView.text = item.itemTag
			
		}
	}
}
