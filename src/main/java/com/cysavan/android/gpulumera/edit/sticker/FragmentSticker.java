/*
 * Builds a sticker picker panel on top of StickerFragment. It has a horizontal strip of packs with
 * a recent header, a five-column grid that shows either one pack's stickers or the recent
 * stickers, an opacity seekbar for the selected sticker, and a lock panel for packs that come from
 * separately installed apps. onCreate calls setupSortView, which creates the adapters and starts
 * loading stickers in the background. onCreateView then calls setAnchorView, which binds the views
 * and attaches those adapters, so setupSortView must run first. When loading completes, the
 * callback fills the pack list and restores a selection. Taps flow through selectSticker,
 * showRecentStickers and showPackage. Sticker taps end in checkStickerLimit or
 * checkPackStickerLimit, which decode a bitmap and hand it to the base class.
 */
package com.cysavan.android.gpulumera.edit.sticker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaren.android.sticker.base.StickerFragment;
import com.elvaren.android.sticker.loader.StickerLoader;
import com.elvaren.android.sticker.model.Sticker;
import com.elvaren.base.ui.NumberSeekbar;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.FontHelper;
import com.elvaren.base.util.Log2;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.elvaren.base.display.DisplayHelper;

import java.util.ArrayList;

public class FragmentSticker extends StickerFragment {
    public static final String TAG = "FragmentSticker";
    /**
     * Request codes for the store screen opened from the lock panel, one per pack suffix;
     * onActivityResult maps each code back to its pack package name.
     */
    private static final int REQ_DELETE_PACK1 = 8773;
    private static final int REQ_DELETE_PACK2 = 8774;
    private static final int REQ_DELETE_PACK3 = 8775;
    private StickerAdapter2 packageAdapter;
    private StickerAdapter stickerAdapter;
    private StickerItemAdapter recentAdapter;
    private ConstraintLayout stickerLayout;
    private RecyclerView packageList;
    private RecyclerView stickerList;
    /**
     * Pixel offsets for sliding stickerLayout: showOffsetY is where refreshSortView starts its
     * slide-in, and hideOffsetY is the target in detachSortView and showSortView; both are
     * computed in setupSortView.
     */
    private int showOffsetY, hideOffsetY;
    private NumberSeekbar alphaSeekbar;
    private ConstraintLayout lockLayout;
    private TextView lockText;
    private ImageView lockIcon;
    /**
     * Horizontal strip of packs; index 0 and any other header rows come before the packs, so pack
     * index i sits at i plus getHeaderCount.
     */
    private RecyclerView.LayoutManager packageLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false) {
    };
    /**
     * Five-column grid shared by stickerAdapter and recentAdapter; the list swaps adapters rather
     * than layout managers.
     */
    private RecyclerView.LayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 5) {
    };

    /**
     * Pack list filled only by the loader callback, so it stays null until loading completes and
     * restoreSelection checks it before use.
     */
    private ArrayList<Sticker> stickers2;

    private SharedPreferences.Editor editor;

    private View softkeyDummy, shadowView;
    /**
     * True while the lock panel fades in or out; showPackage ignores taps during that 300 ms so a
     * second fade cannot start over the first.
     */
    private boolean animatingLock = false;
    private OnSwitchCamListener switchCamListener;
    private ScaleImageView switchCamButton;
    /**
     * Ensures the global layout listener that places the switch button is only ever registered
     * until it has run once.
     */
    private boolean layoutListenerDone = false;
    private boolean softkeyVisible = true;
    private DisplayHelper displayHelper;
    private boolean whiteTheme = true;
    private boolean selectFirst = false;

    /**
     * The theme and first-pack flags are stored in fields, not in the fragment arguments bundle.
     */
    public static FragmentSticker newInstance(boolean isWhite, boolean first) {
        FragmentSticker fragment = new FragmentSticker();
        fragment.setWhiteTheme(isWhite);
        fragment.setSelectFirst(first);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any view exists, so adapters and offsets are ready when setAnchorView
        // attaches them to the lists.
        setupSortView();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only a recreated fragment reads the saved theme; a new one keeps the value from
        // newInstance.
        if (savedInstanceState != null) {
            whiteTheme = savedInstanceState.getBoolean("isWhite", true);
            applyTheme(whiteTheme);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View anchor = inflater.inflate(R.layout.fragment_sticker, container, false);
        setAnchorView(anchor);
        return anchor;
    }

    /**
     * Creates the three adapters, computes the slide offsets and starts the asynchronous sticker
     * load, keeping a prefs editor for later writes.
     */
    @Override
    protected void setupSortView() {
        super.setupSortView();
        editor = prefs.edit();

        packageAdapter = new StickerAdapter2(stickers2, recentStickers);
        packageAdapter.setOnStickerClickListener(new StickerAdapter2.StickerClickListener() {
            @Override
            public void onRecentClick(int position) {
                // Position 0 is the recent header; any other position passed here only moves the
                // selection.
                if (position == 0) {
                    showRecentStickers();
                }
                if (packageAdapter != null) {
                    packageAdapter.setSelectedPosition(position);
                }
            }

            @Override
            public void onPackageClick(Sticker sticker, int position) {
                selectSticker(sticker);
                if (packageAdapter != null) {
                    packageAdapter.setSelectedPosition(position);
                }
            }

            @Override
            public void onLockClick(String packageName, int position) {
                // Packs from separate apps go through showPackage, which shows the lock panel
                // unless removeStickerFromPack reports true.
                showPackage(packageName);
                if (packageAdapter != null) {
                    packageAdapter.setSelectedPosition(position);
                }
            }
        });

        stickerAdapter = new StickerAdapter();
        stickerAdapter.setClickListener(new StickerAdapter.StickerClickListener() {
            @Override
            public void onStickerClick(String uri) {
                checkStickerLimit(uri);
            }

            @Override
            public void onPackStickerClick(String packageName, String uri) {
                checkPackStickerLimit(packageName, uri);
            }
        });

        recentAdapter = new StickerItemAdapter();
        recentAdapter.setOnItemClickListener(new StickerItemAdapter.ItemClickListener() {
            @Override
            public void onItemClick(String uri) {
                checkStickerLimit(uri);
            }

            @Override
            public void onExpackClick(String pack, String uri) {
                checkPackStickerLimit(pack, uri);
            }
        });


        displayHelper = DisplayHelper.getInstance(getActivity());
        // Offsets scale with screen width; for a width of 1080 and a soft key height of 144, 648 +
        // 180.036 = 828.036 truncates to 828, so showOffsetY is 972 and hideOffsetY is 180 + 144 =
        // 324.
        showOffsetY = (int) (CameraAppState.screenSize.x * 0.6f + CameraAppState.screenSize.x * 0.1667f) + CameraAppState.softKeyHeight;
        hideOffsetY = (int) (CameraAppState.screenSize.x * 0.1667f) + CameraAppState.softKeyHeight;
        // The callback may run before onCreateView; restoreSelection then finds stickerList null
        // and selects nothing, but the pack adapter still receives the list.
        StickerLoader.loadStickers(getContext(), new StickerLoader.LoadCallback() {
            @Override
            public void onComplete2() {
                Log2.e("robin onDefaultComplete");
                stickers2 = StickerLoader.getStickers();
                restoreSelection();
                packageAdapter.setStickers(stickers2);
                packageAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError2(String error) {
                Log2.e("robin onDefaultError");
                Log2.e("robin sticker error : " + error);
            }
        });

    }

    /**
     * Looks up every child view and sets up the list layout managers and the seekbar; it depends
     * on setupSortView having set packageAdapter, stickerAdapter and displayHelper first.
     */
    @Override
    protected void setAnchorView(View anchor) {
        super.setAnchorView(anchor);

        softkeyDummy = anchor.findViewById(R.id.dummy_softkey);
        messageView = (TextView) anchor.findViewById(R.id.tv_toast);
        messageView.getLayoutParams().height = (int) CameraAppState.toastHeight;
        messageView.setBackgroundColor(Color.parseColor("#ff4444"));

        stickerLayout = (ConstraintLayout) anchor.findViewById(R.id.ly_sticker);
        shadowView = stickerLayout.findViewById(R.id.view_shadow);
        packageList = (RecyclerView) stickerLayout.findViewById(R.id.rv_package_list);
        packageList.setLayoutManager(packageLayoutManager);
        packageList.setAdapter(packageAdapter);
        stickerList = (RecyclerView) stickerLayout.findViewById(R.id.rv_sticker_list);
        stickerList.setLayoutManager(gridLayoutManager);
        stickerList.setAdapter(stickerAdapter);
        alphaSeekbar = (NumberSeekbar) stickerLayout.findViewById(R.id.sb_alpha);
        // Opacity starts at 100 percent; the seekbar font size set here is replaced a few lines
        // below by the scaled size.
        alphaSeekbar.setValue(100d);
        alphaSeekbar.setTypeface(FontHelper.getTypeface(getContext()));
        alphaSeekbar.setFontSize(40f);

        alphaSeekbar.setThumb(ContextCompat.getDrawable(getContext(), R.drawable.draw_sb_thumb));
        alphaSeekbar.setFontSize(displayHelper.getScaledFontSize(11f));
        alphaSeekbar.setSuffix("%");
        alphaSeekbar.setMagnetic(false);
        alphaSeekbar.setRangeColor(0xffffffff);
        alphaSeekbar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekListener() {
            @Override
            public void onStartTrackingTouch(StartPointSeekBar startPointSeekBar) {

            }

            // The value is a percentage; for example 50 becomes 50 × 255 × 0.01 = 127.5, truncated
            // to alpha 127.
            @Override
            public void onProgressChanged(StartPointSeekBar startPointSeekBar, double v) {
                if (photoSortView != null) {
                    // percent (0-100) to alpha (0-255)
                    photoSortView.setAlphaImage((int) (v * 255d * 0.01f));
                }
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar startPointSeekBar) {

            }
        });

        lockLayout = (ConstraintLayout) stickerLayout.findViewById(R.id.ly_lock);
        lockText = (TextView) lockLayout.findViewById(R.id.tv_lock);
        lockIcon = (ImageView) lockLayout.findViewById(R.id.iv_lock);

        switchCamButton = (ScaleImageView) stickerLayout.findViewById(R.id.btn_switch_cam);
        // The switch button stays hidden until the sticker list is shown and fades out with it.
        switchCamButton.setVisibility(View.GONE);
        switchCamButton.setOnClickListener(this);

        int bl = prefs.getInt("newBeautyLevel", 3);
    }

    /**
     * Sizes the lock text and icon from screen width; at width 1080 the text is 1080 × 0.6 × 0.3 =
     * 194 px tall and the icon 642 px.
     */
    private void adjustHeights() {
        if (softkeyDummy != null && softkeyVisible)
            softkeyDummy.getLayoutParams().height = CameraAppState.softKeyHeight;
        if (lockText != null) {
            lockText.getLayoutParams().height = (int) (CameraAppState.screenSize.x * 0.6f * 0.3f);
        }
        if (lockIcon != null) {
            lockIcon.getLayoutParams().height = (int) (CameraAppState.screenSize.x * 0.595f);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after setAnchorView, so the views whose layout params change here already exist.
        adjustHeights();
    }

    /**
     * Chooses the first list shown after loading. With selectFirst it opens the first default
     * pack. Otherwise it opens recent stickers when there are any, and falls back to the first
     * default pack when there are none. Each branch makes the grid visible and swaps in the
     * matching adapter.
     */
    private void restoreSelection() {
        Log2.debug("robin set first item : " + selectFirst);
        if (selectFirst) {
            if (stickerAdapter != null && stickerList != null && stickers2 != null && stickers2.size() > 0) {
                if (!isStickerListVisible()) {
                    setStickerListVisible(true);
                }
                if (stickerList.getAdapter() != stickerAdapter) {
                    stickerList.setAdapter(stickerAdapter);
                }
                int firstIdx = StickerLoader.getFirstDefaultIndex();
                // A negative first default index falls back to pack 0; the strip position adds the
                // header count, so with index 2 and one header row the pack at strip position 3 is
                // selected.
                if (StickerLoader.getFirstDefaultIndex() < 0)
                    firstIdx = 0;
                stickerAdapter.setStickerPack(stickers2.get(firstIdx));
                stickerAdapter.notifyDataSetChanged();
                if (packageAdapter != null) {
                    packageAdapter.setSelectedPosition(firstIdx + packageAdapter.getHeaderCount());
                    packageAdapter.notifyDataSetChanged();
                }
            }
        }
        else if (recentStickers != null && recentStickers.size() > 0) {
            if (recentAdapter != null && stickerList != null) {
                if (!isStickerListVisible()) {
                    setStickerListVisible(true);
                }
                if (stickerList.getAdapter() != recentAdapter) {
                    stickerList.setAdapter(recentAdapter);
                }
                recentAdapter.setPaths(recentStickers);
                recentAdapter.notifyDataSetChanged();
                if (packageAdapter != null) {
                    // Position 0 is the recent header in the pack strip.
                    packageAdapter.setSelectedPosition(0);
                    packageAdapter.notifyDataSetChanged();
                }
            }
        }
        else {
            if (stickerAdapter != null && stickerList != null && stickers2 != null && stickers2.size() > 0) {
                if (!isStickerListVisible()) {
                    setStickerListVisible(true);
                }
                if (stickerList.getAdapter() != stickerAdapter) {
                    stickerList.setAdapter(stickerAdapter);
                }
                int firstIdx = StickerLoader.getFirstDefaultIndex();
                if (StickerLoader.getFirstDefaultIndex() < 0)
                    firstIdx = 0;
                stickerAdapter.setStickerPack(stickers2.get(firstIdx));
                stickerAdapter.notifyDataSetChanged();
                if (packageAdapter != null) {
                    packageAdapter.setSelectedPosition(firstIdx + packageAdapter.getHeaderCount());
                    packageAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void refreshSortView() {
        super.refreshSortView();
        if (stickerLayout != null) {
            applyTheme(whiteTheme);
            // Jumps the panel down by showOffsetY, then slides it back to its resting place over
            // 300 ms; the null listener clears any detach listener left on the animator.
            stickerLayout.setTranslationY(showOffsetY);
            stickerLayout.animate().translationY(0f).setDuration(300).setListener(null).start();
        }
    }

    @Override
    protected void onSortBegin() {
        // Opening a sort closes the grid and the lock panel and flips the seekbar between shown
        // and hidden.
        super.onSortBegin();
        if (alphaSeekbar != null) {
            if (isStickerListVisible()) {
                setStickerListVisible(false);
            }
            if (isLockVisible()) {
                setLockVisible(false);
            }
            setSeekbarVisible(!isSeekbarVisible());
        }
    }

    @Override
    protected void onSortEnd() {
        super.onSortEnd();

        // Converts the current alpha back to a percentage; 127 becomes 127 / 255 × 100 = 49.8,
        // truncated to 49, so a round trip through the seekbar can lose one percent.
        if (alphaSeekbar != null)
            alphaSeekbar.setValue((int) ((photoSortView.getCurAlpha() / 255f) * 100));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // back from the store page: close the lock view once the pack is available
        boolean isPackDeleted;
        // Request codes unknown to this class leave isPackDeleted false, so nothing here changes.
        if (requestCode == REQ_DELETE_PACK1) {
            isPackDeleted = removeStickerFromPack(getActivity(), "com.elvaren.android.sticker.pack1");
        } else if (requestCode == REQ_DELETE_PACK2) {
            isPackDeleted = removeStickerFromPack(getActivity(), "com.elvaren.android.sticker.pack2");
        } else if (requestCode == REQ_DELETE_PACK3) {
            isPackDeleted = removeStickerFromPack(getActivity(), "com.elvaren.android.sticker.pack3");
        } else {
            isPackDeleted = false;
        }
        if(isPackDeleted) {
            // Minus one clears the strip highlight once the lock panel no longer needs it.
            if(packageAdapter != null)
                packageAdapter.setSelectedPosition(-1);
            if(isLockVisible())
                setLockVisible(false);
        }
    }

    /**
     * Back closes one layer at a time, lock panel first, then grid, then seekbar, and only passes
     * to the base class when none of them is visible.
     */
    @Override
    public boolean handleBackPress() {
        if (isLockVisible()) {
            setLockVisible(false);
            return true;
        } else if (isStickerListVisible()) {
            setStickerListVisible(false);
            return true;
        } else if (isSeekbarVisible()) {
            alphaSeekbar.setVisibility(View.GONE);
            return true;
        }
        return super.handleBackPress();
    }

    /**
     * Reloads the paths on every call, so changes to recentStickers since the last visit appear.
     */
    private void showRecentStickers() {
        if (recentAdapter == null)
            return;
        if (stickerList != null && stickerList.getAdapter() != recentAdapter) {
            stickerList.setAdapter(recentAdapter);
        }
        recentAdapter.setPaths(recentStickers);
        recentAdapter.notifyDataSetChanged();
        if (!isStickerListVisible()) {
            setStickerListVisible(true);
        }
        if (isLockVisible()) {
            setLockVisible(false);
        }
    }

    /**
     * Shows the pack's stickers in the grid starting at the top, after closing the seekbar and the
     * lock panel.
     */
    private void selectSticker(Sticker pack) {
        if (stickerAdapter == null)
            return;
        if (isSeekbarVisible()) {
            setSeekbarVisible(false);
        }
        if (isLockVisible()) {
            setLockVisible(false);
        }
        if (stickerList != null) {
            if (stickerList.getAdapter() != stickerAdapter) {
                stickerList.setAdapter(stickerAdapter);
            }
            stickerList.scrollToPosition(0);
        }
        stickerAdapter.setStickerPack(pack);
        stickerAdapter.notifyDataSetChanged();
        if (!isStickerListVisible()) {
            setStickerListVisible(true);
        }
    }

    private void showPackage(String pack) {
        // A null or empty name, or a lock fade already running, ignores the tap.
        if (pack == null || pack.isEmpty() || animatingLock)
            return;
        if (isStickerListVisible()) {
            setStickerListVisible(false);
        }
        // When removeStickerFromPack reports true nothing else happens here; otherwise the lock
        // panel is filled for this pack and faded in.
        if (removeStickerFromPack(getActivity(), pack)) {

        } else {
            updateLockView(pack);
            if (!isLockVisible()) {
                setLockVisible(true);
            }
        }
    }

    @Override
    protected boolean checkStickerLimit(String uri) {
        // A true result from the base check stops the add and returns false; otherwise the bundled
        // drawable resolved from the uri is decoded, added and the grid closes.
        if (super.checkStickerLimit(uri)) {
            return false;
        }
        Bitmap myAwesomeBitmap = BitmapFactory.decodeResource(getResources(), getDrawableId(getActivity(), uri));
        addStickerBitmap(myAwesomeBitmap, uri);
        setStickerListVisible(false);
        return true;
    }

    @Override
    protected void loadRecentStickers() {
        super.loadRecentStickers();
    }

    @Override
    protected boolean checkPackStickerLimit(String packageName, String uri) {
        if (super.checkStickerLimit(uri)) {
            return false;
        }
        try {
            // Reads drawables from another installed package by looking up its resources and
            // resolving the uri as a drawable name; if the package is not found the exception is
            // logged and nothing is added.
            Resources res = getActivity().getPackageManager().getResourcesForApplication(packageName);
            int drawableId = res.getIdentifier(uri, "drawable", packageName);
            Bitmap myAwesomeBitmap = BitmapFactory.decodeResource(res, drawableId);

            addPackStickerBitmap(myAwesomeBitmap, packageName, uri);
            setStickerListVisible(false);
        } catch (PackageManager.NameNotFoundException e) {
            Log2.e("robin sticker click ex itme e : " + e );
            e.printStackTrace();
        }
        // The result is false on every path, including after a successful add.
        return false;
    }

    @Override
    protected void onStickerAdded() {
        super.onStickerAdded();
        if (packageAdapter != null)
            packageAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onStickerRemoved(int idx) {
        super.onStickerRemoved(idx);
        // The removed index is shifted by the header count to reach the matching strip row.
        if (packageAdapter != null)
            packageAdapter.notifyItemChanged(idx + packageAdapter.getHeaderCount());
    }

    @Override
    protected void onStickerMoved(int idx) {
        super.onStickerMoved(idx);
        if (packageList != null)
            packageList.smoothScrollToPosition(idx);
    }

    /**
     * A pack refresh collapses the seekbar, grid and lock panel, redraws the sort view if it is
     * shown and rebinds the whole pack strip.
     */
    @Override
    protected void onPacksRefreshed() {
        super.onPacksRefreshed();
        if (isSeekbarVisible()) {
            setSeekbarVisible(false);
        }
        if (isStickerListVisible()) {
            setStickerListVisible(false);
        }
        if (isSortViewShown() && photoSortView != null) {
            photoSortView.refresh();
        }
        if (isLockVisible()) {
            setLockVisible(false);
        }
        if (packageAdapter != null)
            packageAdapter.notifyDataSetChanged();
    }

    /**
     * Fades the grid, shadow and switch button in or out. Hidden views stay VISIBLE until their
     * 300 ms fade ends, so isStickerListVisible keeps returning true during a fade-out.
     */
    public void setStickerListVisible(boolean stickerListVisible) {
        if (stickerList == null || shadowView == null)
            return;
        stickerList.clearAnimation();
        shadowView.clearAnimation();
        if (stickerListVisible) {
            shadowView.setVisibility(View.VISIBLE);
            shadowView.animate().alpha(1f).setDuration(400).setListener(null).start();
            stickerList.setVisibility(View.VISIBLE);
            // The button position depends on the grid height, which is only known after layout;
            // the listener removes itself after its first run.
            if (!layoutListenerDone) {
                ViewTreeObserver vto = stickerList.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        // place the switch button just above the sticker list once it has a height
                        if (switchCamButton != null) {
                            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) switchCamButton.getLayoutParams();
                            params.rightMargin = displayHelper.getScaledSize(15);
                            params.bottomMargin = stickerList.getHeight() + displayHelper.getScaledSize(12);
                            switchCamButton.setLayoutParams(params);
                        }
                        layoutListenerDone = true;
                        // The listener removal method was renamed at this API level, so older
                        // devices call the earlier name.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            stickerList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            stickerList.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }

                });
            }
            stickerList.animate().alpha(1f).setDuration(300).setListener(null).start();
            // Only a GONE button is faded in, so repeated calls do not restart its animation.
            if (switchCamButton != null && switchCamButton.getVisibility() == View.GONE) {
                switchCamButton.setVisibility(View.VISIBLE);
                switchCamButton.animate().alpha(1f).setDuration(300).setListener(null).start();
            }
        } else {
            shadowView.animate().alpha(0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    shadowView.setVisibility(View.GONE);
                }
            }).start();
            stickerList.animate().alpha(0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    stickerList.setVisibility(View.GONE);
                }
            }).start();
            if (switchCamButton != null && switchCamButton.getVisibility() == View.VISIBLE) {
                switchCamButton.animate().alpha(0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        switchCamButton.setVisibility(View.GONE);
                    }
                }).start();
            }
            // Hiding the grid also clears the pack highlight.
            if(packageAdapter != null) {
                packageAdapter.setSelectedPosition(-1);
            }
        }
    }

    /**
     * Picks the preview image and the number shown in the lock text from the last character of the
     * package name; a name ending in anything else keeps the current image and an empty number.
     */
    private void updateLockView(String pack) {

        String str = "";
        if (pack.endsWith("1")) {
            str = "1";
            if (lockIcon != null) {
                lockIcon.setImageResource(R.drawable.img_pack1_ex);
            }
        } else if (pack.endsWith("2")) {
            str = "2";
            if (lockIcon != null) {
                lockIcon.setImageResource(R.drawable.img_pack2_ex);
            }
        } else if (pack.endsWith("3")) {
            str = "3";
            if (lockIcon != null) {
                lockIcon.setImageResource(R.drawable.img_pack3_ex);
            }
        }

        if (lockText != null) {
            // The number replaces each question mark in the download string.
            String temp = getActivity().getResources().getString(R.string.sticker_download).replace("?", str);
            lockText.setText(temp);
            lockText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap tries the pack again; if removeStickerFromPack still reports false,
                    // the store page for that package opens with the request code for its suffix,
                    // and onActivityResult handles the return.
                    boolean removed = removeStickerFromPack(getActivity(), pack);
                    if (!removed) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=" + pack));

                        if (pack.endsWith("1"))
                            startActivityForResult(intent, REQ_DELETE_PACK1);
                        else if (pack.endsWith("2"))
                            startActivityForResult(intent, REQ_DELETE_PACK2);
                        else if (pack.endsWith("3"))
                            startActivityForResult(intent, REQ_DELETE_PACK3);
                    } else {
                        if (isLockVisible()) {
                            setLockVisible(false);
                        }
                    }
                }
            });
        }

    }

    /**
     * Both directions start from a fixed alpha and set animatingLock until the fade ends; hiding
     * keeps the panel VISIBLE during the fade and sets it GONE only at the end.
     */
    private void setLockVisible(boolean isVisible) {
        if (isVisible) {
            if (lockLayout != null) {
                animatingLock = true;
                lockLayout.setVisibility(View.VISIBLE);
                lockLayout.setAlpha(0f);
                lockLayout.clearAnimation();
                lockLayout.animate().alpha(1f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animatingLock = false;
                    }
                }).start();
            }
        } else {
            if (lockLayout != null) {
                animatingLock = true;
                lockLayout.setVisibility(View.VISIBLE);
                lockLayout.setAlpha(1f);
                lockLayout.clearAnimation();
                lockLayout.animate().alpha(0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (lockLayout != null) {
                            lockLayout.setVisibility(View.GONE);
                        }
                        animatingLock = false;
                    }
                }).start();
            }
            if(packageAdapter != null) {
                packageAdapter.setSelectedPosition(-1);
            }
        }
    }

    /**
     * Closes the seekbar, then the lock panel, then the grid, one per call, and only toggles the
     * sort view itself when all three are closed.
     */
    @Override
    public boolean toggleSortView() {
        if (isSeekbarVisible()) {
            setSeekbarVisible(false);
            return true;
        }
        if (isLockVisible()) {
            setLockVisible(false);
            return true;
        }
        if (isStickerListVisible()) {
            setStickerListVisible(false);
            return true;
        }
        return super.toggleSortView();
    }

    /**
     * Assumes alphaSeekbar is set; callers check isSeekbarVisible or run after setAnchorView.
     */
    private void setSeekbarVisible(boolean isVisible) {
        if (isVisible) {
            alphaSeekbar.setVisibility(View.VISIBLE);
        } else {
            alphaSeekbar.setVisibility(View.GONE);
        }
    }

    public boolean isStickerListVisible() {
        return stickerList != null && stickerList.getVisibility() == View.VISIBLE;
    }

    public boolean isLockVisible() {
        return lockLayout != null && lockLayout.getVisibility() == View.VISIBLE;
    }

    public boolean isSeekbarVisible() {
        return alphaSeekbar != null && alphaSeekbar.getVisibility() == View.VISIBLE;
    }

    public boolean isTopViewVisible() {
        return anchorView != null && anchorView.getVisibility() == View.VISIBLE;
    }

    /**
     * Slides the panel to hideOffsetY and notifies the listener when the slide starts and when it
     * ends or is cancelled.
     */
    @Override
    public void detachSortView() {
        if (stickerLayout != null) {
            stickerLayout.animate().translationY(hideOffsetY).setDuration(300).setListener(new AnimatorListenerAdapter() {
                // Shared by end and cancel so onDetachEnd fires exactly once. The view's animator
                // keeps this listener; the later animations on stickerLayout clear it.
                private void finishAnimation(Animator animation) {
                    if (listener != null)
                        listener.onDetachEnd();
                    animation.removeAllListeners();
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    if (photoSortView != null)
                        photoSortView.prepareDetach();
                    if (listener != null)
                        listener.onDetachStart();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    finishAnimation(animation);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    finishAnimation(animation);
                }

            }).start();
        }
        // Runs right after the slide starts, not after it ends.
        super.detachSortView();
    }

    @Override
    public void showSortView() {
        if (stickerLayout != null) {
            // Uses the same 300 ms slide to hideOffsetY as detachSortView, but notifies onShow at
            // once instead of waiting for the animation.
            stickerLayout.animate().translationY(hideOffsetY).setDuration(300).setListener(null).start();
            if (listener != null) {
                listener.onShow();
            }
        }
        super.showSortView();
    }

    public void setWhiteTheme(boolean isWhite) {
        whiteTheme = isWhite;
    }

    private void setSelectFirst(boolean first) {
        selectFirst = first;
    }

    public void setOnSwitchCamListener(OnSwitchCamListener listener) {
        switchCamListener = listener;
    }

    /**
     * The white theme gets the gray seekbar tint, translucent white bars and a light grey grid,
     * and the dark theme gets translucent black backgrounds; item 0 of the strip is rebound so the
     * recent header picks up the alternate style.
     */
    public void applyTheme(boolean white) {
        if (white) {
            applySeekbarTheme(false);
            if (packageAdapter != null) {
                packageAdapter.setUseAltRecent(true);
                packageAdapter.notifyItemChanged(0);
            }
            if (softkeyDummy != null) {
                softkeyDummy.setBackgroundColor(0x80ffffff);
            }
            if (packageList != null) {
                packageList.setBackgroundColor(0x80ffffff);
            }
            if (stickerList != null) {
                stickerList.setBackgroundColor(0x70dfdfdf);
            }
        } else {
            applySeekbarTheme(true);
            if(packageAdapter != null) {
                packageAdapter.setUseAltRecent(false);
                packageAdapter.notifyItemChanged(0);
            }
            if (softkeyDummy != null) {
                softkeyDummy.setBackgroundColor(0x80000000);
            }
            if (packageList != null) {
                packageList.setBackgroundColor(0x80000000);
            }
            if (stickerList != null) {
                stickerList.setBackgroundColor(0x70000000);
            }
        }
    }

    /**
     * The dark style clears any tint from the thumb and peek drawables; the light style tints both
     * gray with SRC_ATOP, which keeps their shapes, and invalidate forces a redraw with the new
     * colors.
     */
    private void applySeekbarTheme(boolean dark) {
        if (alphaSeekbar == null)
            return;
        Drawable thumb = alphaSeekbar.getThumb();
        Drawable peek = alphaSeekbar.getPeekDrawable();
        if (dark) {
            alphaSeekbar.setBackgroundColor(0x77ffffff);
            alphaSeekbar.setRangeColor(0xffffffff);
            if (thumb != null)
                thumb.clearColorFilter();
            if (peek != null)
                peek.clearColorFilter();
        }
        else {
            alphaSeekbar.setBackgroundColor(0x4d454545);
            alphaSeekbar.setRangeColor(0xff454545);
            if (thumb != null)
                thumb.setColorFilter(0xff454545, PorterDuff.Mode.SRC_ATOP);
            if (peek != null)
                peek.setColorFilter(0xff454545, PorterDuff.Mode.SRC_ATOP);
        }
        alphaSeekbar.invalidate();
    }

    @Override
    protected void onClickView(View v) {
        super.onClickView(v);
        // The base class handles the click first; the switch button is then forwarded to the
        // listener when one is set.
        switch (v.getId()) {
            case R.id.btn_switch_cam:
                if (switchCamListener != null)
                    switchCamListener.onSwitchCam();
                break;
        }
    }

    /**
     * Shows this fragment through whichever manager holds it: the parent's child manager when
     * nested, else the activity's. commitNow applies it at once, and any exception is only
     * printed.
     */
    public void showOnParent() {
        try {
            if (getParentFragment() != null) {
                getParentFragment().getChildFragmentManager().beginTransaction().show(getSelf()).commitNow();
            } else {
                getActivity().getSupportFragmentManager().beginTransaction().show(getSelf()).commitNow();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same manager choice as showOnParent, but hides the fragment.
     */
    public void hideOnParent() {
        try {
            if (getParentFragment() != null) {
                getParentFragment().getChildFragmentManager().beginTransaction().hide(getSelf()).commitNow();
            } else {
                getActivity().getSupportFragmentManager().beginTransaction().hide(getSelf()).commitNow();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private FragmentSticker getSelf(){
        return this;
    }

    public interface OnSwitchCamListener {
        void onSwitchCam();
    }
}
