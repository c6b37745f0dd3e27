package com.cysavan.android.gpulumera.edit;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.common.DisplayHelper;
import com.cysavan.android.gpulumera.edit.beauty.FragmentAutoBeauty;
import com.cysavan.android.gpulumera.edit.beauty.FragmentBlur;
import com.cysavan.android.gpulumera.edit.beauty.FragmentDarkCircle;
import com.cysavan.android.gpulumera.edit.beauty.FragmentEye;
import com.cysavan.android.gpulumera.edit.beauty.FragmentFaceLift;
import com.cysavan.android.gpulumera.edit.beauty.FragmentNose;
import com.cysavan.android.gpulumera.edit.beauty.FragmentSmile;
import com.cysavan.android.gpulumera.edit.beauty.JPBeautyFragment;
import com.cysavan.android.gpulumera.edit.body.FragmentAbs;
import com.cysavan.android.gpulumera.edit.body.FragmentBreast;
import com.cysavan.android.gpulumera.edit.body.FragmentPelvis;
import com.cysavan.android.gpulumera.edit.body.FragmentSkintone;
import com.cysavan.android.gpulumera.edit.body.FragmentSpring;
import com.cysavan.android.gpulumera.edit.body.FragmentWaist;
import com.cysavan.android.gpulumera.edit.logo.FragmentLogo;
import com.cysavan.android.gpulumera.edit.logo.LogoDateStamp;
import com.cysavan.android.gpulumera.edit.sticker.FragmentStickerEdit;
import com.cysavan.android.gpulumera.filter.CandyFilterManager;
import com.cysavan.android.gpulumera.filter.ui.FilterFragment;
import com.cysavan.android.gpulumera.gallery.FragmentAlbumDetail;
import com.cysavan.android.gpulumera.imaging.ImageSaver;
import com.cysavan.android.gpulumera.ui.CustomHorizontalScrollView;
import com.cysavan.android.gpulumera.util.MoveGestureDetector;
import com.elvaren.android.engine.view.GLImageView;
import com.elvaren.android.sticker.base.StickerListenerAdapter;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.ui.StampBuilder;
import com.elvaren.base.util.BaseUtil;
import com.elvaren.base.util.Log2;

public class FragmentEditImage extends EditFragment implements ImageSaver.SaveCallback, StartPointSeekBar.OnSeekListener {

    private boolean stickerMode;

    private ConstraintLayout bottomPanel;
    private ConstraintLayout bottomPanel2;
    private ConstraintLayout bottomLayout2;
    private TextView bottomText2;
    private ScaleTextView beautyItemAutoBeauty;
    private ScaleTextView bodyButton2;
    private View rootView;
    private PointF focusPoint;
    private View cameraLayout;

    // Logo setting
    private FragmentLogo logoFragment = null;

    private boolean isLogoChanged = false;

    private int logoIndex = -1;
    private boolean logoChanged;
    private float logoSize;
    private ImageView firstLogoView;
    private ImageView logoView;
    private ProgressBar progressBar;
    private StampBuilder.StampDrawable logoDrawable;
    private ScaleTextView titleText;
    private ScaleTextView bottomText;
    private TextView bottomText3;
    private ScaleTextView filterFavorText;
    private SharedPreferences.Editor preferencesEditor;
    private StartPointSeekBar intensitySeekBar;
    private boolean albumDirty;
    private float progressValue;
    private GLImageView glView;
    private ConstraintLayout beautyTitleLayout;
    private ConstraintLayout filterContainer;
    private ConstraintLayout stickerLayout;
    private ImageSaver imageSaver;
    private CustomHorizontalScrollView bodyScroll;
    private DisplayHelper layoutHelper;
    private boolean faceLiftFlag;
    private boolean fromAlbum;

    private MoveGestureDetector moveDetector;
    private ScaleTextView confirmButton;
    private JPBeautyFragment beautyFragment;
    private FragmentStickerEdit stickerFragment = null;
    private FragmentAdjust adjustFragment = null;
    private boolean adjustShowing = false;
    private View adjustView;
    private Bitmap bitmap;
    private LogoDateStamp logoManager;
    private CandyFilterManager filterManager;
    private float logoScale = 1.0f;
    private boolean editable = true;
    private boolean filterShowing = false;
    private ErrorListener actionRunner;
    private OnToggleListener boolListener = new OnToggleListener() {
        @Override
        public void onChanged(boolean bool) {
            setSlideHintVisible(bool);
        }
    };

    /**
     * Swaps the editing tool shown for frag_name into its container; frag_name doubles as the
     * fragment tag and picks the case. An unknown name still marks the state EDIT and begins a
     * transaction that is never committed. fromMenu is not read here.
     */
    private void replaceEditFragment(String frag_name, boolean fromMenu) {
        // Every tool below reads CameraAppState.lastBitmap, so nothing opens, and the save state
        // is left as it was, when the bitmap check fails.
        if (!checkBitmapValid())
            return;

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        // The state is set to EDIT before the switch, so it changes even when frag_logo returns
        // early because a logo panel is already showing.
        setSaveState(SaveState.EDIT);

        switch (frag_name) {
            case "frag_white_skintone":
            case "frag_skintone": {
                Log2.Logger2.e("jayden skintone " + frag_name);
                FragmentSkintone fragmentSkintone = FragmentSkintone.newInstance();
                // Both tags share one fragment: "frag_skintone" selects DARKEN and
                // "frag_white_skintone" selects WHITEN.
                fragmentSkintone.setMode(frag_name.equals("frag_skintone") ? FragmentSkintone.SkintoneMode.DARKEN : FragmentSkintone.SkintoneMode.WHITEN);
                fragmentSkintone.setImageTagged(CameraAppState.lastBitmap, false, null);
                fragmentSkintone.setFailureListener(actionRunner);
                ft.replace(R.id.ly_abs_fragment, fragmentSkintone, frag_name).commitAllowingStateLoss();
                break;
            }
            case "frag_male_abs":
            case "frag_female_abs":
            case "frag_chest":
            case "frag_female_breast": {
                FragmentAbs fragmentAbs = FragmentAbs.newInstance();
                // Four tags map onto one fragment; any tag reaching this case that is not one of
                // the first three falls through to FEMALE_BREAST.
                fragmentAbs.setMode(frag_name.equals("frag_male_abs") ? FragmentAbs.AbsType.MALE : frag_name.equals("frag_female_abs") ? FragmentAbs.AbsType.FEMALE : frag_name.equals("frag_chest") ? FragmentAbs.AbsType.PECS : FragmentAbs.AbsType.FEMALE_BREAST);
                fragmentAbs.setImageTagged(CameraAppState.lastBitmap, false, null);
                fragmentAbs.setFailureListener(actionRunner);
                ft.replace(R.id.ly_abs_fragment, fragmentAbs, frag_name).commitAllowingStateLoss();
                break;
            }

            // Unlike the other body tools, the breast tool goes into the beauty container, not the
            // abs container, and beautyFragment is left as it was.
            case "frag_breast": {
                FragmentBreast fragmentBreast = FragmentBreast.newInstance();
                fragmentBreast.setImageTagged(CameraAppState.lastBitmap, false, null);
                fragmentBreast.setFailureListener(actionRunner);
                ft.replace(R.id.ly_beauty_fragment, fragmentBreast, frag_name).commitAllowingStateLoss();
                break;
            }

            // The filter tool reuses one CandyFilterManager across openings: it is built on first
            // use and only reset afterwards, so earlier selections do not carry over.
            case "frag_filter":
                stopLandingAnimation();
                filterShowing = true;
                if (filterManager == null) {
                    setupFilterManager(-1);
                } else {
                    filterManager.reset();
                }
                // The filter tool is not a beauty fragment, so the previous reference is dropped
                // to stop it receiving seek or rotation calls.
                beautyFragment = null;
                ft.replace(R.id.ly_edit_filter_fragment, FilterFragment.FACTORY.create(filterManager, new FilterFragment.FilterCallback() {
                    @Override
                    public void onFilterManagerMissing() {
                        showToast(true, getString(R.string.problem_retry));
                        if (getFilterFragment() != null)
                            getFilterFragment().detachFragment();
                    }

                    @Override
                    public void onFilterSelectionRequested() {
                    }

                    @Override
                    public void onStoreRequested() {
                        showToast(FragmentEditImage.this.getString(R.string.filter_favor_explain_way));
                    }
                }), frag_name).commitAllowingStateLoss();
                // The filter container is shown and the beauty title hidden only after the commit
                // is queued; both views may still be null before layout, hence the checks.
                if (filterContainer != null)
                    filterContainer.setVisibility(View.VISIBLE);
                if (beautyTitleLayout != null)
                    beautyTitleLayout.setVisibility(View.GONE);
                break;

            case "frag_facelift":
                FragmentFaceLift fragmentFaceLift = FragmentFaceLift.newInstance();
                // faceLiftFlag is passed in once and then cleared below, so it applies only to the
                // next face-lift opening.
                fragmentFaceLift.setImageFlagged(CameraAppState.lastBitmap, false, faceLiftFlag, null);
                fragmentFaceLift.setToggleListener(boolListener);
                fragmentFaceLift.setFailureListener(actionRunner);
                // The commit is asynchronous, so setEnterRotation below runs on a fragment that is
                // not attached yet; it must not need the fragment's views.
                ft.replace(R.id.ly_beauty_fragment, fragmentFaceLift, frag_name);
                ft.commitAllowingStateLoss();
                // progressValue carries the current rotation into each new tool so it opens at the
                // same orientation as the preview.
                fragmentFaceLift.setEnterRotation(progressValue, 0);
                beautyFragment = fragmentFaceLift;
                // Cleared after use so a later face-lift opening without a fresh flag starts in
                // the default mode.
                faceLiftFlag = false;
                break;

            case "frag_spring":
                FragmentSpring fragmentSpring = FragmentSpring.newInstance();
                fragmentSpring.setImageTagged(CameraAppState.lastBitmap, false, null);
                fragmentSpring.setFailureListener(actionRunner);
                ft.replace(R.id.ly_beauty_fragment, fragmentSpring, frag_name);
                ft.commitAllowingStateLoss();
                fragmentSpring.setEnterRotation(progressValue, 0);
                beautyFragment = fragmentSpring;
                break;

            case "frag_nose":
                FragmentNose fragmentNose = FragmentNose.newInstance();
                fragmentNose.setImageTagged(CameraAppState.lastBitmap, false, null);
                // boolListener forwards the tool's toggle to setSlideHintVisible, so these tools
                // can show or hide the slide hint.
                fragmentNose.setToggleListener(boolListener);
                fragmentNose.setFailureListener(actionRunner);
                ft.replace(R.id.ly_beauty_fragment, fragmentNose, frag_name);
                ft.commitAllowingStateLoss();
                fragmentNose.setEnterRotation(progressValue, 0);
                beautyFragment = fragmentNose;
                break;

            case "frag_eye":
                FragmentEye fragmentEye = FragmentEye.newInstance();
                fragmentEye.setImageTagged(CameraAppState.lastBitmap, false, null);
                fragmentEye.setToggleListener(boolListener);
                fragmentEye.setFailureListener(actionRunner);
                ft.replace(R.id.ly_beauty_fragment, fragmentEye, frag_name);
                ft.commitAllowingStateLoss();
                fragmentEye.setEnterRotation(progressValue, 0);
                beautyFragment = fragmentEye;
                break;

            case "frag_blur":
                FragmentBlur fragmentBlur = FragmentBlur.newInstance();
                fragmentBlur.setImageTagged(CameraAppState.lastBitmap, false, null);
                fragmentBlur.setToggleListener(boolListener);
                fragmentBlur.setFailureListener(actionRunner);
                ft.replace(R.id.ly_beauty_fragment, fragmentBlur, frag_name);
                ft.commitAllowingStateLoss();
                fragmentBlur.setEnterRotation(progressValue, 0);
                beautyFragment = fragmentBlur;
                break;

            case "frag_darkcircle":
                FragmentDarkCircle fragmentDarkCircle = FragmentDarkCircle.newInstance();
                fragmentDarkCircle.setImageTagged(CameraAppState.lastBitmap, false, null);
                fragmentDarkCircle.setToggleListener(boolListener);
                fragmentDarkCircle.setFailureListener(actionRunner);
                ft.replace(R.id.ly_beauty_fragment, fragmentDarkCircle, frag_name);
                ft.commitAllowingStateLoss();
                fragmentDarkCircle.setEnterRotation(progressValue, 0);
                beautyFragment = fragmentDarkCircle;
                break;

            case "frag_smile":
                FragmentSmile fragmentSmile = FragmentSmile.newInstance();
                fragmentSmile.setImageTagged(CameraAppState.lastBitmap, false, null);
                fragmentSmile.setToggleListener(boolListener);
                fragmentSmile.setFailureListener(actionRunner);
                ft.replace(R.id.ly_beauty_fragment, fragmentSmile, frag_name);
                ft.commitAllowingStateLoss();
                fragmentSmile.setEnterRotation(progressValue, 0);
                beautyFragment = fragmentSmile;
                break;

            case "frag_waist":
                FragmentWaist fragmentWaist = FragmentWaist.newInstance();
                fragmentWaist.setImageTagged(CameraAppState.lastBitmap, false, null);
                fragmentWaist.setToggleListener(boolListener);
                fragmentWaist.setFailureListener(actionRunner);
                ft.replace(R.id.ly_beauty_fragment, fragmentWaist, frag_name);
                ft.commitAllowingStateLoss();
                fragmentWaist.setEnterRotation(progressValue, 0);
                beautyFragment = fragmentWaist;
                break;

            case "frag_pelvis":
                FragmentPelvis fragmentPelvis = FragmentPelvis.newInstance();
                fragmentPelvis.setImageTagged(CameraAppState.lastBitmap, false, null);
                fragmentPelvis.setToggleListener(boolListener);
                fragmentPelvis.setFailureListener(actionRunner);
                ft.replace(R.id.ly_beauty_fragment, fragmentPelvis, frag_name);
                ft.commitAllowingStateLoss();
                fragmentPelvis.setEnterRotation(progressValue, 0);
                beautyFragment = fragmentPelvis;
                break;

            // Tilt, crop and rotate are not beauty fragments, so beautyFragment is cleared before
            // they open.
            case "frag_tilt":
                beautyFragment = null;
                FragmentTilt fragmentTilt = FragmentTilt.newInstance();
                fragmentTilt.setImage(CameraAppState.lastBitmap, false);
                fragmentTilt.setFailureListener(actionRunner);
                ft.replace(R.id.ly_beauty_fragment, fragmentTilt, frag_name);
                ft.commitAllowingStateLoss();
                fragmentTilt.setEnterRotation(progressValue, 0);
                break;

            case "frag_crop":
                beautyFragment = null;
                // Crop gets the bitmap twice, once when built and once through setImage, the same
                // way the other tools get theirs.
                FragmentCrop fragmentCrop = FragmentCrop.newInstance(CameraAppState.lastBitmap);
                fragmentCrop.setImage(CameraAppState.lastBitmap, false);
                fragmentCrop.setFailureListener(actionRunner);
                ft.replace(R.id.ly_beauty_fragment, fragmentCrop, frag_name);
                ft.commitAllowingStateLoss();
                fragmentCrop.setEnterRotation(progressValue, 0);
                break;

            case "frag_rotate":
                beautyFragment = null;
                FragmentRotate fragmentRotate = FragmentRotate.newInstance();
                // Rotate works on the GL view and the saver directly instead of on a copy of
                // lastBitmap.
                fragmentRotate.setup(glView, imageSaver);
                fragmentRotate.setFailureListener(actionRunner);
                ft.replace(R.id.ly_beauty_fragment, fragmentRotate, frag_name);
                ft.commitAllowingStateLoss();
                fragmentRotate.setEnterRotation(progressValue, 0);
                break;

            case "frag_mosaic":
                FragmentMosaic fragmentMosaic = FragmentMosaic.newInstance();
                fragmentMosaic.setImage(CameraAppState.lastBitmap, false);
                fragmentMosaic.setToggleListener(boolListener);
                fragmentMosaic.setFailureListener(actionRunner);
                ft.replace(R.id.ly_beauty_fragment, fragmentMosaic, frag_name);
                ft.commitAllowingStateLoss();
                fragmentMosaic.setEnterRotation(progressValue, 0);
                // Mosaic shares the beauty container and is kept as beautyFragment like the face
                // tools.
                beautyFragment = fragmentMosaic;
                break;

            case "frag_autobeauty":
                FragmentAutoBeauty fragmentAutoBeauty = FragmentAutoBeauty.newInstance();
                fragmentAutoBeauty.setImageTagged(CameraAppState.lastBitmap, false, null);
                fragmentAutoBeauty.setFailureListener(actionRunner);
                ft.replace(R.id.ly_beauty_fragment, fragmentAutoBeauty, frag_name);
                ft.commitAllowingStateLoss();
                fragmentAutoBeauty.setEnterRotation(progressValue, 0);
                beautyFragment = fragmentAutoBeauty;
                break;

            // Stickers live in their own effect container and sit over the image instead of
            // replacing a beauty tool.
            case "frag_sticker": {
                beautyFragment = null;
                stickerFragment = new FragmentStickerEdit();
                // Height is reduced by stickerOffset so the sticker area matches the visible
                // image, not the full stored position.
                stickerFragment.setSize(CameraAppState.lastPosition.x, CameraAppState.lastPosition.y - CameraAppState.stickerOffset);
                stickerFragment.setContainer(stickerLayout);
                stickerFragment.setListener2(new StickerListenerAdapter() {
                    // When a sticker is applied, sticker mode ends and the fragment reference is
                    // dropped. If the album has no pending change the GPU image is recycled;
                    // otherwise the text view fades back in.
                    @Override
                    public void onStickerChanged() {
                        super.onStickerChanged();
                        stickerMode = false;
                        if (stickerFragment != null) {
                            stickerFragment = null;
                        }
                        // Removing a sticker only hides the OK button; sticker mode stays on until
                        // onStickerChanged.
                        showOkButton(false);
                        if (!albumDirty)
                            recycleGpuImage();
                        else
                            fadeTextView(true);
                    }

                    @Override
                    public void onStickerRemoved() {
                        super.onStickerRemoved();
                        showOkButton(false);
                    }
                });
                ft.replace(R.id.ly_effect_fragment, stickerFragment, frag_name);
                ft.commitAllowingStateLoss();
                if (beautyTitleLayout != null)
                    beautyTitleLayout.setVisibility(View.GONE);
                // Set last, after the transaction is queued; onStickerChanged clears it again.
                stickerMode = true;
                break;
            }

            case "frag_adjust":
                beautyFragment = null;
                // adjustShowing is cleared first and set true again only after the new listener is
                // attached, so the flag never points at the old fragment.
                adjustShowing = false;
                // Only the reference to the old adjust fragment is dropped here; the replace call
                // below takes its place in the container.
                if (adjustFragment != null) {
                    adjustFragment = null;
                }
                adjustFragment = new FragmentAdjust();
                adjustFragment.setAdjustListener(new FragmentAdjust.AdjustListener() {
                    @Override
                    public void onAdjustValueChanged(StartPointSeekBar seekBar, int progress, boolean fromUser) {
                        applySeekValue(seekBar, progress);
                    }

                    @Override
                    public void onAdjustProgress(float frames) {

                    }

                    @Override
                    public void onAdjustClosed() {
                        hideEditViews();
                        if (bottomPanel2 != null) {
                            bottomPanel2.setVisibility(View.VISIBLE);
                        }
                        if (adjustView != null) {
                            adjustView.setVisibility(View.INVISIBLE);
                        }
                        adjustFragment = null;
                        adjustShowing = false;
                        setRippleClickEnabled(true);
                        setDefaultShader();
                        BaseUtil.reset();
                    }
                });
                adjustShowing = true;
                if (adjustView != null) {
                    adjustView.setVisibility(View.VISIBLE);
                }
                ft.replace(R.id.ly_adjust_fragment, adjustFragment, frag_name);
                ft.commitAllowingStateLoss();
                break;

            case "frag_logo": {
                // Only one logo panel may be open; a second request returns without replacing it.
                if (isLogoShowing())
                    return;

                logoFragment = new FragmentLogo();
                logoFragment.setParentView(cameraLayout);
                logoFragment.setDrawableListener(new FragmentLogo.DrawableListener() {
                    @Override
                    public void onDrawableChanged(Drawable d) {
                        // A null drawable clears the logo view but leaves logoChanged as it was.
                        if (d == null) {
                            if (logoView != null) {
                                logoView.setImageDrawable(null);
                            }
                        } else {
                            if (logoView != null && getContext() != null) {
                                DisplayHelper.setViewSize(d.getBounds().width(), d.getBounds().height(), logoView);
                                if (d instanceof StampBuilder.StampDrawable) {
                                    // A stamp drawable is rebuilt as a DATE stamp at 0.3 scale
                                    // from its source; other drawables keep the last built stamp,
                                    // if there is one.
                                    logoDrawable = new StampBuilder(getContext()).build(((StampBuilder.StampDrawable) d).getSource(), StampBuilder.StampType.DATE, 0.3f);
                                }
                                if (logoDrawable != null) {
                                    DisplayHelper.setViewSize((int) logoDrawable.getStampWidth(), (int) logoDrawable.getStampHeight(), logoView);
                                    logoView.setVisibility(View.VISIBLE);
                                    logoView.setImageDrawable(logoDrawable);
                                }
                                // 0.74 alpha is applied even when no stamp drawable exists yet.
                                logoView.setAlpha(0.74f);
                                logoView.getViewTreeObserver().addOnGlobalLayoutListener(
                                        new ViewTreeObserver.OnGlobalLayoutListener() {
                                            @Override
                                            public void onGlobalLayout() {
                                                // The listener can fire after the view is released,
                                                // so a null view ends it early.
                                                if (logoView == null)
                                                    return;

                                                // Pivot at the bottom-left corner keeps the logo
                                                // fixed to that corner while logoScale grows or
                                                // shrinks it.
                                                logoView.setPivotX(0);
                                                logoView.setPivotY(logoView.getHeight());
                                                logoView.setScaleX(logoScale);
                                                logoView.setScaleY(logoScale);

                                                ViewTreeObserver observer = logoView.getViewTreeObserver();
                                                // The listener removes itself after one pass so
                                                // scaling runs once per drawable change. Before
                                                // JELLY_BEAN only the older, misspelled method
                                                // exists.
                                                if (observer.isAlive()) {
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                        logoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                                    } else {
                                                        logoView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                                    }
                                                }
                                            }
                                        });
                            }
                            // The margins are derived from logoSize: left is logoSize and bottom
                            // is twice that. For logoSize 20 this gives left 20 and bottom 40.
                            // This runs even when logoView is null.
                            DisplayHelper.setViewLayout((int) logoSize, 0, 0, (int) (logoSize * 2), logoView);
                            // A logo chosen in the panel that differs from the stored index counts
                            // as a change.
                            if (logoFragment != null && logoIndex != logoFragment.getLogoIndex()) {
                                logoChanged = true;
                            }
                        }
                    }
                });

                logoFragment.setApplyListener(new FragmentLogo.ApplyListener() {
                    @Override
                    public void onApply() {
                        layoutHelper.setRatio(2f);
                        int extra = 0;
                        if (CameraAppState.lastPosition != null &&
                                bottomLayout2 != null) {
                            // Vertical offset for the preview: logo height minus both level values
                            // minus the bottom layout height. For example, 300 - 20 - 30 - 150 =
                            // 100. The offset is 0 when either input is missing.
                            extra = (int) (logoFragment.getLogoHeight() - CameraAppState.skinLevel - CameraAppState.beautyLevel - bottomLayout2.getHeight());
                        }
                        if (getActivity() != null) {
                            // The album pager, GL view and bottom panel are all moved to the same
                            // y over 250 ms so they stay aligned.
                            FragmentAlbumDetail fragmentAlbumDetail = (FragmentAlbumDetail) getActivity().getSupportFragmentManager().findFragmentByTag("frag_album_detail");
                            if (fragmentAlbumDetail != null)
                                if (fragmentAlbumDetail.getPager() != null)
                                    fragmentAlbumDetail.getPager().animate().y(extra).setDuration(250).start();
                        }
                        if (glView != null)
                            ((View) glView).animate().y(extra).setDuration(250).start();
                        if (bottomPanel != null)
                            bottomPanel.animate().y(extra).setDuration(250).start();

                        // The logo is placed only on a live bitmap; a recycled one would throw
                        // when its size is read.
                        if (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
                            placeLogoWithActivity(CameraAppState.lastBitmap.getWidth(), CameraAppState.lastBitmap.getHeight(), false, false);
                        }

                        if (logoManager != null && logoManager.getSaveInfo() != null) {
                            LogoDateStamp.LogoSaveInfo info = logoManager.getSaveInfo();

                            // Restore tagging
                            if (logoFragment != null && info != null && (fromAlbum || !editable)) {
                                logoFragment.setTagged(info.isTagged());

                                // Hide logo
                                if (info.isTagged()) {
                                    if (logoView != null) {
                                        logoView.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                            if (logoFragment != null && info != null && getContext() != null) {
                                // Any stored logoIndex of 0 or more marks the logo as changed. The
                                // auto-save term only adds the case where logoIndex is -1, which
                                // the first test already rules out.
                                if ((CameraAppState.isAutoSave && logoIndex != -1 && !info.isTagged()) || logoIndex >= 0)
                                    logoChanged = true;
                                boolean changed = logoChanged;
                            }
                        }

                        if (firstLogoView != null)
                            firstLogoView.setVisibility(View.GONE);

                        if (preferencesEditor != null)
                            preferencesEditor.putBoolean("isFirstLogo", false).apply();
                        isLogoChanged = true;
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                });
                if (!fromAlbum && editable) {
                    // For a fresh editable shot, the panel starts in its initial state unless
                    // auto-save already produced a result code of 0 or more.
                    logoFragment.setInitialState(!(CameraAppState.isAutoSave && CameraAppState.lastResultCode > -1));
                }
                logoFragment.setLogoIndex(logoIndex);
                // The output URI path wins over the last image path when both exist.
                String logoPath = CameraAppState.outputUri != null ? CameraAppState.outputUri.getPath() : CameraAppState.lastImagePath;
                logoFragment.setLogoPath(logoPath);
                logoFragment.setResetListener(new FragmentLogo.ResetListener() {
                    @Override
                    public void onReset() {
                        // A reset in the panel clears the changed flag that onApply sets.
                        isLogoChanged = false;
                    }
                });
                ft.replace(R.id.ly_beauty_fragment, logoFragment, frag_name);
                ft.commitAllowingStateLoss();
                break;
            }
        }
    }

    /**
     * SAVED: nothing pending; EDIT: a tool is open; NEED_SAVE: changes wait to be written.
     */
    public static enum SaveState {
        SAVED,
        EDIT,
        NEED_SAVE,
    }

    public interface ActionListener {
        void onStart2();

        void onCancel();
    }

    public interface OnToggleListener {
        void onChanged(boolean bool);
    }

    public interface DoneListener {
        void onDone();
    }

    public interface CancelListener {
        void onCancel();
    }

    /**
     * Immutable label with index and count; the fields are set only in the constructor.
     */
    public static class EffectItem {

        private String label;
        private int index;
        private int count;

        public EffectItem(String label, int index, int count) {
            this.label = label;
            this.index = index;
            this.count = count;
        }

        public String getLabel() {
            return label;
        }

        public int getCount() {
            return count;
        }

        public int getIndex() {
            return index;
        }
    }

    /**
     * Immutable pair of ints, set only in the constructor.
     */
    public static class IntPair {
        private int first;
        private int second;

        public IntPair(int first, int second) {
            this.first = first;
            this.second = second;
        }

        public int getSecond() {
            return second;
        }

        public int getFirst() {
            return first;
        }
    }
}
