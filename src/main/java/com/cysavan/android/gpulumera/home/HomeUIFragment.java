/*
 * Builds the home screen from a child curation fragment, eight fixed buttons and a RecyclerView
 * feed. The feed fills from HomeRepository's stream: each emitted item is collected into items,
 * with the first item's section header in front. Only when the stream completes is an ad cell
 * inserted and the whole list handed to the adapter at once. Clicks on buttons and on feature rows
 * all end in onClickView, which turns them into calls on homeView. homeView must therefore be set,
 * by newInstance or by onAttach, before the first click.
 */
package com.cysavan.android.gpulumera.home;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.ad.AdManager;
import com.cysavan.android.gpulumera.base.CandyFragment;
import com.cysavan.android.gpulumera.home.item.AdFlexItem;
import com.cysavan.android.gpulumera.home.item.BaseHomeItem;
import com.cysavan.android.gpulumera.home.item.SectionItem;
import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.items.IFlexible;
import com.elvaren.base.util.Log2;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.CompositeDisposable;

/**
 * The home feed in HomeActivity's frame_main_ui: the curation card, the menu of screens, and the
 * feature section from HomeRepository with an ad cell. Every entry opens its screen through the
 * HomeView that hosts it.
 */
public class HomeUIFragment extends CandyFragment implements HomeNavigator, HomeCurationFragment.CurationListener {
    public static final String TAG = "HomeUIFragment";

    private HomeView homeView;
    private RecyclerView featureList;
    private FlexibleAdapter<IFlexible> adapter;
    /**
     * Gathers the feed as it streams in. Once anything has arrived, index 0 is always the section
     * header. The adapter sees this list only when showFeed runs.
     */
    private final List<IFlexible> items = new ArrayList<>();
    /**
     * Holds the feed subscription so that onDestroy can end it.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * The HomeView given here lives only in the field. A fragment that the system recreates
     * through its no-argument constructor therefore gets it back from the activity in onAttach.
     */
    public static HomeUIFragment newInstance(HomeView homeView) {
        HomeUIFragment fragment = new HomeUIFragment();
        fragment.homeView = homeView;
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (homeView == null && context instanceof HomeView) homeView = (HomeView) context;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_home_ui;
    }

    @Override
    protected void findViews(View view) {
        featureList = view.findViewById(R.id.recycler_home);
        int[] buttons = {R.id.btn_camera, R.id.btn_gallery, R.id.btn_filter_edit, R.id.btn_beauty_edit,
                R.id.btn_body_edit, R.id.btn_offerwall, R.id.btn_settings, R.id.btn_ad_inquiry};
        // The fragment itself listens to all eight buttons. Each id must exist in
        // fragment_home_ui: a missing one makes findViewById return null, and this loop throws.
        for (int id : buttons) view.findViewById(id).setOnClickListener(this);
    }

    @Override
    protected void init() {
        // commitAllowingStateLoss places the curation card even after the state was saved. In that
        // case the transaction is not kept if the state is later restored.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.frame_curation, HomeCurationFragment.newInstance(this))
                .commitAllowingStateLoss();

        featureList.setLayoutManager(new LinearLayoutManager(getContext()));
        // Starts empty; showFeed fills it in a single updateDataSet call once the repository
        // completes.
        adapter = new FlexibleAdapter<>(new ArrayList<>(), this);
        featureList.setAdapter(adapter);
        // Feature rows open their tool when tapped; the section header and the ad cell don't.
        featureList.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Checked on each attach, because only then does the row have a position that maps
                // to its item.
                if (findFeature(view) != null) view.setOnClickListener(HomeUIFragment.this);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });

        // Items arrive through addFeature. On error the failure is only logged and showFeed never
        // runs, so the feed stays empty. On completion showFeed publishes the list.
        disposables.add(new HomeRepository(getContext()).loadFeatureItems(getContext())
                .subscribe(this::addFeature, e -> Log2.e("home feed : " + e), this::showFeed));
    }

    private void addFeature(BaseHomeItem item) {
        // The header is taken from the first item only, so every feature is shown under that one
        // section.
        if (items.isEmpty()) items.add(item.getSection());
        items.add(item);
    }

    // The ad cell goes among the features at the index that remote config stored.
    private void showFeed() {
        // Nothing is inserted for an empty feed, for ad-free users, or when preferences are
        // unavailable.
        if (!items.isEmpty() && !AdManager.getInstance().isAdFree() && getPref() != null) {
            // The stored index counts features and is clamped to 0..size-1. With a header and 3
            // features (size 4), a stored 0 puts the ad at 1, right under the header. A stored 9
            // clamps to 3 and puts it at 4, the end.
            int index = Math.max(0, Math.min(getPref().getInt("pref_main_feed_ad_index", 0), items.size() - 1));
            // The cast holds because addFeature always puts the section header at index 0.
            items.add(1 + index, new AdFlexItem((SectionItem) items.get(0), "place_home_feed"));
        }
        adapter.updateDataSet(items);
    }

    private BaseHomeItem findFeature(View row) {
        int position = featureList.getChildAdapterPosition(row);
        // A row that is being removed or is not yet laid out has no adapter position, so it counts
        // as no feature.
        if (position == RecyclerView.NO_POSITION) return null;
        IFlexible item = adapter.getItem(position);
        // Ad cells are excluded even when they are home items, so a tap on them never opens a
        // tool.
        return item instanceof BaseHomeItem && !(item instanceof AdFlexItem) ? (BaseHomeItem) item : null;
    }

    @Override
    protected void onClickView(View view) {
        int id = view.getId();
        if (id == R.id.btn_camera) homeView.openCamera(false);
        else if (id == R.id.btn_gallery) homeView.openGallery();
        else if (id == R.id.btn_filter_edit) homeView.openFilterEdit(null);
        else if (id == R.id.btn_beauty_edit) homeView.openItem(null, false);
        else if (id == R.id.btn_body_edit) homeView.openFeature(null);
        else if (id == R.id.btn_offerwall) homeView.openOfferwall();
        else if (id == R.id.btn_settings) homeView.openSettings();
        else if (id == R.id.btn_ad_inquiry) homeView.sendAdvertisementMail();
        else if (view.getParent() == featureList && findFeature(view) != null) openFeature(findFeature(view).getId());
    }

    // Filter items (codes 200 and up) open the filter editor, the others their editing tool.
    private void openFeature(String itemId) {
        if (ItemCodes.toItemCode(itemId) >= 200) homeView.openFilterEdit(itemId);
        else homeView.openFeature(itemId);
    }

    @Override
    public int getItemCode(String id) {
        // Uses the same ItemCodes mapping that openFeature uses to tell filters from tools.
        return ItemCodes.toItemCode(id);
    }

    @Override
    public void onCurationSelected(String naviCode) {
        // The default card offers new filters: it opens the filter store, which answers HomeActivity.
        if ("ITEM_FEATURE_FILTER_DOWNLOAD".equals(naviCode)) new com.cysavan.android.gpulumera.d.AdManager().openStore(getActivity());
        else homeView.openItem(naviCode, true);
    }

    @Override
    public void onNoCuration() {
        homeView.openGallery();
    }

    @Override
    public void onDestroy() {
        // Disposing the subscription keeps addFeature and showFeed from running on a destroyed
        // fragment.
        disposables.clear();
        super.onDestroy();
    }
}
