package com.elvaren.base.ui.flexibleadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.elvaren.base.R;
import com.elvaren.base.ui.flexibleadapter.items.AbstractFlexibleItem;
import com.elvaren.base.ui.flexibleadapter.items.AbstractHeaderItem;
import com.elvaren.base.ui.flexibleadapter.viewholders.FlexibleViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlexibleAdapterTest {

    static class Row extends AbstractFlexibleItem<FlexibleViewHolder> {
        int bound;

        @Override
        public int getLayoutRes() {
            return R.layout.dialog_permission_item;
        }

        @Override
        public FlexibleViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
            return new FlexibleViewHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(FlexibleAdapter adapter, FlexibleViewHolder holder, int position, List payloads) {
            bound++;
        }
    }

    static class Header extends AbstractHeaderItem<FlexibleViewHolder> {
        @Override
        public int getLayoutRes() {
            return R.layout.view_shine_button_navi;
        }

        @Override
        public FlexibleViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
            return new FlexibleViewHolder(view, adapter, true);
        }

        @Override
        public void bindViewHolder(FlexibleAdapter adapter, FlexibleViewHolder holder, int position, List payloads) {
        }
    }

    private int loadMoreCalls;

    private FlexibleAdapter<AbstractFlexibleItem> show(List<AbstractFlexibleItem> items) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        FlexibleAdapter<AbstractFlexibleItem> adapter = new FlexibleAdapter<>(items, activity);
        list.setAdapter(adapter);
        activity.setContentView(list, new FrameLayout.LayoutParams(320, 2000));
        shadowOf(Looper.getMainLooper()).idle();
        return adapter;
    }

    @Test
    public void itemsMakeTheirOwnHoldersByLayout() {
        List<AbstractFlexibleItem> items = new ArrayList<>();
        Row row = new Row();
        items.add(row);
        items.add(new Header());

        FlexibleAdapter<AbstractFlexibleItem> adapter = show(items);

        assertEquals(R.layout.dialog_permission_item, adapter.getItemViewType(0));
        assertEquals(R.layout.view_shine_button_navi, adapter.getItemViewType(1));
        assertTrue(row.bound > 0);
    }

    @Test
    public void onlySelectableItemsAreSelected() {
        List<AbstractFlexibleItem> items = new ArrayList<>();
        items.add(new Header());
        items.add(new Row());
        FlexibleAdapter<AbstractFlexibleItem> adapter = show(items);

        adapter.toggleSelection(0);
        adapter.toggleSelection(1);
        assertFalse(adapter.isSelected(0));
        assertTrue(adapter.isSelected(1));

        adapter.toggleSelection(1);
        assertFalse(adapter.isSelected(1));
    }

    @Test
    public void bindingNearTheEndAsksForMoreOnceUntilComplete() {
        List<AbstractFlexibleItem> items = new ArrayList<>();
        for (int i = 0; i < 3; i++) items.add(new Row());
        FlexibleAdapter<AbstractFlexibleItem> adapter = new FlexibleAdapter<>(new ArrayList<AbstractFlexibleItem>());
        adapter.setLoadMoreEnabled(true);
        adapter.setEndlessScrollThreshold(2);
        adapter.setEndlessScrollListener(() -> loadMoreCalls++, null);
        adapter.updateDataSet(items);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list, new FrameLayout.LayoutParams(320, 2000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, loadMoreCalls);

        adapter.onLoadMoreComplete();
        adapter.notifyItemChanged(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, loadMoreCalls);
    }
}
