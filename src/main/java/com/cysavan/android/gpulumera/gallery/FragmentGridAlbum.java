/*
 * Shows album content in a RecyclerView grid backed by a FlexibleAdapter with endless scrolling.
 * Each load-more request is forwarded to ActivityAlbum.loadMore and marked complete at once, and
 * the host fills the list through setItems. Settings given before the view exists, such as the
 * scroll listener and the list alpha, are stored and then applied in setupRecycler. The span
 * lookup lets header rows fill a whole row while other cells take one column. Most public methods
 * do nothing while the adapter is null, which is before init has run.
 */
package com.cysavan.android.gpulumera.gallery;

import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bumptech.glide.MemoryCategory;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.base.CandyFragment;
import com.cysavan.android.gpulumera.util.GlideApp;
import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.common.DividerItemDecoration;
import com.elvaren.base.ui.flexibleadapter.common.SmoothScrollGridLayoutManager;
import com.elvaren.base.ui.flexibleadapter.items.IFlexible;
import com.elvaren.base.util.BaseUtil;
import com.elvaren.base.util.Log2.Logger2;

import java.util.ArrayList;
import java.util.List;

public class FragmentGridAlbum extends CandyFragment implements FlexibleAdapter.OnLoadMoreListener {
    private RecyclerView recyclerView;
    private FlexibleAdapter<IFlexible> adapter;
    private int albumId;
    /**
     * Number of grid columns; headers span all of them.
     */
    private int columnCount = 3;
    private RecyclerView.OnScrollListener scrollListener = null;
    /**
     * An extra view type whose items span the full row like the built-in header; -1 means none.
     */
    private int headerType = -1;
    /**
     * Static, so the mode is shared by every instance and outlives any one fragment.
     */
    public static boolean selectionMode = false;
    private boolean autoLoad = true;

    /**
     * Alpha to apply once the RecyclerView exists; setListAlpha stores it here only while the view
     * is missing.
     */
    private float listAlpha = 1.0f;

    public static FragmentGridAlbum newInstance(int albumId) {
        FragmentGridAlbum f = new FragmentGridAlbum();
        f.setAlbumId(albumId);
        return f;
    }

    private void setAlbumId(int albumId) {
        this.albumId = albumId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Any arguments bundle replaces the default of 3, and Bundle.getInt returns 0 when
            // column_count is missing, so callers that pass arguments must include that key.
            columnCount = getArguments().getInt("column_count");
        }

        if(getContext() != null) {
            // Lowers Glide's memory use while this grid is shown.
            GlideApp.get(getContext()).setMemoryCategory(MemoryCategory.LOW);
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_recycler_album_grid;
    }

    @Override
    protected void findViews(View rootView) {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
    }

    @Override
    protected void init() {
        setupRecycler();
    }

    private void setupRecycler() {
        adapter = new FlexibleAdapter<IFlexible>(new ArrayList<IFlexible>(), getActivity());
        // Item animations while scrolling are turned off for this grid.
        adapter.setAutoLoad(autoLoad).setAnimationOnScrolling(false).setAnimationOnReverseScrolling(false);
        if(scrollListener != null) {
            // Attaches a listener that was set before the view existed.
            recyclerView.addOnScrollListener(scrollListener);
        }
        recyclerView.setLayoutManager(createLayoutManager());
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        // Applies an alpha that was set before the view existed.
        recyclerView.setAlpha(listAlpha);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 0, 1));
        adapter.resetAnimations();
        adapter.setLoadMoreEnabled(true);
        // Load-more calls come back to this fragment's onLoadMore, using the threshold of 4 given
        // to the adapter.
        adapter.setEndlessScrollListener(this, null);
        adapter.setEndlessScrollThreshold(4);
    }

    public List<IFlexible> getItems() {
        if(adapter == null) {
            return null;
        }
        return adapter.getCurrentItems();
    }

    public IFlexible getItem(int position) {
        if(adapter == null) {
            return null;
        }
        return adapter.getItem(position);
    }

    public int getItemCount() {
        if(adapter == null) {
            return 0;
        }
        return adapter.getItemCount();
    }

    public void notifyChanged() {
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void updateItem(int pos) {
        if(adapter != null) {
            adapter.notifyItemChanged(pos);
        }
    }

    public void refreshItem(int pos) {
        if(adapter != null) {
            // Notifies only for a position from 0 to count-1 that holds a FolderItem; other items
            // and out-of-range positions are ignored, unlike in updateItem.
            if(pos >= 0 && adapter.getItemCount() > pos && adapter.getItem(pos) != null
                    && adapter.getItem(pos) instanceof FolderItem) {
                adapter.notifyItemChanged(pos);
            }
        }
    }

    public void setItems(ArrayList<IFlexible> afs) {
        // A null list leaves the current items in place.
        if(afs == null) {
            return;
        }

        if(adapter != null) {
            adapter.updateDataSet(afs);
        }
    }

    public void selectItem(int pos) {
        if(adapter != null) {
            adapter.toggleSelection(pos);
        }
    }

    public void expandItem(int pos) {
        if(adapter != null) {
            adapter.expand(pos);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(adapter != null) {
            adapter.onSaveInstanceState(outState);
        }

        if(getActivity() != null && getActivity().getSupportFragmentManager() != null) {
            // putFragment stores a reference to this fragment under "active_fragment", so the host
            // can get it back from the saved state with getFragment.
            getActivity().getSupportFragmentManager().putFragment(outState, "active_fragment", this);
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if(savedInstanceState != null) {
            if(adapter != null) {
                // The adapter's saved state is restored only when there is a saved bundle.
                adapter.onRestoreInstanceState(savedInstanceState);
            }
        }
    }

    @Override
    public void onLoadMore() {
        Logger2.debug("onLoadMore invoked!");
        if(getActivity() != null && getActivity() instanceof ActivityAlbum) {
            ((ActivityAlbum)getActivity()).loadMore();
        }

        // Marked complete right after asking the host, so the adapter does not wait for loadMore
        // to deliver items.
        if(adapter != null) {
            adapter.onLoadMoreComplete();
        }
    }

    public void setScrollListener(RecyclerView.OnScrollListener listener) {
        if(recyclerView != null) {
            // The previous listener is removed first so only one stays attached; without a view,
            // the listener is only stored for setupRecycler.
            if(scrollListener != null) {
                recyclerView.removeOnScrollListener(scrollListener);
            }

            recyclerView.addOnScrollListener(listener);
        }

        scrollListener = listener;
    }

    public RecyclerView.OnScrollListener getScrollListener() {
        return scrollListener;
    }

    protected GridLayoutManager createLayoutManager() {
        GridLayoutManager lm = new SmoothScrollGridLayoutManager(getActivity(), columnCount);
        lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Example with 3 columns: a header item spans 3 and every other item spans 1, so
                // below each header the items fill three to a row.
                if(headerType != -1) {
                    if(adapter.getItemViewType(position) == headerType) {
                        return columnCount;
                    }
                }

                switch (adapter.getItemViewType(position)) {
                    case R.layout.item_album_recycler_header:
                        return columnCount;
                    // Ad cells take a single column, like every other non-header cell.
                    case R.layout.layout_ad_cell:
                        return 1;
                    default:
                        return 1;
                }
            }
        });
        return lm;
    }

    public void setHeaderType(int type) {
        this.headerType = type;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(boolean selectionMode) {
        FragmentGridAlbum.selectionMode = selectionMode;
    }

    @Override
    protected void enterAnim(AnimatorListenerAdapter listAdapter) {
        // No animation runs: the pre and post hooks are called back to back and the listener is
        // ignored.
        onPreEnterAnim();

        onPostEnterAnim();
    }

    public void setListAlpha(float alpha) {
        if(recyclerView != null) {
            recyclerView.setAlpha(alpha);
        } else {
            listAlpha = alpha;
        }
    }

    public void rotateItems(float degree) {
        if(adapter != null) {
            // The adapter keeps the rotation for cells bound later, while cells already on screen
            // are animated to it over 250 ms below.
            adapter.setItemRotation(degree);
            GridLayoutManager glm = (GridLayoutManager) recyclerView.getLayoutManager();
            for(int i = glm.findFirstVisibleItemPosition(); i <= glm.findLastVisibleItemPosition(); i++) {
                // Only ImageItem cells rotate; headers and other items stay as they are.
                if(adapter.getItem(i) != null && adapter.getItem(i) instanceof ImageItem) {
                    View cell = glm.findViewByPosition(i);
                    if(cell != null) {
                        cell.animate().setDuration(250).rotation(degree);
                    }
                }
            }
        }
    }

    public void clearItems() {
        if(adapter != null) {
            adapter.clear();
        }

        BaseUtil.clearMemory();
    }

    @Override
    public void detachFragment() {
        // Items are cleared before the base class detaches the fragment.
        if(adapter != null) {
            adapter.clear();
        }

        super.detachFragment();
    }
}
