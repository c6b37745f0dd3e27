/*
 * Builds and runs a slide-in settings panel: it reads rows from the R.xml.setting resource, shows
 * them in a one-column list beside a sliding watermark list, and writes each choice to
 * SharedPreferences and to the static fields of CameraAppState. findViews runs initViews, which
 * creates the preferences, the key map, the permission list and an adapter backed by displayItems,
 * so it must run before any item load. init prepares the logo adapter and animations on a
 * computation thread, and reloadItems parses the XML on another. When parsing completes, the new
 * list replaces displayItems, is copied into the adapter, and the panel slides in. Rows change
 * state through the inner SettingItem, which calls back into updateItems, refreshItem and the
 * listener and callback fields of the fragment.
 */
package com.cysavan.android.gpulumera.camera.setting;

import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.base.CandyActivity;
import com.cysavan.android.gpulumera.base.CandyFragment;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.elvaren.base.display.DisplayHelper;
import com.cysavan.android.gpulumera.edit.logo.LogoAdapter;
import com.cysavan.android.gpulumera.edit.logo.LogoDateStamp;
import com.cysavan.android.gpulumera.filter.FilterExActivity;
import com.cysavan.android.gpulumera.imaging.StorageUtil;
import com.cysavan.android.gpulumera.ui.CandyDialog;
import com.cysavan.android.gpulumera.util.LocationService;
import com.elvaren.android.engine.base.common.DeviceInfo;
import com.elvaren.base.JPActivity;
import com.elvaren.base.ui.CustomDialog;
import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.items.AbstractFlexibleItem;
import com.elvaren.base.ui.flexibleadapter.items.AbstractHeaderItem;
import com.elvaren.base.ui.flexibleadapter.items.IHeader;
import com.elvaren.base.ui.flexibleadapter.viewholders.FlexibleViewHolder;
import com.elvaren.base.ui.flexibleadapter.common.SmoothScrollGridLayoutManager;
import com.elvaren.base.ui2.AnalyticsTracker;
import com.elvaren.base.util.BaseUtil;
import com.elvaren.base.util.FontHelper;
import com.elvaren.base.util.ViewRecycler;
import com.elvaren.base.util.Log2.Logger2;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * A CandyFragment that supplies its own layout, view lookup and enter/exit animations. Most row
 * logic lives in the inner SettingItem, which reads and writes the fragment's fields directly.
 */
public class FragmentSetting extends CandyFragment {
    public static final String TAG = "FragmentSetting";

    /**
     * Compared against a row's notsupport attribute in isHidden. For example, notsupport="video"
     * hides that row while the mode is VIDEO, because the comparison ignores case.
     */
    public enum SettingMode {CAMERA, VIDEO}

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    private View rootView;
    private GridLayoutManager navLayoutManager;
    private GridLayoutManager watermarkLayoutManager;
    private RecyclerView navList;
    private RecyclerView watermarkList;
    private View softKeyView;
    private View backgroundView;
    private FlexibleAdapter<AbstractFlexibleItem> adapter;
    private LocationService locationService;

    /**
     * The folder currently chosen for saving. It stays null until loadPref reads the
     * imageSavePathVisible row or setSavePath is called, and isChecked and getHint of the path
     * rows read it.
     */
    private String savePath = null;
    private SettingListener listener;
    private SettingMode mode = SettingMode.CAMERA;
    private LogoAdapter.LogoListener logoListener;
    private LocationManager locationManager;
    /**
     * The row that is waiting for a permission grant or a location-settings result.
     * onActivityResult clears its permissions so the row is redrawn as usable.
     */
    private SettingItem pendingItem;
    /**
     * A staging list that is non-null only while a load is in progress. loadItems fills it,
     * reloadItems' onComplete hands it to displayItems, and it is then set to null.
     */
    private ArrayList<AbstractFlexibleItem> items;

    /**
     * Groups parsed option rows by key, so that all radio-style rows of one setting, for example
     * every start-page choice, can be redrawn together by updateItems.
     */
    private HashMap<String, ArrayList<SettingItem>> itemsByKey;
    /**
     * Rows with no option key that still lack runtime permissions. refreshExtra rechecks them and
     * removes each one whose permissions are now all granted.
     */
    private ArrayList<SettingItem> extraItems;
    /**
     * Width used for both side lists. It is computed once in initViews and reused while it stays
     * non-zero.
     */
    private int navWidth;
    private SettingCallback settingActions;
    /**
     * Set while any slide or fade animation of this panel runs. handleBack and startSlideAnim
     * ignore input while it is true.
     */
    private boolean animating;
    private Animation slideInAnim;
    private Animation slideOutAnim;
    /**
     * Set through setBusy. While true, isDisabledOption greys out the isAutoSave row.
     */
    private boolean autoSaveActive;
    /**
     * The list the adapter is built on in initViews. After each load it points at the freshly
     * parsed list, and refreshList copies it into the adapter.
     */
    private ArrayList<AbstractFlexibleItem> displayItems = null;
    private FragmentSetting.PermissionCallback permissionCallback;
    private LogoDateStamp logoManager;
    private LogoAdapter logoAdapter;

    /**
     * onChanged fires from selectOption only when the picture quality actually changes to
     * something other than NORMAL. onChangedState forwards notifyWatermark.
     */
    public interface SettingListener {
        void onChanged();

        void onChangedState(boolean beauty);
    }

    /**
     * The callback is passed as a field rather than through a Bundle, so it is lost if the system
     * recreates the fragment and calls only the empty constructor.
     */
    public static FragmentSetting newInstance(SettingCallback actions) {
        FragmentSetting t = new FragmentSetting();
        t.setSettingActions(actions);
        return t;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger2.trace();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger2.trace();
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Stores the inflated root before initViews uses it. The LocationManager is kept for the
     * geotag toggle in applyToggle.
     */
    @Override
    protected void findViews(View rootView) {
        this.rootView = rootView;
        locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        initViews();
    }

    /**
     * prepareViews and reloadItems are started one after the other and run independently. A
     * failure in prepareViews, such as a missing context, closes the panel through detachFragment.
     */
    @Override
    protected void init() {
        Completable.create(this::prepareViews)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable disposable) {

                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        detachFragment();
                    }
                });
        reloadItems();
    }

    /**
     * Creates the logo adapter and the two watermark slide animations off the main thread, then
     * signals completion. With no context it reports an error, which the subscriber in init turns
     * into a detach.
     */
    private void prepareViews(CompletableEmitter emitter) throws Exception {
        Context context = getContext();
        if (context == null) {
            emitter.onError(new Throwable("context is null"));
            return;
        }

        logoManager = LogoDateStamp.getInstance(context);
        // CameraAppState.lastResultCode is used here and in openLogo as the index of the selected
        // logo.
        logoManager.applyShotDate(CameraAppState.lastResultCode, false);
        logoAdapter = new LogoAdapter(context, logoManager);
        logoAdapter.setSelectable(true);
        logoAdapter.setScale(1.2F);
        logoAdapter.setSelectedIndex(CameraAppState.lastResultCode);
        // 7.5 dp converted to pixels. For example, at a density of 2.0 this gives 15 px, truncated
        // to int.
        logoAdapter.setItemPadding((int) DisplayHelper.getInstance(context).dpToPx(7.5F));

        slideInAnim = AnimationUtils.loadAnimation(context, R.anim.slide_in_from_left);
        slideInAnim.setDuration(1000);
        // The slide-in attaches the stored logoListener when it starts, and the slide-out removes
        // it. Logo taps therefore reach the listener only while the watermark list is shown or
        // appearing.
        slideInAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {
                if (watermarkList != null) {
                    watermarkList.setVisibility(View.VISIBLE);
                }
                if (logoAdapter != null) {
                    logoAdapter.setLogoListener(logoListener);
                }
                animating = true;
            }

            @Override public void onAnimationRepeat(Animation animation) {
            }

            @Override public void onAnimationEnd(Animation animation) {
                animating = false;
            }
        });
        slideOutAnim = AnimationUtils.loadAnimation(context, R.anim.slide_out_to_left);
        slideOutAnim.setDuration(500);
        slideOutAnim.setAnimationListener(new Animation.AnimationListener() {
            // The listener is removed as the slide-out starts, so taps during the 500 ms exit are
            // not forwarded.
            @Override public void onAnimationStart(Animation animation) {
                animating = true;
                if (logoAdapter != null) {
                    clearLogoListener();
                }
            }

            @Override public void onAnimationRepeat(Animation animation) {
            }

            @Override public void onAnimationEnd(Animation animation) {
                // The list is hidden only after the slide ends. Until then handleBack still sees
                // it as VISIBLE, but the animating flag makes it return early.
                if (watermarkList != null) {
                    watermarkList.setVisibility(View.INVISIBLE);
                }
                animating = false;
            }
        });
        emitter.onComplete();
    }

    /**
     * The given animator listener is not invoked, and no animator runs here. The visible entrance
     * comes from showList after the items load.
     */
    @Override
    protected void enterAnim(AnimatorListenerAdapter listener) {
        onPreEnterAnim();
        onPostEnterAnim();
    }

    /**
     * Hiding the fragment starts the animated exit, so a hidden panel always detaches itself.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        Logger2.trace();
        super.onHiddenChanged(hidden);
        if (hidden) {
            detachFragment();
        }
    }

    private void setSettingActions(SettingCallback settingActions) {
        this.settingActions = settingActions;
    }

    public void setListener(SettingListener listener) {
        this.listener = listener;
    }

    public void setMode(SettingMode mod) {
        mode = mod;
    }

    /**
     * Reparses the XML off the main thread and swaps in the result. Any unfinished staging list is
     * cleared first.
     */
    public void reloadItems() {
        if (items != null) {
            clearItems();
        }
        Completable.create(this::loadItems)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        // With subscribeOn, onSubscribe runs on the calling thread before
                        // loadItems is scheduled, so items already exists when the worker starts
                        // adding to it.
                        items = new ArrayList<>();
                    }

                    @Override
                    public void onComplete() {
                        // The previous list is emptied before the new one replaces it. The adapter
                        // was built over the first displayItems list, so refreshList must copy the
                        // new contents in.
                        if (displayItems != null) {
                            displayItems.clear();
                            displayItems = null;
                        }

                        displayItems = items;
                        refreshList();
                        // displayItems and items are now the same list. Clearing items to null
                        // keeps a later clearItems from emptying the rows on screen.
                        items = null;
                        showList();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On a parse failure the partial list is dropped and the panel keeps its
                        // previous rows.
                        e.printStackTrace();
                        clearItems();
                    }
                });
    }

    /**
     * Walks every start tag of R.xml.setting and builds a SettingItem for it. A row is added only
     * when that item produced a list row and shouldShow accepts it. Tags other than category and
     * item, and hidden rows, produce no row and are skipped. Option rows are grouped by key, and
     * permission-bound rows without a key go to extraItems.
     */
    private void loadItems(CompletableEmitter emitter) throws Exception {
        try {
            final XmlResourceParser metaData = getResources().getXml(R.xml.setting);
            int eventType;
            eventType = metaData.next();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    SettingItem prefItem;
                    prefItem = new SettingItem(metaData);
                    if (prefItem.getItem() != null) {
                        if (!shouldShow(prefItem)) {
                            // The parser must advance before continue, otherwise the loop would
                            // re-read the same start tag forever.
                            eventType = metaData.next();
                            continue;
                        }
                        items.add(prefItem.getItem());
                        // Only option rows (type 1) with a parsed value have a selectable key. For
                        // example, three isStartPage rows with values 0, 1 and 2 all land in one
                        // itemsByKey entry.
                        String key = prefItem.getSelectableKey();
                        if (key != null) {
                            if (!itemsByKey.containsKey(key)) {
                                itemsByKey.put(key, new ArrayList<>());
                            }
                            itemsByKey.get(key).add(prefItem);
                        } else {
                            // Toggle or button rows keep a permission array only when some listed
                            // permission is still not granted, which parsePermissions decides.
                            if (prefItem.getPermissions() != null) {
                                extraItems.add(prefItem);
                            }
                        }
                    }
                }
                eventType = metaData.next();
            }
            items.add(new CopyrightItem("copyright"));
        } catch (Exception e) {
            emitter.onError(e);
        }
        emitter.onComplete();
    }

    private void clearItems() {
        if (items != null) {
            items.clear();
        }
        items = null;
    }

    /**
     * On devices where the DeviceInfo special-device check is true, the isPicQuality rows with
     * value 0 or 1 (see isLocked) are dropped. Only the remaining quality choice stays. Every
     * other row is shown.
     */
    private boolean shouldShow(SettingItem item) {
        if (DeviceInfo.isSamsungSpecial() && item.getKey() != null && item.getKey().equals("isPicQuality")) {
            Logger2.e("alex key : " + item.getKey() + " / " + item.isLocked());
            if (item.isLocked()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces the adapter's whole contents with displayItems and forces a full rebind. It does
     * nothing once onDestroyView has cleared the adapter.
     */
    public void refreshList() {
        if (adapter != null) {
            adapter.removeRange(0, adapter.getItemCount());
            adapter.addItems(0, displayItems);
            adapter.notifyDataSetChanged();
        }
    }

    public void setBusy(boolean busy) {
        autoSaveActive = busy;
    }

    /**
     * Creates the preferences, the key maps and the adapter, and sets up both lists. Both lists
     * and the background start INVISIBLE, and showList reveals them.
     */
    private void initViews() {
        prefs = getActivity().getSharedPreferences(CameraAppState.prefsName, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        itemsByKey = new HashMap<>();
        extraItems = new ArrayList<>();
        displayItems = new ArrayList<>();
        if (navWidth == 0) {
            // The panel takes seven eighths of the screen width minus the shadow. For example,
            // with a width of 1080 and a shadow of s pixels: 1080 - 135 - s = 945 - s.
            navWidth = (int) (CameraAppState.screenSize.x - (CameraAppState.screenSize.x / 8) - DisplayHelper.getInstance(getContext()).getDimension(R.dimen.main_page_navigation_shadow_size));
        }

        // Touches that reach the root, outside the lists, are always consumed. Lifting a finger
        // there acts like the back key.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    handleBack();
                }
                return true;
            }
        });
        // The adapter starts out sharing the empty displayItems list created above.
        adapter = new FlexibleAdapter<>(displayItems, getActivity());

        navLayoutManager = createLayoutManager();

        backgroundView = rootView.findViewById(R.id.v_setting_background);
        backgroundView.setVisibility(View.INVISIBLE);

        // navigational list
        navList = (RecyclerView) rootView.findViewById(R.id.lv_navigation);
        navList.setAdapter(adapter);
        navList.setLayoutManager(navLayoutManager);
        navList.setHasFixedSize(true);
        navList.setVisibility(View.INVISIBLE);
        ConstraintLayout.LayoutParams layoutParams;
        layoutParams = (ConstraintLayout.LayoutParams) navList.getLayoutParams();
        layoutParams.width = navWidth;
        navList.setLayoutParams(layoutParams);

        // watermarkList
        watermarkList = (RecyclerView) rootView.findViewById(R.id.lv_watermark);
        watermarkLayoutManager = new GridLayoutManager(getContext(), 1);
        // A zero change duration makes notifyItemChanged on logo rows redraw at once, with no
        // cross-fade.
        watermarkList.getItemAnimator().setChangeDuration(0);
        watermarkList.setLayoutManager(watermarkLayoutManager);
        layoutParams = (ConstraintLayout.LayoutParams) watermarkList.getLayoutParams();
        layoutParams.width = navWidth;
        // In ConstraintLayout params, 0 means the parent and -1 means unset. With beautyLevel 0
        // the list is anchored to the parent's bottom instead of above another view.
        if (CameraAppState.beautyLevel == 0) {
            layoutParams.bottomToBottom = 0;
            layoutParams.bottomToTop = -1;
        }
        watermarkList.setLayoutParams(layoutParams);

        DisplayHelper dh = DisplayHelper.getInstance(getContext());
        // On tall screens the navigation list gets the same left and right padding, taken from a
        // dimension resource, and keeps its top and bottom padding.
        if (dh.isTallScreen()) {
            int size = (int) (dh.getDimension(R.dimen.main_page_navigation_padding_lr));
            navList.setPadding(size, navList.getPaddingTop(), size, navList.getPaddingBottom());
        }

        softKeyView = rootView.findViewById(R.id.dummy_softkey);
        // The spacer at the bottom is sized from CameraAppState.beautyLevel.
        com.elvaren.base.display.DisplayHelper.setHeight(CameraAppState.beautyLevel, softKeyView);
    }

    public void clearLogoListener() {
        if (logoAdapter != null) {
            logoAdapter.setLogoListener((LogoAdapter.LogoListener) null);
        }
    }

    /**
     * A request is ignored while another slide runs, whether this fragment started it or the
     * RecyclerView is still animating.
     */
    private void startSlideAnim(boolean in) {
        if (watermarkList != null && !animating && !watermarkList.isAnimating()) {
            watermarkList.startAnimation(in ? slideInAnim : slideOutAnim);
        }
    }

    /**
     * A one-column grid where every position spans one cell, so the rows stack like a plain list.
     * Auto-measure is turned off.
     */
    protected GridLayoutManager createLayoutManager() {
        SmoothScrollGridLayoutManager layoutManager = new SmoothScrollGridLayoutManager(getActivity(), 1);

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });
        layoutManager.setAutoMeasureEnabled(false);
        return layoutManager;
    }

    /**
     * Animates the panel in once the items are loaded. If the fragment has already lost its
     * context, it removes itself instead of animating.
     */
    private void showList() {
        if (getContext() == null) {
            remove();
            return;
        }
        Animation slideIn = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_from_left);
        slideIn.setDuration(500);
        slideIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The root and the list are made visible at the start of the slide, because
                // initViews left the list INVISIBLE. The alpha is reset to 1 in case it was
                // changed.
                animating = true;
                rootView.setVisibility(View.VISIBLE);
                if (navList != null) {
                    navList.setVisibility(View.VISIBLE);
                    navList.setAlpha(1);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // The background fade runs in parallel with the slide and only makes the background
        // visible when it starts.
        Animation fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
        fadeIn.setDuration(500);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                backgroundView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        if (navList != null) {
            navList.startAnimation(slideIn);
        }
        if (backgroundView != null) {
            backgroundView.startAnimation(fadeIn);
        }
    }

    /**
     * Slides the list out over 300 ms and calls the base detach only when that slide ends. Without
     * a context it detaches at once, with no animation.
     */
    @Override
    public void detachFragment() {
        if (getContext() == null) {
            super.detachFragment();
            return;
        }
        Animation slideOut = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_to_left);
        slideOut.setDuration(300);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
                // The base detach runs after the animation, so the list stays on screen until the
                // slide finishes.
                FragmentSetting.super.detachFragment();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The fade-out has no listener, and detaching depends only on the slide-out.
        Animation fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        fadeOut.setDuration(300);
        if (navList != null) {
            navList.startAnimation(slideOut);
        }
        if (backgroundView != null) {
            backgroundView.startAnimation(fadeOut);
        }
    }

    /**
     * Returns true when the back press is consumed: during an animation, or when it closes the
     * watermark list. It returns false after starting the panel's own exit.
     */
    public boolean handleBack() {
        if (animating) {
            return true;
        }

        if (watermarkList != null && watermarkList.getVisibility() == View.VISIBLE) {
            startSlideAnim(false);
        } else {
            detachFragment();
            return false;
        }

        return true;
    }

    /**
     * Stops any location service, drops the item collections and the adapter, and recycles the
     * root's views before the base teardown.
     */
    @Override
    public void onDestroyView() {
        if (locationService != null) {
            locationService.destory();
            locationService = null;
        }
        if (items != null) {
            clearItems();
        }
        if (extraItems != null) {
            extraItems.clear();
            extraItems = null;
        }
        if (itemsByKey != null) {
            itemsByKey.clear();
            itemsByKey = null;
        }
        if (adapter != null) {
            // Later calls to refreshList, refreshItemByKey, updateFlipLeft and refreshExtra check
            // for a null adapter and do nothing.
            adapter = null;
        }

        if (rootView != null) {
            ViewRecycler.recycle(rootView);
        }

        BaseUtil.cleanUp();

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        Logger2.trace();
        super.onResume();
    }

    @Override
    public void onPause() {
        Logger2.trace();
        super.onPause();
    }

    /**
     * Request code 9 is the one askPermission passes to the permission callback. On success the
     * pending row's permissions are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 9 && resultCode == Activity.RESULT_OK) {
            if (pendingItem != null) {
                pendingItem.resetPermissions();
            } else {
                // Without a pending row, the code searches the adapter for the isGeoTag row. Each
                // adapter row of the top-level SettingItem type wraps one of these inner items,
                // which getSetting returns.
                for (int i = 0; i < adapter.getCurrentItems().size(); i++) {
                    if (adapter.getItem(i) instanceof com.cysavan.android.gpulumera.camera.setting.SettingItem) {
                        com.cysavan.android.gpulumera.camera.setting.SettingItem item = (com.cysavan.android.gpulumera.camera.setting.SettingItem) adapter.getItem(i);
                        SettingItem tmp = item.getSetting();
                        if (tmp != null && "isGeoTag".equals(tmp.key)) {
                            tmp.resetPermissions();
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Redraws the first adapter row whose wrapped setting has the given key. A null key, a missing
     * adapter or no match does nothing.
     */
    public void refreshItemByKey(String key) {
        if (key == null || adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCurrentItems().size(); i++) {
            if (adapter.getItem(i) instanceof com.cysavan.android.gpulumera.camera.setting.SettingItem) {
                com.cysavan.android.gpulumera.camera.setting.SettingItem item = (com.cysavan.android.gpulumera.camera.setting.SettingItem) adapter.getItem(i);
                SettingItem tmp = item.getSetting();
                if (tmp != null && key.equals(tmp.key)) {
                    tmp.refreshItem();
                    return;
                }
            }
        }
    }

    /**
     * Rebinds every row of the save-path key. The option with value 0 counts as a match, so
     * nothing is forced checked.
     */
    public void hideSavePath() {
        updateItems("imageSavePathVisible", 0, false);
    }

    /**
     * A null path falls back to the default photo folder. The path is saved under the same key
     * that loadPref reads.
     */
    public void setSavePath(String path) {
        if (path == null) {
            savePath = CameraAppState.photoSavePath;
        } else {
            savePath = path;
        }
        if (prefsEditor != null) {
            prefsEditor.putString("imageSavePathVisible", savePath);
            prefsEditor.apply();
        }
        // Option values come from the XML and are never -1 in itemsByKey, so -1 matches no row.
        // The call simply rebinds every save-path row so isChecked and getHint pick up the new
        // path.
        updateItems("imageSavePathVisible", -1, false);
    }

    /**
     * Rebinds only the first isFlipLeft row found, so it redraws from CameraAppState.isFlipLeft.
     */
    public void updateFlipLeft(boolean applyLayout) {
        if (adapter == null || adapter.getCurrentItems() == null) {
            return;
        }
        for (int i = 0; i < adapter.getCurrentItems().size(); i++) {
            if (adapter.getItem(i) instanceof com.cysavan.android.gpulumera.camera.setting.SettingItem) {
                com.cysavan.android.gpulumera.camera.setting.SettingItem item = (com.cysavan.android.gpulumera.camera.setting.SettingItem) adapter.getItem(i);
                SettingItem tmp = item.getSetting();
                if (tmp != null && "isFlipLeft".equals(tmp.key)) {
                    adapter.notifyItemChanged(i);
                    return;
                }
            }
        }
    }

    /**
     * Turns the inline markers into HTML. "-=" opens a colored font span, "==" closes it, and "_="
     * becomes a line break. For example, "-=New== item_=text" shows "New" colored, then " item",
     * then "text" on a new line.
     */
    public Spanned toHtml(String raw) {
        if (raw == null) {
            return null;
        }
        raw = raw.replace("-=", "<font color='#FF77CDC9'>");
        raw = raw.replace("==", "</font>");
        raw = raw.replace("_=", "<br />");
        return Html.fromHtml(raw);
    }

    private class CopyrightItem extends AbstractHeaderItem implements IHeader {
        public CopyrightItem(String k) {
            super();
            setSelectable(false);
            key = k;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.line_setting_copyright;
        }

        public CopyrightViewHolder buildViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
            return new CopyrightViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(getLayoutRes(), parent, false), adapter);
        }

        @Override
        public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder viewHolder, int position,
                      List payloads) {
            bindCopyright(adapter, (CopyrightViewHolder) viewHolder, position, payloads);
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
            return buildViewHolder(adapter, inflater, parent);
        }

        public void bindCopyright(FlexibleAdapter adapter, CopyrightViewHolder holder, int position, List payloads) {

        }

        private String key = null;

        /**
         * Two footers are equal only when both keys are non-null and equal. A footer with a null
         * key is not even equal to itself.
         */
        @Override
        public boolean equals(Object inObject) {
            if (inObject != null && inObject instanceof CopyrightItem) {
                String otherKey = ((CopyrightItem) inObject).key;
                if (otherKey != null && otherKey.equals(key)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Wires the two link buttons and sizes the footer. Its height adds
         * CameraAppState.beautyLevel to the dimension value, so the footer is taller when that
         * value is non-zero.
         */
        public class CopyrightViewHolder extends FlexibleViewHolder {
            private TextView copyrightText;
            private ImageView instaButton;
            private ImageView facebookButton;

            public CopyrightViewHolder(View itemView, FlexibleAdapter adapter) {
                super(itemView, adapter, true);
                copyrightText = (TextView) itemView.findViewById(R.id.tv_copyright);
                instaButton = (ImageView) itemView.findViewById(R.id.btn_insta);
                facebookButton = (ImageView) itemView.findViewById(R.id.btn_facebook);

                instaButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openInstagram();
                    }
                });

                facebookButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openFacebook();
                    }
                });

                DisplayHelper dh = DisplayHelper.getInstance(itemView.getContext());
                RelativeLayout layout = (RelativeLayout) itemView.findViewById(R.id.ly_navigation_header);
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
                lp.topMargin = (int) dh.getDimension(R.dimen.main_page_navigation_header_margin_top);
                lp.height = (int) dh.getDimension(R.dimen.main_page_navigation_copyright_height) + CameraAppState.beautyLevel;
                layout.setLayoutParams(lp);
                dh.applyFont(FontHelper.getFont(FragmentSetting.this.getContext()), R.dimen.main_page_navigation_copyright_font_size,
                        new TextView[]{copyrightText});

                if (dh.isTallScreen()) {
                    lp = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
                    lp.rightMargin = (int) dh.getDimension(R.dimen.main_page_navigation_copyright_margin_right);
                    layout.setLayoutParams(lp);
                }
            }

            /**
             * Chooses one of two deep-link forms by the installed app's versionCode. When the
             * package is missing, or launching fails in any other way, it opens the web page
             * instead.
             */
            private void openFacebook() {
                try {
                    Intent intent;
                    try {
                        PackageManager pm = getActivity().getPackageManager();
                        PackageInfo info = pm.getPackageInfo("com.facebook.katana", 0);
                        if (info.versionCode >= 3002850) {
                            String uri = "fb://facewebmodal/f?href=" + "https://www.facebook.com/exampleapp";
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                            startActivity(intent);
                        } else {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/12345678901"));
                            startActivity(intent);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/exampleapp")));
                    }
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/exampleapp")));
                }
            }

            /**
             * setPackage restricts the intent to that one app. If the app is absent, startActivity
             * throws ActivityNotFoundException and the web profile opens instead.
             */
            private void openInstagram() {
                try {
                    Uri uri = Uri.parse("https://instagram.com/_u/exampleapp");
                    Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);

                    likeIng.setPackage("com.instagram.android");

                    try {
                        startActivity(likeIng);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://www.instagram.com/exampleapp/")));
                    }

                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://instagram.com/exampleapp")));
                }
            }
        }
    }

    /**
     * One parsed XML element. It holds the attributes, the loaded preference value and, for
     * category and item tags, the list row that displays it. For item tags that row is the
     * top-level SettingItem class, constructed around this object.
     */
    public class SettingItem {
        private AbstractFlexibleItem listItem;
        private String title = "";
        private Spanned summary = null;
        private String hint = "";
        private String key = "";
        /**
         * The option position, compared against enum ordinals and against updateItems. It stays -1
         * when the attribute is missing or not a number.
         */
        private int value = -1;
        /**
         * Row kind from parseType: 1 option, 2 toggle, 3 button, 4 logo, 5 version, and -1 for
         * anything else.
         */
        private int type = 1;
        private Boolean boolValue = null;
        private String stringValue = null;
        private Integer intValue = null;
        /**
         * Only the permissions that were not granted at parse time or at the last checkPermissions
         * call. It is null when none remain.
         */
        private String[] permissions = null;
        private Drawable icon;
        private String permissionMessage;

        public SettingItem(XmlPullParser source) {
            parseAttributes(source);
        }

        /**
         * The title and key are parsed first because isHidden and loadPref need the key. The value
         * is parsed before the hint because parseHint checks the value. A hidden element keeps a
         * null row, and loadItems then skips it.
         */
        public void parseAttributes(XmlPullParser source) {
            title = parseTitle(source);
            key = parseKey(source);

            if (isHidden(source)) {
                listItem = null;
                return;
            }

            switch (source.getName()) {
                case "category":
                    listItem = new HeaderItem(title);
                    break;
                case "item":
                    value = parseValue(source);
                    hint = parseHint(source);
                    loadPref(source);
                    permissions = parsePermissions(source);
                    icon = parseIcon(source);
                    type = parseType(source);
                    summary = parseSummary(source);
                    listItem = new com.cysavan.android.gpulumera.camera.setting.SettingItem(this);
                    break;
            }
        }

        /**
         * The imageSavePathVisible row is always hidden on KitKat. Otherwise a row is hidden only
         * when its notsupport attribute names the current mode.
         */
        private boolean isHidden(XmlPullParser source) {
            if (!"imageSavePathVisible".equals(key) || Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) {
                String notSupport = parseNotSupport(source);
                return notSupport != null && mode.toString().equalsIgnoreCase(notSupport);
            }
            return true;
        }

        /**
         * Reads the stored value according to the savetype attribute, using the XML default when
         * nothing is stored. A missing key or an unknown savetype loads nothing.
         */
        private void loadPref(XmlPullParser source) {
            if (key == null) {
                return;
            }
            switch (parseSaveType(source)) {
                case "boolean":
                    boolValue = prefs.getBoolean(key, parseDefaultBool(source));
                    break;
                case "string":
                    if ("imageSavePathVisible".equals(key)) {
                        // migration old save path to new save path
                        if (!prefs.getBoolean("fixSavePath", false)) {
                            prefsEditor.putBoolean("fixSavePath", true).apply();
                            String oldPath = prefs.getString("imageSavePath", CameraAppState.photoSavePath);
                            Uri uri = Uri.parse(oldPath);
                            oldPath = StorageUtil.getPath(getActivity(), uri);
                            prefsEditor.putString(key, oldPath).apply();
                        }
                        stringValue = prefs.getString(key, CameraAppState.photoSavePath);
                        savePath = stringValue;
                    } else {
                        stringValue = prefs.getString(key, parseDefaultString(source));
                    }
                    break;
                case "int":
                    // For isPicQuality with no stored value of its own, a value saved under the
                    // fallback key takes priority over the XML default. For example, with no own
                    // value and a fallback of 1, intValue is 1; with neither stored, the default
                    // attribute is used.
                    if ("isPicQuality".equals(key)) {
                        if (prefs.getInt(key, -1) == -1) {
                            int saved = prefs.getInt("isPicQualityFromFirebase", -1);
                            if (saved != -1) {
                                intValue = saved;
                            } else {
                                intValue = prefs.getInt(key, parseDefaultInt(source));
                            }
                        } else {
                            intValue = prefs.getInt(key, parseDefaultInt(source));
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * For start-page and quality rows, a row is checked when its value equals the current enum
         * ordinal. For the save path, value 0 is checked when savePath is the default folder and
         * value 1 when it is not. For example, with a custom path the value-1 row is checked.
         */
        public boolean isChecked() {
            if (key != null) {
                switch (key) {
                    case "isStartPage":
                        return CameraAppState.startPage.ordinal() == value;
                    case "isPicQuality":
                        return CameraAppState.previewQuality.ordinal() == value;
                    case "imageSavePathVisible":
                        boolean defaultPath = false;
                        if (savePath != null) {
                            if (savePath.equals(CameraAppState.photoSavePath)) {
                                defaultPath = true;
                            }
                        }
                        if (value == 1) {
                            defaultPath = !defaultPath;
                        }
                        return defaultPath;
                }
            }
            return false;
        }

        /**
         * Only option rows with a parsed value join a radio group, and their key is the group
         * name.
         */
        public String getSelectableKey() {
            if (value != -1 && type == 1) {
                return key;
            }
            return null;
        }

        /**
         * Read only by shouldShow, which hides the isPicQuality rows with these values on special
         * devices.
         */
        public boolean isLocked() {
            return value == 0 || value == 1;
        }

        /**
         * Toggle state comes from CameraAppState, except for startActivity, which reads a stored
         * preference. An unknown key logs and counts as off.
         */
        public boolean isEnabled() {
            boolean rt;
            switch (key) {
                case "isAutoSave":
                    rt = CameraAppState.isTextureOn;
                    break;
                case "isFlipLeft":
                    rt = CameraAppState.isFlipLeft;
                    break;
                case "isGeoTag":
                    rt = CameraAppState.isGpsEnabled;
                    break;
                case "isSaveOrig":
                    rt = CameraAppState.isSaveOrigSupported && CameraAppState.isDebugMode;
                    break;
                case "startActivity":
                    rt = getPref().getBoolean("isStartAtCamera", false);
                    break;
                default:
                    Logger2.d("TK", "***** Unknown Setting item : " + key);
                    rt = false;
                    break;
            }
            return rt;
        }

        /**
         * isSaveOrig is greyed out where saving the original is unsupported, and isAutoSave while
         * setBusy(true) is in effect.
         */
        public boolean isDisabledOption() {
            boolean rt = false;
            if (key.equals("isSaveOrig")) {
                rt = !CameraAppState.isSaveOrigSupported;
            }
            if (key.equals("isAutoSave")) {
                rt = autoSaveActive;
            }
            return rt;
        }

        /**
         * A missing attribute makes parseInt throw, which is caught here, so value becomes -1.
         */
        private int parseValue(XmlPullParser source) {
            int v;
            try {
                v = Integer.parseInt(source.getAttributeValue(null, "value"));
            } catch (Exception ex) {
                v = -1;
            }
            return v;
        }

        /**
         * Runtime permissions exist only from Android M, so earlier versions get null. The
         * attribute is a ';'-separated list, and only the ungranted entries are kept. For example,
         * "A;B" with A granted gives [B]. The overlay permission is skipped once overlays are
         * allowed. The message resource name is built from the lowercased key, so isGeoTag uses
         * setting_isgeotag_permission.
         */
        @Nullable
        private String[] parsePermissions(XmlPullParser source) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return null;
            }

            String[] rt = null;
            ArrayList<String> permissionsArray = new ArrayList<>();

            try {
                String permissionAttribute = source.getAttributeValue(null, "permission");
                if (permissionAttribute == null) {
                    return null;
                } else {
                    if (permissionAttribute.equals("android.permission.SYSTEM_ALERT_WINDOW")) {
                        // ACTION_MANAGE_OVERLAY_PERMISSION
                        if (Settings.canDrawOverlays(getContext())) {
                            return null;
                        }
                    }
                }
                String permissionItems[] = permissionAttribute.split(";");
                for (String permission : permissionItems) {
                    if (getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        permissionsArray.add(permission);
                    }
                }
            } catch (Exception ex) {
                Logger2.d("TK", "Exception : " + ex.toString());
                ex.printStackTrace();
            }

            if (permissionsArray.size() > 0) {
                rt = new String[permissionsArray.size()];
                rt = permissionsArray.toArray(rt);
            }
            if (rt != null) {
                String mess = "setting_" + key.toLowerCase() + "_permission";
                permissionMessage = resolveString(mess);
            }
            return rt;
        }

        /**
         * Rechecks the stored permissions and keeps only those still missing. It returns true
         * while any remain and false when none remain, before Android M, or when there was nothing
         * to check. refreshExtra drops rows for which this returns false.
         */
        public boolean checkPermissions() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return false;
            }
            ArrayList<String> permissionsArray = new ArrayList<>();
            boolean invalidItem = false;

            if (permissions != null && permissions.length > 0) {
                for (String item : permissions) {
                    if (getActivity().checkSelfPermission(item) != PackageManager.PERMISSION_GRANTED) {
                        permissionsArray.add(item);
                    }
                }
            } else {
                return false;
            }

            String[] tmp = null;
            if (permissionsArray != null && permissionsArray.size() > 0) {
                tmp = new String[permissionsArray.size()];
                permissions = permissionsArray.toArray(tmp);
            }
            permissions = tmp;
            if (permissions != null) {
                String mess = "setting_" + key.toLowerCase() + "_permission";
                permissionMessage = resolveString(mess);
                invalidItem = true;
            }
            return invalidItem;
        }

        /**
         * Rows marked hascolor="true" get their title run through toHtml as the summary. All other
         * rows have no summary.
         */
        private Spanned parseSummary(XmlPullParser source) {
            try {
                String hasColor = source.getAttributeValue(null, "hascolor");
                boolean enabled = false;
                if (hasColor != null) {
                    enabled = hasColor.equals("true");
                }
                if (enabled) {
                    return toHtml(title);
                }
            } catch (Exception e) {
                return null;
            }
            return null;
        }

        /**
         * Looks up the drawable attribute by name in this package. Any lookup failure is logged
         * and leaves the icon null.
         */
        private Drawable parseIcon(XmlPullParser source) {
            Drawable rt = null;
            try {
                String drawableID = source.getAttributeValue(null, "drawable");
                final String PACKAGE_NAME = getContext().getApplicationContext().getPackageName();
                if (drawableID != null) {
                    int id = getResources().getIdentifier(drawableID, "drawable", PACKAGE_NAME);
                    rt = getResources().getDrawable(id);
                }
            } catch (Exception ex) {
                Logger2.d("TK", "Exception : " + ex.toString());
                ex.printStackTrace();
            }
            return rt;
        }

        public Drawable getIcon() {
            return icon;
        }

        /**
         * Returns an empty string instead of null, so the switch in loadPref falls to its default
         * branch for rows without a savetype.
         */
        private String parseSaveType(XmlPullParser source) {
            String rt = "";
            try {
                rt = source.getAttributeValue(null, "savetype");
            } catch (Exception ex) {
                Logger2.d("TK", "Exception : " + ex.toString());
                ex.printStackTrace();
            }
            if (rt == null) {
                rt = "";
            }
            return rt;
        }

        private String parseNotSupport(XmlPullParser source) {
            String rt = null;
            try {
                rt = source.getAttributeValue(null, "notsupport");
            } catch (Exception ex) {
            }
            return rt;
        }

        private String parseKey(XmlPullParser source) {
            String rt = null;
            try {
                rt = source.getAttributeValue(null, "key");
            } catch (Exception ex) {
                Logger2.d("TK", "Exception : " + ex.toString());
                ex.printStackTrace();
            }
            return rt;
        }

        /**
         * isFlipLeft defaults to on only for a Korean locale. For other keys, a missing
         * defaultvalue throws inside the try block, and the result stays false.
         */
        private boolean parseDefaultBool(XmlPullParser source) {
            boolean rt = false;
            try {
                if (key.equals("isFlipLeft")) {
                    if (CameraAppState.isKoreanLocale) {
                        rt = true;
                    } else {
                        rt = false;
                    }
                } else {
                    rt = source.getAttributeValue(null, "defaultvalue").equals("true");
                }
            } catch (Exception ex) {
            }
            return rt;
        }

        /**
         * Falls back to -1 when defaultvalue is missing or not a number.
         */
        private int parseDefaultInt(XmlPullParser source) {
            int rt = -1;
            try {
                rt = Integer.parseInt(source.getAttributeValue(null, "defaultvalue"));
            } catch (Exception ex) {
                Logger2.d("TK", "Exception : " + ex.toString());
                ex.printStackTrace();
            }
            return rt;
        }

        private String parseDefaultString(XmlPullParser source) {
            String rt = null;
            try {
                rt = source.getAttributeValue(null, "defaultvalue");
            } catch (Exception ex) {
                Logger2.d("TK", "Exception : " + ex.toString());
                ex.printStackTrace();
            }
            return rt;
        }

        /**
         * On special devices, the isPicQuality row with value 2 shows the unsupported-device text
         * in place of its own hint.
         */
        private String parseHint(XmlPullParser source) {
            if (DeviceInfo.isSamsungSpecial()) {
                if (key != null && key.equals("isPicQuality") && value == 2) {
                    return resolveString("setting_unsupported_device");
                }
            }
            return resolveString(source.getAttributeValue(null, "hint"));
        }

        /**
         * Maps the type attribute to the numeric codes that performAction, onItemAction and
         * getSelectableKey switch on.
         */
        private int parseType(XmlPullParser source) {
            switch (source.getAttributeValue(null, "type")) {
                case "option":
                    return 1;
                case "toggle":
                    return 2;
                case "button":
                    return 3;
                case "version":
                    return 5;
                case "logo":
                    return 4;
                default:
                    return -1;
            }
        }

        public String[] getPermissions() {
            return permissions;
        }

        public int getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }

        /**
         * Shown when the row's string resource is missing (getTitle() is null then).
         */
        public int getTitleResId() {
            return android.R.string.untitled;
        }

        public String getKey() {
            return key;
        }

        public android.text.Spanned getSummary() {
            return summary;
        }

        /**
         * The custom-path option shows the chosen folder as its hint while it is checked. All
         * other rows return the parsed hint.
         */
        public String getHint() {
            if ("imageSavePathVisible".equals(key) && value == 1 && isChecked()) {
                return savePath;
            }
            return hint;
        }

        public AbstractFlexibleItem getItem() {
            return listItem;
        }

        /**
         * The normal-quality title gets the mute-mode text appended. For example, texts "Normal"
         * and "Mute" give "Normal - Mute". If the second text cannot be resolved, only the first
         * is used.
         */
        private String parseTitle(XmlPullParser source) {
            String str = source.getAttributeValue(null, "string");
            if (str != null && str.equals("setting_pic_quality_normal")) {
                String str2 = resolveString("setting_mute_mode");
                if (str2 != null) {
                    str2 = " - " + str2;
                } else {
                    str2 = "";
                }
                str2 = resolveString(str) + str2;
                return str2;
            }
            return resolveString(str);
        }

        /**
         * Resolves a string resource by name at runtime. An unknown name yields id 0, getString
         * then throws, and the caught exception makes the result null.
         */
        private String resolveString(String raw) {
            if (raw == null) {
                return null;
            }

            try {
                raw.equalsIgnoreCase("setting_candy");
                final String PACKAGE_NAME = getContext().getApplicationContext().getPackageName();
                int id = getResources().getIdentifier(raw, "string", PACKAGE_NAME);
                return getString(id);
            } catch (Exception e) {
                Logger2.e("Sam : " + raw + " error");
                Logger2.d("Sam", "Exception : " + e.toString());
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Only button rows (type 3) react to a tap here, by opening the dialog or action for their
         * key.
         */
        public void performAction() {
            switch (type) {
                case 3:
                    openDialog();
                    break;
            }
        }

        /**
         * Logo rows (type 4) open the watermark list. Option and toggle rows are handled
         * elsewhere.
         */
        public void onItemAction(int pos) {
            switch (type) {
                case 4:
                    openLogo(pos);
                    break;

                case 1:
                case 2:
                    break;
            }
        }

        /**
         * The list opens only for position 1. It is scrolled to, and selects, the last saved logo
         * before sliding in.
         */
        public void openLogo(int pos) {
            if (watermarkList != null && pos == 1) {
                if (logoAdapter != null) {
                    watermarkList.setVisibility(View.VISIBLE);
                    watermarkList.setAdapter(logoAdapter);
                    watermarkList.scrollToPosition(CameraAppState.lastResultCode);
                    logoAdapter.setSelectedIndex(CameraAppState.lastResultCode);
                    if (logoManager != null) {
                        logoManager.applyDefault();
                    }
                    startSlideAnim(true);
                }
            }
        }

        /**
         * Applies an option row's value to CameraAppState and saves it. When the choice changed,
         * updateItems rebinds the whole group and may force checked to true. For example, choosing
         * start-page value 1 while the current page has ordinal 0 sets changed, stores 1 and
         * redraws all start-page rows.
         */
        public boolean selectOption(boolean checked) {
            boolean changed = false;
            Logger2.d("TK", title + " : " + value + " / " + checked);
            if (key != null && itemsByKey != null) {
                switch (key) {
                    case "isStartPage": {
                        CameraAppState.StartPage startPage = CameraAppState.StartPage.START_PAGE_MAIN;
                        if (CameraAppState.StartPage.START_PAGE_MAIN.ordinal() == value) {
                            startPage = CameraAppState.StartPage.START_PAGE_MAIN;
                        } else if (CameraAppState.StartPage.BEAUTY_CAMERA_FRONT.ordinal() == value) {
                            startPage = CameraAppState.StartPage.BEAUTY_CAMERA_FRONT;
                        } else if (CameraAppState.StartPage.FILTER_CAMERA_BACK.ordinal() == value) {
                            startPage = CameraAppState.StartPage.FILTER_CAMERA_BACK;
                        }
                        // changed is decided against the old start page before it is replaced
                        // below.
                        if (CameraAppState.startPage.ordinal() != value) {
                            changed = true;
                        }
                        CameraAppState.startPage = startPage;
                        prefsEditor.putInt(key, value);
                        prefsEditor.apply();
                        break;
                    }
                    case "isPicQuality": {
                        CameraAppState.QualityLevel quality = CameraAppState.QualityLevel.HIGH;
                        if (CameraAppState.QualityLevel.HIGH.ordinal() == value) {
                            quality = CameraAppState.QualityLevel.HIGH;
                        } else if (CameraAppState.QualityLevel.MEDIUM.ordinal() == value) {
                            quality = CameraAppState.QualityLevel.MEDIUM;
                        } else if (CameraAppState.QualityLevel.NORMAL.ordinal() == value) {
                            quality = CameraAppState.QualityLevel.NORMAL;
                        }
                        changed = CameraAppState.previewQuality != quality;
                        try {
                            AnalyticsTracker.getInstance(getActivity())
                                    .sendEvent("Pic_Quality", "Option", "Click", "" + quality);
                        } catch (Exception e) {
                        }
                        CameraAppState.previewQuality = quality;
                        prefsEditor.putInt(key, value);
                        prefsEditor.apply();
                        // Choosing NORMAL is saved, but the listener is not notified.
                        if (listener != null && changed && quality != CameraAppState.QualityLevel.NORMAL) {
                            listener.onChanged();
                        }
                        break;
                    }
                    // Value 0 restores the default folder for both photos and video. Any other
                    // value inverts changed and asks the hosting activity for a folder. Choosing
                    // custom while the path is already custom therefore gives changed false, so
                    // the group is not redrawn.
                    case "imageSavePathVisible":
                        if (getActivity() != null && getActivity() instanceof JPActivity) {
                            if (savePath != null && !savePath.equals(CameraAppState.photoSavePath)) {
                                changed = true;
                            }
                            if (value == 0) {
                                savePath = CameraAppState.photoSavePath;
                                CameraAppState.videoSavePath = savePath;
                                prefsEditor.putString("imageSavePath", CameraAppState.photoSavePath);
                                prefsEditor.putString("imageSavePathVisible", savePath);
                                prefsEditor.apply();
                                break;
                            }
                            changed = !changed;
                            // a custom path is chosen by the activity
                            ((CandyActivity) getActivity()).showDirectoryChooser();
                        }
                        break;
                    default:
                        break;
                }
                // Redraws every row sharing this key so the old selection is unchecked and the new
                // one checked.
                if (changed) {
                    checked = updateItems(key, value, checked);
                }
            }
            return checked;
        }

        /**
         * Maps the toggle key to an action and returns whether the new state was accepted. Every
         * known key also saves the requested state as a boolean, even when acceptance is deferred.
         */
        public boolean applyToggle(boolean activated) {
            boolean accepted = false;
            int pos;

            switch (key) {
                case "isAutoSave":
                    pos = 1;
                    break;
                case "isFlipLeft":
                    pos = 3;
                    break;
                case "isGeoTag":
                    pos = 4;
                    break;
                case "isSaveOrig":
                    pos = 2;
                    break;
                case "startActivity":
                    pos = 0;
                    break;
                default:
                    pos = -1;
                    break;
            }

            switch (pos) {
                case 0:
                    if (settingActions != null) {
                        settingActions.setChecked(activated);
                    }
                    accepted = true;
                    break;
                case 1:
                    if (settingActions != null) {
                        settingActions.onRefresh();
                    }
                    accepted = true;
                    break;
                case 2:
                    CameraAppState.isDebugMode = activated;
                    // each shot then stores two files (the camera's counters follow saveOriginal)
                    CameraAppState.saveOriginal = activated;
                    accepted = true;
                    break;
                case 3:
                    CameraAppState.isFlipLeft = activated;
                    accepted = true;
                    break;
                case 4:
                    // With permissions still missing, the request is sent through the callback and
                    // the row waits in pendingItem.
                    if (permissions != null) {
                        askPermission();
                        accepted = true;
                    } else {
                        // Turning geotagging on needs the network location provider. When it is
                        // off, GPS stays false, accepted stays false, and a LocationService checks
                        // the location settings.
                        if (activated) {
                            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                                CameraAppState.isGpsEnabled = activated;
                                accepted = true;
                            } else {
                                // 위치 서비스 출력
                                pendingItem = this;
                                CameraAppState.isGpsEnabled = false;
                                locationService = new LocationService(getActivity());
                                locationService.init();
                                locationService.checkLocationSettings();
                            }
                        } else {
                            CameraAppState.isGpsEnabled = activated;
                            accepted = true;
                        }
                    }
                    break;
                default:
                    pos = -1;
                    Logger2.d("TK", "***** Unknown Setting item : " + key);
                    accepted = true;
                    break;
            }
            if (pos != -1) {
                prefsEditor.putBoolean(key, activated);
                prefsEditor.apply();
            }
            return accepted;
        }

        /**
         * Dispatches a button row by its key. Keys not listed here do nothing.
         */
        public void openDialog() {
            switch (key) {
                case "tell":
                    shareApp();
                    break;
                case "give":
                    rateApp();
                    break;
                case "experience":
                    openFilterEx();
                    break;
                case "faq": {
                    // The FAQ dialog lists questions through FaqAdapter. Its positive button
                    // composes a support email, and its negative button just closes it.
                    CandyDialog alert = new CandyDialog(getContext()) {
                        @Override protected void onInitLayout() {
                            super.onInitLayout();
                            ly_dialog = (RelativeLayout) findViewById(R.id.ly_dialog);
                            RecyclerView listView = (RecyclerView) findViewById(R.id.lv_faq);
                            listView.setLayoutManager(new LinearLayoutManager(getContext()));
                            FaqAdapter adapter = new FaqAdapter(getContext());
                            listView.setAdapter(adapter);
                        }

                        @Override protected void resizeLayout() {
                            RelativeLayout ly_buttons = (RelativeLayout) ly_dialog.findViewById(R.id.ly_dialog_buttons);
                            TextView btn_posi = (TextView) ly_buttons.findViewById(R.id.btn_posi);
                            TextView btn_nega = (TextView) ly_buttons.findViewById(R.id.btn_nega);
                            // The dialog's spacer replaces the fragment's softKeyView field, and
                            // its height is set from CameraAppState.beautyLevel.
                            FragmentSetting.this.softKeyView = ly_dialog.findViewById(R.id.dummy_softkey);
                            if (FragmentSetting.this.softKeyView != null) {
                                FragmentSetting.this.softKeyView.getLayoutParams().height = CameraAppState.beautyLevel;
                            }
                            mDisHelper.applyFont(FontHelper.getFont(getContext()), R.dimen.faq_title_text_size,
                                    new TextView[]{(TextView) ly_dialog.findViewById(R.id.tv_faq_title)});
                            mDisHelper.applyFont(FontHelper.getFont(getContext()), R.dimen.custom_dialog_user_input_btn_text_size,
                                    new TextView[]{btn_nega, btn_posi});
                        }
                    };
                    alert.setLayoutView(R.layout.custom_dialog_faq);
                    alert.setDialogType(CustomDialog.AlertType.CUSTOM);
                    alert.setAlertButtonPosi(getString(R.string.setting_faq_question))
                            .setAlertButtonNega(getString(R.string.setting_cancel));
                    alert.setOnDialogResult(new CustomDialog.OnDialogResultListener() {
                        @Override public void onResultPositive(CustomDialog dialog) {
                            sendEmail();
                            dialog.dismiss();
                        }

                        @Override public void onResultNegative(CustomDialog dialog) {
                            dialog.dismiss();
                        }
                    });
                    alert.show();
                    break;
                }
                case "privacy":
                    openPrivacy();
                    break;
                case "agreement":
                    openTerms();
                    break;
                case "opensource":
                    openLicense();
                    break;
                case "candy":
                    openWebsite();
                    break;
                case "email_to":
                    sendEmail();
                    break;
            }
        }

        public void openPrivacy() {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/privacy-policy")));
        }

        public void openTerms() {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/terms")));
        }

        public void openLicense() {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/license")));
        }

        /**
         * Sends the missing permissions with request code 9 and records this row. Without a
         * callback nothing happens, and pendingItem is left unchanged.
         */
        public void askPermission() {
            if (permissionCallback != null) {
                permissionCallback.onCheckPermission(permissions, 9);
                pendingItem = this;
            }
        }

        /**
         * Looks up this row's adapter position and rebinds it so its enabled and permission state
         * redraws.
         */
        public void refreshItem() {
            if (adapter != null) {
                int pos = adapter.getGlobalPositionOf(listItem);
                adapter.notifyItemChanged(pos);
            }
        }

        public void resetPermissions() {
            permissions = null;
            refreshItem();
        }

        /**
         * Opens a mail chooser with the body pre-filled with the device model, app version, brand
         * and SDK level. The subject is empty, so no subject extra is added.
         */
        private void sendEmail() {
            String title = null;
            try {
                title = "[" + android.os.Build.MODEL + " / " + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName + " / " + android.os.Build.BRAND + " / " + Build.VERSION.SDK_INT + " / Android] \n";
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            String subject = "";
            Intent mail = new Intent(Intent.ACTION_SEND);
            mail.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
            mail.putExtra(Intent.EXTRA_TEXT, title);

            if (!subject.equals("")) {
                mail.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            mail.setType("message/rfc822");
            startActivity(Intent.createChooser(mail, getString(R.string.plese_select_mailback)));
        }

        /**
         * With the front camera flag set, it opens a store app through its launch intent.
         * Otherwise it opens the market listing for this package.
         */
        private void rateApp() {
            Intent intent = new Intent(Intent.ACTION_VIEW);

            if (CameraAppState.isFrontCamera) {
                intent = getActivity().getPackageManager().getLaunchIntentForPackage("com.skt.skaf.A000Z00040");
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.setAction("COLLAB_ACTION");
                intent.putExtra("com.skt.skaf.COL.URI", "PRODUCT_VIEW/YOUR_PRODUCT_ID/0".getBytes());
                intent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
            } else {
                intent.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
            }
            startActivity(intent);
        }

        /**
         * Shares plain text: the viral message in brackets, then a store link on a new line.
         */
        private void shareApp() {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_TEXT, "[" + getString(
                    R.string.viral_message) + "]\n https://play.google.com/store/apps/details?id=com.my.portray.camera");
            intent.setType("text/plain");
            startActivity(intent);
        }

        private void openWebsite() {
            Uri uri = Uri.parse("http://www.maker.example/");
            Intent web = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(web);
        }

        /**
         * The activity, not the fragment, starts this screen, so the result for request code 1002
         * goes to the activity.
         */
        private void openFilterEx() {
            if (getActivity() != null) {
                Intent ex = new Intent(getActivity(), FilterExActivity.class);
                getActivity().startActivityForResult(ex, 1002);
            }
        }

        /**
         * The listener is stored so that the next slide-in reattaches it after a slide-out has
         * removed it.
         */
        public void setLogoItem(LogoAdapter.LogoListener listener) {
            logoListener = listener;
            if (logoAdapter != null) {
                logoAdapter.setLogoListener(listener);
            }
        }

        /**
         * Closes the watermark list unless an animation is already running.
         */
        public void dismissLogo() {
            if (watermarkList != null && !animating) {
                startSlideAnim(false);
            }
        }

        public LogoDateStamp getLogoManager() {
            return logoManager;
        }

        public void notifyWatermark(boolean hasWatermark) {
            if (listener != null) {
                listener.onChangedState(hasWatermark);
            }
        }
    }

    /**
     * Rebinds every row in the key's group so each recomputes isChecked. It returns true when any
     * row's value equals the given value, and otherwise returns checked unchanged. For example,
     * start-page rows 0, 1 and 2 with value 1 return true and rebind three rows. A key with no
     * group only returns checked.
     */
    public boolean updateItems(String key, int value, boolean checked) {
        if (itemsByKey.containsKey(key)) {
            ArrayList<SettingItem> items = itemsByKey.get(key);
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).value == value) {
                    if (!checked) {
                        checked = true;
                    }
                }

                adapter.notifyItemChanged(adapter.getGlobalPositionOf(items.get(i).getItem()));
            }
        }
        return checked;
    }

    /**
     * Drops every permission row whose permissions are now all granted, then rebinds the whole
     * list so the remaining rows show their state.
     */
    public void refreshExtra() {
        if (extraItems != null) {
            Iterator<SettingItem> iterator = extraItems.iterator();
            while (iterator.hasNext()) {
                SettingItem item = iterator.next();
                if (item != null && item.checkPermissions() == false) {
                    iterator.remove();
                }
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setPermissionCallback(FragmentSetting.PermissionCallback callback) {
        permissionCallback = callback;
    }

    /**
     * Asks the host to request the given permissions. The tag is the request code later checked in
     * onActivityResult.
     */
    public interface PermissionCallback {
        void onCheckPermission(String[] permissions, int tag);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_setting;
    }
}
