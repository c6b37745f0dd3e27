/*
 * Keeps a list of IFlexible items and lets each item drive its own rows. The view type is the
 * item's value, the holder comes from the first item of that type, and binding is handed back to
 * the item. Alongside the items, the adapter holds selected positions, the last position faded in,
 * and endless-loading flags. Binding is where these meet: it marks selected rows activated, binds
 * the item, and may post onLoadMore. The owner must call onLoadMoreComplete before another load is
 * requested.
 */
package com.elvaren.base.ui.flexibleadapter;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvaren.base.ui.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * RecyclerView adapter over a list of IFlexible items on the support library: each item names its
 * layout (its view type), makes and binds its own holder. It keeps a selection, asks for more
 * items when binding comes near the end, and can fade items in as they are first shown.
 */
public class FlexibleAdapter<T extends IFlexible> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String SELECTED_KEY = "FlexibleAdapter.selected";

    /** Asked for more items when binding reaches the end threshold. */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * The caller's list is kept as given, not copied, so changes made to it outside the adapter
     * show up here without any notify call.
     */
    private final List<T> items;
    /**
     * Selection is stored by position, so changes that shift positions clear it.
     */
    private final ArrayList<Integer> selected = new ArrayList<>();
    private LayoutInflater inflater;

    private boolean animateOnScrolling = true;
    private boolean animateOnReverseScrolling = true;
    /**
     * The highest position faded in so far; -1 means none, so position 0 counts as forward.
     */
    private int lastAnimatedPosition = -1;
    private float itemRotation = 0f;

    private boolean autoLoad = true;
    private boolean loadMoreEnabled = false;
    /**
     * Set when a load is posted and cleared only by onLoadMoreComplete, so at most one load is
     * pending.
     */
    private boolean loading = false;
    private int endlessThreshold = 1;
    private OnLoadMoreListener loadMoreListener;

    public FlexibleAdapter(List<T> items) {
        this.items = items != null ? items : new ArrayList<T>();
    }

    /** The listeners object is kept by the library for item callbacks; this copy has none. */
    public FlexibleAdapter(List<T> items, Object listeners) {
        this(items);
    }

    // ---------------------------------------------------------------- items

    @Override
    public int getItemCount() {
        return items.size();
    }

    public T getItem(int position) {
        // Out-of-range positions, including -1, give null instead of throwing.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public List<T> getCurrentItems() {
        // A read-only view of the live list; it changes when the adapter changes.
        return Collections.unmodifiableList(items);
    }

    public int getGlobalPositionOf(IFlexible item) {
        return items.indexOf(item);
    }

    @Override
    public int getItemViewType(int position) {
        T item = getItem(position);
        // Position 0 is returned for a missing item.
        return item != null ? item.getItemViewType() : 0;
    }

    public void updateDataSet(List<T> newItems) {
        // Copied first because newItems may be the items list itself; clearing items would
        // otherwise empty the source before addAll.
        List<T> copy = newItems != null ? new ArrayList<>(newItems) : null;
        items.clear();
        if (copy != null) {
            items.addAll(copy);
        }
        selected.clear();
        // Resetting to -1 lets every row of the new data fade in again.
        lastAnimatedPosition = -1;
        notifyDataSetChanged();
    }

    public boolean addItems(int position, List<T> newItems) {
        if (newItems == null || newItems.isEmpty()) {
            return false;
        }
        // The position is clamped into 0..size; for example, position 10 with 4 items appends at
        // 4.
        position = Math.max(0, Math.min(position, items.size()));
        items.addAll(position, newItems);
        notifyItemRangeInserted(position, newItems.size());
        return true;
    }

    public void removeRange(int positionStart, int itemCount) {
        // The end is capped at the size; for example, start 2 and count 5 with 4 items removes
        // positions 2 and 3.
        int end = Math.min(items.size(), positionStart + itemCount);
        // A negative start, or a range that is empty after capping, does nothing.
        if (positionStart < 0 || positionStart >= end) {
            return;
        }
        items.subList(positionStart, end).clear();
        // Positions after the range shift down, so the stored selection would point at the wrong
        // items.
        selected.clear();
        notifyItemRangeRemoved(positionStart, end - positionStart);
    }

    public void clear() {
        removeRange(0, items.size());
    }

    /** Items are never expandable here, so no sub item is shown; returns how many were: 0. */
    public int expand(int position) {
        return 0;
    }

    // ---------------------------------------------------------------- holders

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflater is created once from the first parent and reused for later holders.
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }
        // The first item with the requested type builds the holder. Items of the same type must
        // therefore accept each other's holders.
        for (T item : items) {
            if (item.getItemViewType() == viewType) {
                return (RecyclerView.ViewHolder) item.createViewHolder(this, inflater, parent);
            }
        }
        // Reached only when no current item has this type.
        throw new IllegalStateException("No item of view type " + viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder(holder, position, Collections.emptyList());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        T item = getItem(position);
        if (item != null) {
            holder.itemView.setActivated(isSelected(position));
            item.bindViewHolder(this, holder, position, payloads);
        }
        // With 20 items and threshold 1, binding position 19 triggers the load. The loading flag
        // stops further binds from asking again.
        if (loadMoreEnabled && autoLoad && !loading && loadMoreListener != null
                && position >= getItemCount() - endlessThreshold) {
            loading = true;
            // Posted so the listener runs after the current layout pass, because changing the
            // adapter during a bind is not allowed by RecyclerView.
            holder.itemView.post(new Runnable() {
                @Override
                public void run() {
                    loadMoreListener.onLoadMore();
                }
            });
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // A holder that is no longer in the adapter gives NO_POSITION, so getItem returns null and
        // unbinding is skipped.
        int position = holder.getAdapterPosition();
        T item = getItem(position);
        if (item != null) {
            item.unbindViewHolder(this, holder, position);
        }
    }

    // ---------------------------------------------------------------- selection

    public boolean isSelected(int position) {
        // Looks up the position as a value in the list.
        return selected.contains(position);
    }

    /** Selects or deselects a selectable item. */
    public void toggleSelection(int position) {
        T item = getItem(position);
        if (item == null || !item.isSelectable()) {
            return;
        }
        // Integer.valueOf makes this remove by value rather than by index. If the position was not
        // present, it is added instead.
        if (!selected.remove(Integer.valueOf(position))) {
            selected.add(position);
        }
        // The rebind that follows updates the row's activated state.
        notifyItemChanged(position);
    }

    public void onSaveInstanceState(Bundle outState) {
        // Saved as a copy of the positions. They match items again only if the same list is
        // restored in the same order.
        outState.putIntegerArrayList(SELECTED_KEY, new ArrayList<>(selected));
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        ArrayList<Integer> saved = savedInstanceState.getIntegerArrayList(SELECTED_KEY);
        if (saved != null) {
            selected.clear();
            selected.addAll(saved);
        }
    }

    // ---------------------------------------------------------------- animation

    public FlexibleAdapter<T> setAnimationOnScrolling(boolean enabled) {
        animateOnScrolling = enabled;
        return this;
    }

    public FlexibleAdapter<T> setAnimationOnReverseScrolling(boolean enabled) {
        animateOnReverseScrolling = enabled;
        return this;
    }

    /** Lets every item fade in again as it is next shown. */
    public void resetAnimations() {
        lastAnimatedPosition = -1;
    }

    /**
     * Fades an item's view in the first time it is shown while scrolling down, and when scrolling
     * back up if that is on too. Selection doesn't change the animation.
     */
    public void animateView(View itemView, int position, boolean isSelected) {
        // Forward means further down than any row faded so far; for example, with last 5, position
        // 6 is forward and position 3 is not.
        boolean forward = position > lastAnimatedPosition;
        // Backward rows fade only when reverse animation is on. Everything is skipped when
        // scrolling animation is off.
        if (animateOnScrolling && (forward || animateOnReverseScrolling)) {
            itemView.setAlpha(0f);
            itemView.animate().alpha(1f).setDuration(300).start();
        }
        // Only forward rows move the mark, so scrolling back never lowers it.
        if (forward) {
            lastAnimatedPosition = position;
        }
    }

    /** Rotation that item views take when bound, e.g. to follow the device. */
    public void setItemRotation(float degree) {
        // Stored only; items read it back through getItemRotation when they bind.
        itemRotation = degree;
    }

    public float getItemRotation() {
        return itemRotation;
    }

    // ---------------------------------------------------------------- endless scroll

    /** With auto load off, binding near the end asks for nothing. */
    public FlexibleAdapter<T> setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
        return this;
    }

    public FlexibleAdapter<T> setLoadMoreEnabled(boolean enabled) {
        loadMoreEnabled = enabled;
        return this;
    }

    /** The progress item is shown by the library while loading; this copy shows none. */
    public FlexibleAdapter<T> setEndlessScrollListener(OnLoadMoreListener listener, T progressItem) {
        loadMoreListener = listener;
        return this;
    }

    /** Load more when binding comes within this many items of the end. */
    public FlexibleAdapter<T> setEndlessScrollThreshold(int threshold) {
        // Values below 1 become 1, so the last item always triggers a load.
        endlessThreshold = Math.max(1, threshold);
        return this;
    }

    /** Loading has finished; the next bind near the end may ask again. */
    public void onLoadMoreComplete() {
        // Must be called after each load, or no later load is requested.
        loading = false;
    }
}
