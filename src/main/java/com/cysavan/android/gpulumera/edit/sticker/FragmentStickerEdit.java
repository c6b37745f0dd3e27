/*
 * Drives the sticker editing panel: a horizontal strip of sticker packs with a recents entry, a
 * four-column sticker grid, an opacity bar for the sticker being sorted, and a lock layer that
 * offers a store download for a pack. setupSortView runs from onCreate and builds the three
 * adapters, dpHelper and the panel offsets. onCreateView's setAnchorView then binds the views and
 * attaches those adapters, so that order must hold. Strip taps switch the grid between recent
 * stickers and a pack's stickers, or open the lock layer. Grid taps decode a bitmap and hand it to
 * the superclass, which draws through photoSortView. Back press and toggleSortView each close the
 * topmost open panel in a fixed order, and detachSortView slides the panel away while reporting
 * start and end to the listener.
 */
package com.cysavan.android.gpulumera.edit.sticker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.android.sticker.base.StickerFragment;
import com.elvaren.android.sticker.loader.StickerLoader;
import com.elvaren.android.sticker.model.Sticker;
import com.elvaren.base.ui.NumberSeekbar;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.FontHelper;
import com.elvaren.base.util.Log2.Logger2;

public class FragmentStickerEdit extends StickerFragment {
    /**
     * Request codes for the store page opened for each pack. setupDownloadButton picks one by the
     * package name's last digit, and onActivityResult maps each code back to its pack's package
     * name.
     */
    private static final int REQ_DOWNLOAD_13 = 8773;
    private static final int REQ_DOWNLOAD_24 = 8774;
    private static final int REQ_DOWNLOAD_5 = 8775;
    private View dummySoftkey;
    private RecyclerView stickerList;
    private StickerAdapter stickerListAdapter;
    private StickerItemAdapter packageStickerAdapter;
    private RecyclerView packageList;
    private StickerAdapter2 stickerPackAdapter;
    /**
     * Horizontal layout for the pack strip, attached to packageList in setAnchorView.
     */
    private RecyclerView.LayoutManager packageLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false) {
    };
    /**
     * Four-column grid shared by both grid adapters, since stickerList swaps between
     * stickerListAdapter and packageStickerAdapter.
     */
    private RecyclerView.LayoutManager stickerLayoutManager = new GridLayoutManager(getActivity(), 4) {
    };
    private ConstraintLayout container2;
    private View shadowView;
    private NumberSeekbar alphaSeekbar;
    private ConstraintLayout lockLayer;
    private TextView lockText;
    private ImageView lockIcon;
    private DisplayHelper dpHelper;
    /**
     * Panel translations in pixels. expandedOffset covers the grid height plus both menus, and
     * collapsedOffset covers only the menus. refreshSortView and detachSortView slide container2
     * by them.
     */
    private int expandedOffset;
    private int collapsedOffset;
    /**
     * True while the lock layer fades in or out. handlePackageSelection ignores taps meanwhile, so
     * a running fade and its end listener are not restarted midway.
     */
    private boolean animatingLock = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Builds the adapters, dpHelper and offsets. This must come before onCreateView, because
        // setAnchorView attaches these adapters and calls dpHelper.toFontSize.
        setupSortView();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sticker, container, false);

        // Binds every child view and wires in the adapters made in onCreate.
        setAnchorView(view);

        return view;
    }

    @Override
    protected void setupSortView() {
        super.setupSortView();

        // Loading may finish after this call returns. The callback then redraws the strip and both
        // grid adapters so they show the loaded packs.
        StickerLoader.loadStickers(getContext(), new StickerLoader.LoadCallback() {
            @Override
            public void onComplete2() {
                stickerPackAdapter.notifyDataSetChanged();
                stickerListAdapter.notifyDataSetChanged();
                packageStickerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError2(String error) {
                Logger2.e("morgan sticker error : " + error);
            }
        });

        // Reads the loader's current pack list. The strip adapter and the default-pack choice in
        // onViewCreated both use this list.
        stickers = StickerLoader.getStickers();

        stickerPackAdapter = new StickerAdapter2(stickers, recentStickers);
        stickerPackAdapter.setUseAltRecent(true);
        stickerPackAdapter.setOnStickerClickListener(new StickerAdapter2.StickerClickListener() {
            @Override
            public void onRecentClick(int pos) {
                showPackageList();

                if (stickerPackAdapter != null)
                    stickerPackAdapter.setSelectedPosition(pos);
            }

            @Override
            public void onPackageClick(Sticker sticker, int pos) {
                showStickerPack(sticker);

                if (stickerPackAdapter != null)
                    stickerPackAdapter.setSelectedPosition(pos);
            }

            @Override
            public void onLockClick(String packageName, int pos) {
                handlePackageSelection(packageName);

                if (stickerPackAdapter != null)
                    stickerPackAdapter.setSelectedPosition(pos);
            }
        });

        stickerListAdapter = new StickerAdapter();
        stickerListAdapter.setClickListener(new StickerAdapter.StickerClickListener() {
            @Override
            public void onStickerClick(String id) {
                // Both grid adapters route taps the same way. Ids of this app's own stickers go to
                // checkStickerLimit, and pack stickers go with their package name to
                // checkPackStickerLimit.
                checkStickerLimit(id);
            }

            @Override
            public void onPackStickerClick(String pack, String id) {
                checkPackStickerLimit(pack, id);
            }
        });

        packageStickerAdapter = new StickerItemAdapter();
        packageStickerAdapter.setOnItemClickListener(new StickerItemAdapter.ItemClickListener() {
            @Override
            public void onItemClick(String id) {
                checkStickerLimit(id);
            }

            @Override
            public void onExpackClick(String pack, String id) {
                checkPackStickerLimit(pack, id);
            }
        });

        dpHelper = DisplayHelper.getInstance(getActivity());

        // The grid height is 60% of the screen width. With width 1080, sub menu 150 and bottom
        // menu 120 px, expandedOffset = 648 + 150 + 120 = 918 and collapsedOffset = 270.
        expandedOffset = (int) (CameraAppState.screenSize.x * 0.6f + CameraAppState.subMenuHeight + CameraAppState.bottomMenuHeight);
        collapsedOffset = CameraAppState.subMenuHeight + CameraAppState.bottomMenuHeight;
    }

    @Override
    protected void setAnchorView(View anchorView) {
        super.setAnchorView(anchorView);

        dummySoftkey = anchorView.findViewById(R.id.dummy_softkey);
        messageView = anchorView.findViewById(R.id.tv_toast);
        messageView.getLayoutParams().height = (int) CameraAppState.zoomScale;

        container2 = anchorView.findViewById(R.id.ly_sticker);
        shadowView = container2.findViewById(R.id.view_shadow);

        packageList = container2.findViewById(R.id.rv_package_list);
        packageList.setLayoutManager(packageLayoutManager);
        packageList.setAdapter(stickerPackAdapter);

        stickerList = container2.findViewById(R.id.rv_sticker_list);
        stickerList.setLayoutManager(stickerLayoutManager);
        // The grid starts with the pack adapter. onViewCreated and showPackageList swap in
        // packageStickerAdapter when recents are shown.
        stickerList.setAdapter(stickerListAdapter);

        alphaSeekbar = container2.findViewById(R.id.sb_alpha);
        // The bar works in percent, and 100 means full opacity for a newly shown bar.
        alphaSeekbar.setValue(100.0);
        alphaSeekbar.setTypeface(FontHelper.getDefaultTypeface(getContext()));
        alphaSeekbar.setFontSize(40);
        alphaSeekbar.setThumb(ContextCompat.getDrawable(getContext(), R.drawable.draw_sb_thumb));
        alphaSeekbar.setFontSize(dpHelper.toFontSize(11));
        alphaSeekbar.setSuffix("%");
        alphaSeekbar.setMagnetic(false);
        alphaSeekbar.setRangeColor(Color.WHITE);
        alphaSeekbar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekListener() {
            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double value) {
                // Maps percent to an 8-bit alpha. A value of 50 gives 255 * 50 * 0.01 = 127.5,
                // cast to 127, and 100 gives 255.
                if (photoSortView != null)
                    photoSortView.setAlphaImage((int) (255 * value * 0.01f));
            }
        });

        lockLayer = container2.findViewById(R.id.ly_lock);
        lockText = lockLayer.findViewById(R.id.tv_lock);
        lockIcon = lockLayer.findViewById(R.id.iv_lock);
    }

    /**
     * Sizes the panel parts from CameraAppState. The soft-key spacer collapses to 0, the pack
     * strip takes the sub menu height above the bottom menu, and the lock text and icon scale with
     * screen width. Each view is null-checked, so this has effect only after setAnchorView has
     * bound them.
     */
    private void applyLayoutSizes() {
        if (dummySoftkey != null) {
            dummySoftkey.getLayoutParams().height = 0;
        }

        if (packageList != null) {
            ConstraintLayout.LayoutParams param = (ConstraintLayout.LayoutParams) packageList.getLayoutParams();
            // Drops any aspect ratio from the layout so the strip uses the explicit height set
            // next.
            param.dimensionRatio = null;
            param.height = CameraAppState.subMenuHeight;
            param.bottomMargin = CameraAppState.bottomMenuHeight;
            // goneBottomMargin keeps the same gap when the view the strip is constrained to is
            // GONE.
            param.goneBottomMargin = CameraAppState.bottomMenuHeight;
            packageList.setLayoutParams(param);
            packageList.setBackgroundColor(Color.WHITE);
        }

        if (stickerList != null) {
            stickerList.setBackgroundColor(0x70DFDFDF);
        }

        if (lockText != null) {
            // Text height is 30% of the grid height. With width 1080, 1080 * 0.6 * 0.3 = 194.4,
            // cast to 194 px.
            lockText.getLayoutParams().height = (int) (CameraAppState.screenSize.x * 0.6f * 0.3f);
        }

        if (lockIcon != null) {
            // The icon nearly fills the grid area, which is 60% of the width. With width 1080,
            // 1080 * 0.595 = 642.6, cast to 642 px.
            lockIcon.getLayoutParams().height = (int) (CameraAppState.screenSize.x * 0.595f);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        applyLayoutSizes();

        // Opening state: when recent stickers exist, the grid shows them and the strip selects
        // entry 0. Otherwise the grid shows the first default pack.
        if (recentStickers != null && recentStickers.size() > 0) {
            if (packageStickerAdapter != null && stickerList != null) {
                if (!isStickerListVisible()) {
                    setStickerListVisible(true);
                }

                if (stickerList.getAdapter() != packageStickerAdapter) {
                    stickerList.setAdapter(packageStickerAdapter);
                }

                packageStickerAdapter.setPaths(recentStickers);
                packageStickerAdapter.notifyDataSetChanged();

                if (stickerPackAdapter != null) {
                    stickerPackAdapter.setSelectedPosition(0);
                    stickerPackAdapter.notifyDataSetChanged();
                }
            }
        } else {
            if (stickerListAdapter != null && stickerList != null) {
                if (stickers == null || stickers.size() <= 0) {
                    // No packs are loaded, so this returns before the slide-in animation at the
                    // end of the method.
                    return;
                }

                if (!isStickerListVisible()) {
                    setStickerListVisible(true);
                }

                if (stickerList.getAdapter() != stickerListAdapter) {
                    stickerList.setAdapter(stickerListAdapter);
                }

                // A negative getFirstDefaultIndex falls back to the first pack.
                int pos = StickerLoader.getFirstDefaultIndex();

                if (StickerLoader.getFirstDefaultIndex() < 0)
                    pos = 0;

                stickerListAdapter.setStickerPack(stickers.get(pos));
                stickerListAdapter.notifyDataSetChanged();

                if (stickerPackAdapter != null) {
                    // Strip positions are shifted by the header entries. Pack index 2 with one
                    // header is selected at strip position 3.
                    stickerPackAdapter.setSelectedPosition(pos + stickerPackAdapter.getHeaderCount());
                    stickerPackAdapter.notifyDataSetChanged();
                }
            }
        }

        if (anchorView != null) {
            // The view starts one screen height below its place and slides up over 200 ms.
            anchorView.setTranslationY(CameraAppState.screenSize.y);
            anchorView.animate().translationY(0)
                    .setDuration(200)
                    .start();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        boolean hasChanges = false;

        if (requestCode == REQ_DOWNLOAD_13) {
            // Each pack's result re-checks that pack through removeStickerFromPack. A true result
            // clears the strip selection and closes the download layer.
            hasChanges = removeStickerFromPack(getActivity(), "com.elvaren.android.sticker.pack1");
        } else if (requestCode == REQ_DOWNLOAD_24) {
            hasChanges = removeStickerFromPack(getActivity(), "com.elvaren.android.sticker.pack2");
        } else if (requestCode == REQ_DOWNLOAD_5) {
            hasChanges = removeStickerFromPack(getActivity(), "com.elvaren.android.sticker.pack3");
        }

        if (hasChanges) {
            if (stickerPackAdapter != null) {
                stickerPackAdapter.setSelectedPosition(-1);
            }

            if (isLockVisible()) {
                setLockVisible(false);
            }
        }
    }

    @Override
    protected void onSortBegin() {
        super.onSortBegin();

        if (alphaSeekbar != null) {
            // When sorting begins, the grid and the lock layer close and the opacity bar opens for
            // the sticker. None of this runs before setAnchorView has bound alphaSeekbar.
            if (isStickerListVisible()) {
                setStickerListVisible(false);
            }

            if (isLockVisible()) {
                setLockVisible(false);
            }

            setSeekbarVisible(true);
        }
    }

    @Override
    protected void onSortEnd() {
        super.onSortEnd();

        if (alphaSeekbar != null)
            alphaSeekbar.setValue((int) ((photoSortView.getCurAlpha() / 255f) * 100));
    }

    @Override
    public boolean handleBackPress() {
        // Closes the topmost panel in the order lock layer, grid, opacity bar, then the whole
        // editor. It returns false only when none of these is shown and the fragment is not
        // visible.
        if (isLockVisible()) {
            setLockVisible(false);

            return true;
        } else if (isStickerListVisible()) {
            setStickerListVisible(false);

            return true;
        } else if (isSeekbarVisible()) {
            alphaSeekbar.setVisibility(View.GONE);

            return true;
        } else if (isVisible()) {
            detachSortView();

            return true;
        }

        return false;
    }

    /**
     * Shows recent stickers in the grid. It swaps packageStickerAdapter in, refills it from
     * recentStickers, opens the grid and closes the lock layer. It does nothing while that adapter
     * is null.
     */
    private void showPackageList() {
        if (packageStickerAdapter == null)
            return;

        if (stickerList != null) {
            if (stickerList.getAdapter() != packageStickerAdapter) {
                stickerList.setAdapter(packageStickerAdapter);
            }
        }

        packageStickerAdapter.setPaths(recentStickers);
        packageStickerAdapter.notifyDataSetChanged();

        if (!isStickerListVisible()) {
            setStickerListVisible(true);
        }

        if (isLockVisible()) {
            setLockVisible(false);
        }
    }

    /**
     * Shows one pack in the grid. The opacity bar and lock layer close first, so the grid is the
     * only panel left open.
     */
    private void showStickerPack(Sticker sticker) {
        if (stickerListAdapter == null)
            return;

        if (isSeekbarVisible()) {
            setSeekbarVisible(false);
        }

        if (isLockVisible()) {
            setLockVisible(false);
        }

        if (stickerList != null) {
            if (stickerList.getAdapter() != stickerListAdapter) {
                stickerList.setAdapter(stickerListAdapter);
            }
        }

        stickerListAdapter.setStickerPack(sticker);
        stickerListAdapter.notifyDataSetChanged();

        if (!isStickerListVisible()) {
            setStickerListVisible(true);
        }
    }

    // 설치되지 않은 스티커 팩을 선택하면 다운로드 안내 표시
    private void handlePackageSelection(String packageName) {
        // Empty names and taps made while the lock layer is still fading are ignored.
        if (packageName == null || packageName.isEmpty() || animatingLock) {
            return;
        }

        // 스티커 리스트가 열려 있으면 닫기
        if (isStickerListVisible()) {
            setStickerListVisible(false);
        }

        // A false result from removeStickerFromPack opens the download layer for this package. A
        // true result leaves every panel closed.
        if (!removeStickerFromPack(getActivity(), packageName)) {
            setupDownloadButton(packageName);

            if (!isLockVisible())
                setLockVisible(true);
        }
    }

    // 부모 클래스의 checkStickerLimit을 오버라이딩하여 스티커 적용
    @Override
    protected boolean checkStickerLimit(String stickerId) {
        // When the superclass check returns false, the drawable named by the id in this app's
        // resources is decoded, added through addStickerBitmap, and true is returned. Otherwise
        // nothing is added and the result is false.
        if (!super.checkStickerLimit(stickerId)) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), getDrawableId(getActivity(), stickerId));

            addStickerBitmap(bitmap, stickerId);

            // 스티커 리스트 닫기
            setStickerListVisible(false);

            return true;
        }

        return false;
    }

    // packageName에 해당하는 리소스를 찾아와 pakageStickerId로 적용
    @Override
    protected boolean checkPackStickerLimit(String packageName, String packageStickerId) {
        // Calls the superclass check directly, because this class's override would decode the id
        // from this app's resources rather than the pack's.
        if (!super.checkStickerLimit(packageStickerId)) {
            try {
                // Loads the pack app's resources. NameNotFoundException means no such package is
                // installed; it is logged and nothing is added.
                Resources resources = getActivity().getPackageManager().getResourcesForApplication(packageName);
                int id = resources.getIdentifier(packageStickerId, "drawable", packageName); // res 👈🏻패키지가 설치되어 있는 경우

                Bitmap bitmap = BitmapFactory.decodeResource(resources, id);

                addPackStickerBitmap(bitmap, packageName, packageStickerId);

                // 스티커 리스트 닫기
                setStickerListVisible(false);
            } catch (PackageManager.NameNotFoundException e) {
                Logger2.e("morgan sticker click ex itme e : " + e);
                e.printStackTrace();
            }
        }

        // Returns false on every path, whether or not a sticker was added.
        return false;
    }

    @Override
    protected void refreshSortView() {
        super.refreshSortView();

        if (container2 != null) {
            // The panel restarts expandedOffset below its place and slides up over 300 ms.
            // setListener(null) drops the hide listener that detachSortView left on the animator,
            // which would otherwise report onHideEnd again.
            container2.setTranslationY(expandedOffset);
            container2.animate()
                    .translationY(0)
                    .setDuration(300)
                    .setListener(null)
                    .start();
        }
    }

    @Override
    protected void onStickerAdded() {
        super.onStickerAdded();

        if (stickerPackAdapter != null)
            stickerPackAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onStickerRemoved(int index) {
        super.onStickerRemoved(index);

        if (stickerPackAdapter != null)
            stickerPackAdapter.notifyItemChanged(index + stickerPackAdapter.getHeaderCount());
    }

    @Override
    protected void onStickerMoved(int index) {
        super.onStickerMoved(index);

        // Scrolls the strip so the moved entry comes into view.
        if (packageList != null)
            packageList.smoothScrollToPosition(index);
    }

    @Override
    protected void onPacksRefreshed() {
        super.onPacksRefreshed();

        // A pack refresh closes every panel, redraws the placed stickers while the sticker layer
        // is shown, and rebuilds the strip.
        if (isSeekbarVisible()) {
            setSeekbarVisible(false);
        }

        if (isStickerListVisible()) {
            setStickerListVisible(false);
        }

        if (isSortViewShown() && photoSortView != null) {
            photoSortView.invalidateStickers();
        }

        if (isLockVisible()) {
            setLockVisible(false);
        }

        if (stickerPackAdapter != null)
            stickerPackAdapter.notifyDataSetChanged();
    }

    /**
     * Fades the grid and its shadow in or out over 200 ms. On hide, both stay VISIBLE until the
     * fade ends and only then turn GONE, so isStickerListVisible stays true during the fade.
     * Hiding also clears the strip selection, and nothing happens before the views are bound.
     */
    private void setStickerListVisible(boolean isVisible) {
        if (stickerList == null || shadowView == null) {
            return;
        }

        stickerList.clearAnimation();
        shadowView.clearAnimation();

        if (isVisible) {
            shadowView.setVisibility(View.VISIBLE);
            // setListener(null) removes the hide listener from an earlier fade, which would
            // otherwise set the view GONE when this fade ends.
            shadowView.animate().alpha(1)
                    .setDuration(200)
                    .setListener(null)
                    .start();

            stickerList.setVisibility(View.VISIBLE);
            stickerList.animate().alpha(1)
                    .setDuration(200)
                    .setListener(null)
                    .start();
        } else {
            shadowView.animate()
                    .alpha(0)
                    .setDuration(200)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                            shadowView.setVisibility(View.GONE);
                        }
                    })
                    .start();

            stickerList.animate()
                    .alpha(0)
                    .setDuration(200)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                            stickerList.setVisibility(View.GONE);
                        }
                    })
                    .start();

            if (stickerPackAdapter != null) {
                stickerPackAdapter.setSelectedPosition(-1);
            }
        }
    }

    /**
     * Prepares the lock layer for one pack by the last character of its name. For a name ending in
     * 2, the icon becomes the pack-2 image and the ? in the download text becomes 2. A tap then
     * opens the store page with REQ_DOWNLOAD_24. A name ending in anything other than 1, 2 or 3
     * keeps the current icon, replaces ? with an empty string and starts nothing on tap.
     */
    private void setupDownloadButton(final String packageName) {
        String packName = "";

        if (packageName.endsWith("1")) {
            packName = "1";

            if (lockIcon != null)
                lockIcon.setImageResource(R.drawable.img_pack1_ex);
        } else if (packageName.endsWith("2")) {
            packName = "2";

            if (lockIcon != null)
                lockIcon.setImageResource(R.drawable.img_pack2_ex);
        } else if (packageName.endsWith("3")) {
            packName = "3";

            if (lockIcon != null)
                lockIcon.setImageResource(R.drawable.img_pack3_ex);
        }

        if (lockText != null) {
            String text = getActivity().getResources().getString(R.string.sticker_download);
            text = text.replace("?", packName);

            lockText.setText(text);

            lockText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Re-checked at tap time: if removeStickerFromPack now returns true, the layer
                    // just closes instead of opening the store.
                    if (!removeStickerFromPack(getActivity(), packageName)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The market: URI opens the package's page in the store app. The result
                        // comes back to onActivityResult under the request code chosen below.
                        intent.setData(Uri.parse("market://details?id=" + packageName));

                        if (packageName.endsWith("1")) {
                            startActivityForResult(intent, REQ_DOWNLOAD_13);
                        } else if (packageName.endsWith("2")) {
                            startActivityForResult(intent, REQ_DOWNLOAD_24);
                        } else if (packageName.endsWith("3")) {
                            startActivityForResult(intent, REQ_DOWNLOAD_5);
                        }
                    } else {
                        if (isLockVisible())
                            setLockVisible(false);
                    }
                }
            });
        }
    }

    private boolean hasActiveSticker() {
        if (photoSortView != null) {
            return photoSortView.hasSelectedSticker();
        }

        return false;
    }

    private void dismissActiveSticker() {
        if (photoSortView != null) {
            photoSortView.clearSelectedSticker();
        }
    }

    @Override
    public boolean toggleSortView() {
        // Like handlePressBack but in the order selected sticker, opacity bar, lock layer, grid,
        // then detaching the editor. Every branch returns true.
        if (hasActiveSticker()) {
            dismissActiveSticker();

            return true;
        } else if (isSeekbarVisible()) {
            setSeekbarVisible(false);

            return true;
        } else if (isLockVisible()) {
            setLockVisible(false);

            return true;
        } else if (isStickerListVisible()) {
            setStickerListVisible(false);

            return true;
        } else {
            detachSortView();

            return true;
        }
    }

    private void setSeekbarVisible(boolean isVisible) {
        if (isVisible) {
            alphaSeekbar.setVisibility(View.VISIBLE);
        } else {
            alphaSeekbar.setVisibility(View.GONE);
        }
    }

    /**
     * Fades the lock layer in or out over 300 ms, with animatingLock set for the whole fade. Both
     * directions first set VISIBLE and a start alpha, so a fade begun midway starts from a known
     * state. On hide the layer turns GONE only when the fade ends, while the strip selection is
     * cleared at once.
     */
    private void setLockVisible(boolean isVisible) {
        if (isVisible) {
            if (lockLayer != null) {
                animatingLock = true;
                lockLayer.setVisibility(View.VISIBLE);

                lockLayer.setAlpha(0);
                lockLayer.clearAnimation();

                lockLayer.animate().alpha(1)
                        .setDuration(300)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                animatingLock = false;
                            }
                        })
                        .start();
            }
        } else {
            if (lockLayer != null) {
                animatingLock = true;
                lockLayer.setVisibility(View.VISIBLE);

                lockLayer.setAlpha(1);
                lockLayer.clearAnimation();

                lockLayer.animate().alpha(0)
                        .setDuration(300)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (lockLayer != null)
                                    lockLayer.setVisibility(View.GONE);

                                animatingLock = false;
                            }
                        })
                        .start();
            }

            if (stickerPackAdapter != null) {
                stickerPackAdapter.setSelectedPosition(-1);
            }
        }
    }

    /**
     * Each is-visible check reads View visibility, so a panel counts as visible until its fade-out
     * has ended.
     */
    public boolean isStickerListVisible() {
        return (stickerList != null && stickerList.getVisibility() == View.VISIBLE);
    }

    public boolean isSeekbarVisible() {
        return alphaSeekbar != null && alphaSeekbar.getVisibility() == View.VISIBLE;
    }

    public boolean isLockVisible() {
        return lockLayer != null && lockLayer.getVisibility() == View.VISIBLE;
    }

    /**
     * Slides the panel down over 300 ms, by expandedOffset if the grid is open and by
     * collapsedOffset if not. At the start the sticker layer prepares to hide and the listener
     * hears onHideStart. At end or cancel the listener hears onHideEnd. super.detachSortView runs
     * at once, not after the slide.
     */
    @Override
    public void detachSortView() {
        if (container2 != null) {
            container2.animate()
                    .translationY(isStickerListVisible() ? expandedOffset : collapsedOffset)
                    .setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            if (photoSortView != null) {
                                photoSortView.prepareHide();
                            }

                            if (listener != null) {
                                listener.onHideStart();
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            super.onAnimationCancel(animation);

                            handleAnimationFinished(animation);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                            handleAnimationFinished(animation);
                        }

                        private void handleAnimationFinished(Animator animation) {
                            if (listener != null) {
                                listener.onHideEnd();
                            }

                            // Removing the listeners after a cancel stops the end callback that
                            // follows from reporting onHideEnd a second time.
                            animation.removeAllListeners();
                        }
                    })
                    .start();
        }

        super.detachSortView();
    }

    public boolean hasStickers() {
        return photoSortView != null && photoSortView.hasStickers();
    }

    /**
     * Ends sticker editing once the editor has merged the stickers (or found none): the sticker
     * layer leaves the screen and the panel slides away, at whose end the editor's listener hears
     * that it is gone (onHideEnd).
     */
    public void finishEdit() {
        detachSortView();
    }
}
