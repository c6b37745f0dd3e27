/*
 * Hosts two linked horizontal lists: a filter strip built from filterManager.list, with split rows
 * between groups, and a pack strip built from filterManager.packs. The Factory creates it with a
 * manager and callback. init() then wires both adapters, the scroll syncing and the first
 * centering. Taps and long presses go through itemListener and packListener to filterManager or
 * callback. Event bus subscriptions made at construction keep the selection, the list contents and
 * the dimmed background in step with camera events. Dragging the filter strip moves the pack
 * highlight, and choosing a pack scrolls the filter strip.
 */
package com.cysavan.android.gpulumera.filter.ui

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.support.constraint.ConstraintLayout
import android.support.constraint.ConstraintSet
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Space

import com.crashlytics.android.Crashlytics
import com.cysavan.android.gpulumera.R
import com.cysavan.android.gpulumera.base.CandyFragment
import com.cysavan.android.gpulumera.camera.CameraData
import com.cysavan.android.gpulumera.camera.PictureRatio
import com.cysavan.android.gpulumera.common.CameraAppState
import com.cysavan.android.gpulumera.d.AdManager
import com.cysavan.android.gpulumera.filter.CandyFilterManager
import com.elvaren.base.JPApplication
import com.elvaren.base.display.DisplayHelper
import com.elvaren.base.ui2.AnalyticsTracker
import com.elvaren.base.util.EventBus
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

class FilterFragment : CandyFragment() {
    interface FilterCallback {
        fun onFilterManagerMissing()
        fun onFilterSelectionRequested()
        fun onStoreRequested()
    }

    companion object Factory {
        /**
         * Leaves fullLayout false, so getLayoutRes picks fragment_filter_edit2 and the spacer
         * takes editLayoutHeight.
         */
        fun newInstance(filterManager: CandyFilterManager, callback: FilterCallback): FilterFragment {
            val fragment = FilterFragment().apply {
                this.filterManager = filterManager
                this.callback = callback
            }
            return fragment
        }

        /**
         * Only this variant sets fullLayout, which selects fragment_filter and half of
         * fullLayoutHeight for the spacer; dimmed sets the first background shade that
         * updateBackground applies.
         */
        fun newInstance(filterManager: CandyFilterManager, callback: FilterCallback, dimmed: Boolean): FilterFragment {
            val fragment = FilterFragment().apply {
                this.filterManager = filterManager
                this.callback = callback
                this.fullLayout = true
                this.dimmed  = dimmed
            }
            return fragment
        }
    }

    private lateinit var filterManager:CandyFilterManager
    private lateinit var filterAdapter:FilterAdapter
    private lateinit var layoutManager:FilterLinearLayoutManager

    private lateinit var packAdapter:FilterPackAdapter
    private lateinit var packLayoutManager:FilterLinearLayoutManager
    private var vibrator: Vibrator? = null
    /**
     * Holds every event bus subscription; they are made at construction and disposed only in
     * onDestroy.
     */
    private val disposables = CompositeDisposable()
    /**
     * Runs in the constructor, before init() creates any adapter, so each handler checks
     * isInitialized and skips list work until the views exist.
     */
    init {
        disposables.add(EventBus.getInstance().subscribe(CameraData.PageState::class.java, object : Consumer<Any> {
            override fun accept(t: Any?) {
                val n1 = t as CameraData.PageState
                if(::filterAdapter.isInitialized) {
                    // Both strips follow the camera page; copies map to pack id 99, the same group
                    // id the item list uses for copied filters.
                    filterAdapter.selectPosition(n1.index + n1.filter.sortOrder, n1.enabled)
                    if(::packAdapter.isInitialized) {
                        if (n1.filter.isCopy) packAdapter.selectPackById(99) else packAdapter.selectPackById(n1.filter.priority)
                    }
                }
            }
        }))

        disposables.add(EventBus.getInstance().subscribe(CameraData.DismissEvent::class.java, object : Consumer<Any> {
            override fun accept(t: Any?) {
                val am1 = t as CameraData.DismissEvent
                // Rebuilds both lists from the manager's current contents.
                if(::filterAdapter.isInitialized) filterAdapter.loadItems()
                if(::packAdapter.isInitialized) packAdapter.loadItems()
            }
        }))

        disposables.add(EventBus.getInstance().subscribe(CameraData.EffectBinding::class.java, object : Consumer<Any> {
            override fun accept(t: Any?) {
                val s1 = t as CameraData.EffectBinding
                // A full-ratio picture gets the dimmed background and any other ratio gets white;
                // with no view yet, only the dimmed flag is stored.
                applyDimmed(s1.ratio == PictureRatio.PIC_FULL)
            }
        }))

        disposables.add(EventBus.getInstance().subscribe(CameraData.ModeConfig::class.java, object : Consumer<Any> {
            override fun accept(t: Any?) {
                val l1 = t as CameraData.ModeConfig
                applyDimmed(l1.ratio == PictureRatio.PIC_FULL)
            }
        }))
    }

    private lateinit var callback:FilterCallback
    var fullLayout = false
    var dimmed = false
    /**
     * Bridges the filter adapter to filterManager and callback; the items getter rebuilds the
     * whole row list on every read.
     */
    private val itemListener:FilterAdapter.AdapterCallback = object:FilterAdapter.AdapterCallback{
        override val items: ArrayList<FilterItem>
            get() {
                val items = ArrayList<FilterItem>()
                // When capture is ready, a split row and a store row lead the list, which pushes
                // every filter two rows further along; packListener's 3 versus 1 depends on this.
                if (CameraAppState.isReadyToCapture()) {
                    items.add(FilterItem.ItemSplit())
                    items.add(FilterItem.ItemStore())
                }
                // priority holds the previous filter's group so that a split row goes in at each
                // change; starting at 0 means a leading priority-0 group gets no split. Example:
                // priorities 0, 0, 2 give filter, filter, split, filter.
                var priority = 0
                var hasFav = false
                for(i in filterManager.list.indices) {
                    val it = filterManager.list[i]
                    // All copies share group 99 and only the first adds a split, so a later
                    // non-copy with any other priority opens a new group.
                    if(it.isCopy) {
                        if(!hasFav) {
                            priority = 99
                            hasFav = true
                            items.add(FilterItem.ItemSplit())
                        }
                    } else {
                        if(it.priority != priority) {
                            priority = it.priority
                            items.add(FilterItem.ItemSplit())
                        }
                    }
                    // i is the index in filterManager.list, kept so a selected row can be mapped
                    // back to the manager.
                    items.add(FilterItem.ItemFilter(it, i))
                }
                return items
            }

        override fun onStoreClick() {
            // The store opens only while an activity is attached; an analytics failure is logged
            // and does not block it.
            activity?.let {
                try {
                    AnalyticsTracker.getInstance(activity).logTypedEvent("filter_store_click",
                        AnalyticsTracker.EventType.ACTION, "place", "list");
                } catch(e:Exception) {
                    Crashlytics.logException(e)
                }
                val adManager = AdManager()
                adManager.openStore(it)
            }
        }

        override fun onPositionSelected(position: Int, offset: Boolean) {
            // With offset the centering smooth scroller is used; without it the list jumps so the
            // row starts centerOffset pixels in, which centers an item toPx(56f) wide.
            if(::layoutManager.isInitialized) if(offset) layoutManager.scrollSmoothlyTo(position) else layoutManager.scrollToPositionWithOffset(position, centerOffset)
        }
        override fun onFilterSelected(item: FilterItem.ItemFilter, offset: Boolean) {
            // Without offset the manager selects the filter directly; otherwise the choice is
            // handed to callback.
            if(!offset) filterManager.selectAt(item.position) else callback.onFilterSelectionRequested()
        }
        override fun onFilterLongClick(position:Int): Boolean {
            // A null result means nothing was toggled, so the long click is reported as not
            // consumed and nothing reloads.
            val result = filterManager.toggleFavorite(position)
            return if(result != null) {
                context?.let { context ->
                    try {
                        AnalyticsTracker.getInstance(context).logTypedEvent("filter_favorite2", AnalyticsTracker.EventType.ACTION, "filter_id", position.toString(), "is_add", result.toString())
                    } catch(e:Exception) {
                        Crashlytics.logException(e)
                    }
                }
                // Toggling moves a filter into or out of the favorite group, so both lists are
                // rebuilt and the selection is restored from the manager's index.
                filterAdapter.loadItems()
                packAdapter.loadItems()
                filterAdapter.setSelectedPosition(filterManager.selectedIndex)
                vibrate()
                true
            } else false
        }
    }
    /**
     * Cache for centerOffset; -1 means it has not been computed yet.
     */
    var scrollOffset = -1
        private set



    /**
     * Bridges the pack adapter: one row per manager pack, in order, and pack taps scroll the
     * filter strip.
     */
    private val packListener:FilterPackAdapter.Callback = object :FilterPackAdapter.Callback {
        override val packs: ArrayList<FilterPackItem>
            get() {
                val items = ArrayList<FilterPackItem>()
                filterManager.packs.forEach {
                    items.add(FilterPackItem(it))
                }
                return items
            }

        override fun onPositionSelected(position: Int) {
            if(::packLayoutManager.isInitialized) packLayoutManager.scrollSmoothlyTo(position)
        }

        override fun onPackSelected(item: FilterPackItem) {
            if(::layoutManager.isInitialized) {
                // The favorite pack with no favorites opens the store instead of scrolling and
                // leaves the pack highlight unchanged.
                if(item.id == 99 && filterManager.favoriteCount <= 0) {
                    callback.onStoreRequested()
                    return
                }
                // The favorite group is taken to start at row 3 (split, store, split, then the
                // first favorite) when capture is ready, and at row 1 otherwise. Other packs are
                // found by key, and a negative result skips the scroll while the highlight still
                // moves.
                val position = if(item.id == 99) if(CameraAppState.isReadyToCapture()) 3 else 1 else filterAdapter.findPositionByKey(item.id)
                if(position >= 0) layoutManager.scrollToPositionWithOffset(position, 0)
            }
            packAdapter.selectPackById(item.id)
        }
    }



    protected override fun init() {
        // Without a manager, as when the fragment was built without newInstance, the callback is
        // told or, if there is no callback, the fragment removes itself; no setup runs.
        if(!::filterManager.isInitialized) {
            if(::callback.isInitialized) {
                callback.onFilterManagerMissing()
            } else remove()
            return
        }

        context?.let {
            vibrator = it.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }

        updateRootConstraints() /* Make height of fragment */

        filterAdapter = FilterAdapter(this, filterManager.selectedIndex, itemListener)
        layoutManager = FilterLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.rv_filter).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.rv_filter).adapter = filterAdapter

        // Syncs the pack highlight only for scrolls that began with a drag. scrolling turns on at
        // DRAGGING and off at IDLE, so a fling after a drag still syncs. Programmatic smooth
        // scrolls go straight to SETTLING and leave the pack selection alone.
        requireView().findViewById<RecyclerView>(R.id.rv_filter).addOnScrollListener(object :RecyclerView.OnScrollListener() {
            private var scrolling = false
            private var state = 0
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if(newState == RecyclerView.SCROLL_STATE_DRAGGING) scrolling = true else if(newState == RecyclerView.SCROLL_STATE_IDLE) scrolling = false
                state = newState
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if(scrolling && (state == RecyclerView.SCROLL_STATE_DRAGGING || state == RecyclerView.SCROLL_STATE_SETTLING)) {
                    val key = filterAdapter.getFilterKey(layoutManager.findFirstVisibleItemPosition())
                    if(key != -1) packAdapter.selectPackById(key)
                }
            }
        } )

        // The pack strip starts on the position of the manager's current pack id.
        val packPosition = filterManager.positionOfPack(filterManager.currentPackId)
        packAdapter = FilterPackAdapter(this, packPosition, packListener)
        packLayoutManager = FilterLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.rv_pack).layoutManager = packLayoutManager
        requireView().findViewById<RecyclerView>(R.id.rv_pack).adapter = packAdapter

        // The first positioning waits for a layout pass so sizes are known, and each listener
        // removes itself so it runs only once.
        requireView().findViewById<RecyclerView>(R.id.rv_filter).viewTreeObserver.addOnGlobalLayoutListener(object :ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                layoutManager.scrollToPositionWithOffset(filterManager.selectedIndex, centerOffset)
                requireView().findViewById<RecyclerView>(R.id.rv_filter).viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
        requireView().findViewById<RecyclerView>(R.id.rv_pack).viewTreeObserver.addOnGlobalLayoutListener(object :ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                packLayoutManager.scrollToPositionWithOffset(packPosition, scrollOffset)
                requireView().findViewById<RecyclerView>(R.id.rv_pack).viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        updateBackground()
    }

    protected override fun findViews(view: View) {
    }

    protected override fun getLayoutRes(): Int {
        return if(fullLayout) R.layout.fragment_filter else R.layout.fragment_filter_edit2
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun applyDimmed(dimmed: Boolean) {
        this.dimmed = dimmed
        updateBackground()
    }

    private fun updateBackground() {
        view?.findViewById<View>(R.id.bg_filter)?.let {
            // Translucent black goes with a highlighted pack strip, and white goes with the plain
            // one.
            if(dimmed) {
                it.setBackgroundColor(Color.parseColor("#99000000"))
            } else it.setBackgroundColor(Color.WHITE)
        }
        if(::packAdapter.isInitialized) packAdapter.setHighlight(dimmed)
    }

    private fun updateRootConstraints() {
        val set = ConstraintSet()
        set.clone(requireView().findViewById<ConstraintLayout>(R.id.ly_root))
        // Example: a fullLayoutHeight of 1600 gives an 800-high spacer in the full layout.
        val h = if(fullLayout) CameraAppState.fullLayoutHeight / 2 else CameraAppState.editLayoutHeight
        set.constrainHeight(requireView().findViewById<Space>(R.id.space).id, h)
        set.applyTo(requireView().findViewById(R.id.ly_root))
    }

    /**
     * Half the screen width minus half of toPx(56f), cached in scrollOffset after the first read;
     * a missing screen size or an exception gives 0. Example: a width of 1080 and toPx of 168 give
     * 540 - 84 = 456.
     */
    val centerOffset:Int
        get() {
            if(scrollOffset == -1) {
                scrollOffset = try {
                    CameraAppState.screenSize?.let { (it.x / 2 - DisplayHelper.getInstance().toPx(56f) / 2).toInt() } ?: 0
                } catch (e:Exception) { 0 }
            }
            return scrollOffset
        }

    override fun onDestroy() {
        // The subscriptions live for the whole fragment instance, so they end here rather than in
        // onDestroyView.
        disposables.dispose()
        super.onDestroy()
        if(::filterManager.isInitialized) filterManager.release()
    }

    override fun onStop() {
        super.onStop()
        val app = activity?.application
        if(app is JPApplication) {
            // On stop, the manager is released only when the whole app has gone to the background,
            // not when the app stays in the foreground.
            if(app.lifecycleState == JPApplication.AppState.BACKGROUND) {
                if(::filterManager.isInitialized) filterManager.release()
            }
        }
    }

    private fun vibrate() {
        vibrator?.apply {
            // API 26 and up use VibrationEffect and older versions use the millisecond call; both
            // give a 40 ms buzz.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                vibrate(40)
            }
        }
    }
}
