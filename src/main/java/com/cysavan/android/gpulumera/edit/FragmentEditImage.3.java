package com.cysavan.android.gpulumera.edit;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.common.DisplayHelper;
import com.cysavan.android.gpulumera.filter.CandyFilterManager;
import com.cysavan.android.gpulumera.filter.FilterRenderer;
import com.cysavan.android.gpulumera.imaging.ImageSaver;
import com.cysavan.android.gpulumera.ui.CustomHorizontalScrollView;
import com.cysavan.android.gpulumera.ui.EditDrawView;
import com.cysavan.android.gpulumera.util.MoveGestureDetector;
import com.elvaren.android.engine.filter.BlurFilter;
import com.elvaren.android.engine.filter.SmoothSkinFilter;
import com.elvaren.android.engine.filter.WhiteningFilter;
import com.elvaren.android.engine.view.GLImageView;
import com.elvaren.android.engine.view.GLTextureBase;
import com.elvaren.base.ui.NumberSeekbar;
import com.elvaren.base.ui.RippleConstraintLayout;
import com.elvaren.base.ui.ScaleConstraintLayout;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.FontHelper;
import com.elvaren.base.util.Log2;

import java.util.ArrayList;

/**
 * Edit screen for a single image. Builds the edit, beauty, body, filter and sticker menus and
 * routes seek bar changes straight into the GL filters on engineView.
 */
public class FragmentEditImage extends EditFragment implements ImageSaver.SaveCallback, StartPointSeekBar.OnSeekListener {

    private ConstraintLayout beautyLayout;
    private ScaleTextView btnColorSetting;
    private ScaleTextView btnFacelift;
    private ScaleTextView btnSpring;
    private ScaleTextView btnCrop;
    private ScaleTextView btnWhitening;
    private ScaleTextView btnOutFocusing;
    private ScaleTextView btnRemoveMean;
    private ScaleTextView btnMosaic;
    private ScaleTextView btnSmoothSkin;
    private ScaleTextView btnRotate;
    private ScaleTextView btnWatermark;
    private ScaleTextView btnAutoBeauty;
    private ScaleTextView btnBulgeEye;
    private ScaleTextView btnDarkCircle;
    private ScaleTextView btnNoseLift;
    private ScaleTextView btnSmile;
    private ScaleTextView btnWaist;
    private ScaleTextView btnPelvis;
    private ScaleTextView btnLiquify;
    private ScaleTextView btnSexy;
    private ScaleTextView btnFemaleAbs;
    private ScaleTextView btnMaleAbs;
    private ScaleTextView btnPecs;
    private ScaleTextView btnSkinTone;
    private ScaleTextView btnLiquifyBody;
    private ConstraintLayout whitenLayout;
    private StartPointSeekBar intensitySeekBar;
    private WhiteningFilter whiteningFilter;
    private Bitmap bitmap;
    private ConstraintLayout outFocusLayout;
    private StartPointSeekBar focusSeekBar;
    private BlurFilter blurFilterH;
    private BlurFilter blurFilterV;
    private ConstraintLayout smoothSkinLayout;
    private SmoothSkinFilter smoothSkinFilter;
    private StartPointSeekBar smoothSkinSeekBar;
    private int drawableRes;
    private int progressRes;
    private EditDrawView drawView;
    private ProgressBar progressBar;
    private SharedPreferences prefs;
    private SharedPreferences.Editor mPrefsEditor;
    private ImageSaver mImageSaver;
    private ScaleTextView btnFemaleBreast;
    private ScaleTextView btnTabEdit;
    private ScaleTextView btnTabBeauty;
    private ScaleTextView btnTabBody;
    private ScaleTextView btnTabFilter;
    private ScaleTextView btnTabSticker;
    private ConstraintLayout ly_ok;
    private ScaleImageView btnCancel;
    private ScaleImageView btnOk;
    private ScaleImageView btnShare;
    private ScaleImageView btnDelete;
    private ScaleTextView btnTilt;
    private ConstraintLayout layoutFilterLabel;
    private ConstraintLayout layoutFilterFavor;
    private TextView labelFilter;
    private TextView labelSubFilter;
    private TextView labelFilterFavor;
    private TextView labelSub;
    private ScaleConstraintLayout adBoxMain;
    private ScaleConstraintLayout adBoxBeauty;
    private boolean fromAlbum;
    private ImageView iv_date;
    private NumberSeekbar mBeautySb;
    private NumberSeekbar strengthSeekBar;
    private ConstraintLayout mFilterLayout;
    private ConstraintLayout logoLayout;
    private DisplayHelper layoutHelper;
    private CandyFilterManager mFilterManager;
    private TextView beautyMoveMode;
    private TextView beautyTitle;
    private ConstraintLayout beautyTitleLayout;
    private ImageView iv_guide;
    private ConstraintLayout guideLayout;
    private VideoView vv_guide;
    private TextView tv_guide;
    private View rootView;
    private ConstraintLayout rootLayout;
    private GLImageView engineView;
    private View mLampLayout;
    private ConstraintLayout stickerLayout;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private MoveGestureDetector moveDetector;
    private ConstraintLayout adjustLayout;
    private ScaleTextView btnSave;
    private View mDim;
    private ConstraintLayout bottomLayout;
    private CustomHorizontalScrollView scrollEdit;
    private CustomHorizontalScrollView beautyScroll;
    private CustomHorizontalScrollView bodyScroll;
    private View adjustView;
    private ConstraintLayout bottomEditLayout;
    private int defaultSize = 120;
    private boolean editable = true;
    private ArrayList<String> beautyMenuNames = null;
    private ArrayList<String> bodyMenuNames = null;

    /**
     * Immutable pairing of a label with two int values. Fields are set only in the constructor.
     */
    public static class TextEntry {
        private String text;
        private int firstValue;
        private int secondValue;

        public TextEntry(String text, int firstValue, int secondValue) {
            this.text = text;
            this.firstValue = firstValue;
            this.secondValue = secondValue;
        }

        public String getText() {
            return text;
        }

        public int getSecondValue() {
            return secondValue;
        }

        public int getFirstValue() {
            return firstValue;
        }
    }

    /**
     * Immutable pair of ints. It has no equals or hashCode, so two instances holding the same
     * numbers are different keys.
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

    /**
     * Callback pair for marking the start and end of a piece of work.
     */
    public interface ProcessListener {
        void onStart();

        void onEnd();
    }

    /**
     * Save status of the edited image.
     */
    public enum SaveState {
        SAVED,
        EDIT,
        NEED_SAVE
    }

    /**
     * Looks up every view and wires its listeners. If the fragment has no activity it returns
     * before touching any field, so all view fields stay null and later users must check for that.
     * layoutHelper is dereferenced below and has to be assigned before this runs.
     */
    private void setupViews(View v) {
        if(getActivity() == null) {
            Log2.Logger2.e("start get acitivity is null");
            return;
        }
        Log2.Logger2.e("start");
        // Mode 0 is Context.MODE_PRIVATE.
        prefs = getActivity().getSharedPreferences(CameraAppState.PREFS_NAME, 0);

        // The editor is kept in a field, so writes through it only persist once something calls
        // apply or commit on it.
        mPrefsEditor = prefs.edit();
        mImageSaver = new ImageSaver(getActivity(), messageHandler);
        rootView = v;
        layout_toast = (ConstraintLayout) v.findViewById(R.id.layout_toast);
        layoutFilterLabel = (ConstraintLayout) v.findViewById(R.id.layout_filter_label);
        layoutFilterFavor = (ConstraintLayout) v.findViewById(R.id.layout_filter_favor);
        labelFilterFavor = (TextView) v.findViewById(R.id.tv_filter_favor);
        labelFilterFavor.setTypeface(FontHelper.getPrimaryFont(getContext()));
        labelSub = (TextView) v.findViewById(R.id.tv_filter_favor_sub);
        labelSub.setTypeface(FontHelper.getPrimaryFont(getContext()));
        labelFilter = (TextView) v.findViewById(R.id.tv_filter_label);
        labelFilter.setTypeface(FontHelper.getPrimaryFont(getContext()));
        labelSubFilter = (TextView) v.findViewById(R.id.tv_filter_label_sub);
        labelSubFilter.setTypeface(FontHelper.getPrimaryFont(getContext()));
        progressBar = (ProgressBar) rootView.findViewById(R.id.pb_save);
        progressBar.setVisibility(View.GONE);

        rootLayout = (ConstraintLayout) rootView.findViewById(com.my.portray.camera.R.id.ly_root);

        beautyLayout = (ConstraintLayout) rootView.findViewById(R.id.layout_edit_beauty);

        engineView = (GLTextureBase) rootView.findViewById(R.id.surfaceView);
        ((GLTextureBase) engineView).setColorAdjust(1.f , 1.f, 1.f);
        ((View) engineView).setVisibility(View.VISIBLE);
        ((View) engineView).setAlpha(0.0f);
        ((GLTextureBase) engineView).setHandler(messageHandler);

        mLampLayout = rootView.findViewById(R.id.layout_camera);
        // This listener is installed before gestureDetector is created further down. A touch
        // arriving in between throws inside the try and is answered with false.
        mLampLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // While the save progress bar is showing, touches are not consumed and fall
                // through to other views.
                if(progressBar != null && progressBar.getVisibility() == View.VISIBLE)
                    return false;

                try {
                    boolean retVal = gestureDetector.onTouchEvent(motionEvent);
                    Log2.Logger2.e("reval " + retVal + " " + motionEvent.getAction());
                    // For album images the gesture result decides the return value, but any open
                    // whitening or smooth-skin panel, a rotate fragment, or a fully shown GL view
                    // forces it to be consumed. Outside album mode every touch is consumed.
                    if (fromAlbum) {
                        if (whitenLayout != null && whitenLayout.getVisibility() == View.VISIBLE) {
                            retVal = true;
                        } else if (smoothSkinLayout != null && smoothSkinLayout.getVisibility() == View.VISIBLE) {
                            retVal = true;
                        }

                        FragmentRotate frag = getRotateFragment();
                        if (frag != null) {
                            retVal = true;
                        }

                        if (engineView != null && ((View) engineView).getAlpha() == 1.0f && ((View) engineView).getVisibility() == View.VISIBLE) {
                            retVal = true;
                        }

                        // Returning false here stops further events of this gesture from reaching
                        // the listener, so gestureDetector will not see the rest of it.
                        return retVal;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }

                return true;
            }
        });

        stickerLayout = (ConstraintLayout) rootView.findViewById(R.id.sticker_view);

        gestureDetector = new GestureDetector(getActivity(), new EditGestureListener());

        scaleDetector = new ScaleGestureDetector(getActivity(), new FadeScaleListener());
        moveDetector = new MoveGestureDetector(getActivity(), new MoveListener());

        // Replaces the initial 120 with a pixel size from resources, so the field's default is
        // used only if this method never gets here.
        defaultSize = getResources().getDimensionPixelSize(R.dimen.dp_swipe_distance);

        bottomEditLayout = (ConstraintLayout) rootView.findViewById(R.id.layout_edit);
        // An empty click listener makes the panel clickable, so taps on it are consumed instead of
        // reaching the views beneath.
        bottomEditLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        adjustLayout = (ConstraintLayout) rootView.findViewById(R.id.layout_bottom_top);

        btnSave = (ScaleTextView) rootView.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(this);
        Drawable drawable = btnSave.getBackground();
        if (drawable != null) {
            // SRC_ATOP tints only the drawable's opaque pixels with the main color and keeps its
            // shape.
            drawable.setColorFilter(getActivity().getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_ATOP);
        }

        mDim = rootView.findViewById(R.id.view_background);

        bottomLayout = (ConstraintLayout) rootView.findViewById(R.id.layout_bottom);
        bottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        adjustView = rootView.findViewById(R.id.layout_edit_bottom_dummy);

        ly_ok = (ConstraintLayout) rootView.findViewById(R.id.layout_bottom_ox);
        btnCancel = (ScaleImageView) rootView.findViewById(R.id.btn_edit_cancel);
        // Cancel and OK each take half the display width, so together they span the screen.
        btnCancel.getLayoutParams().width = CameraAppState.displaySize.x / 2;
        btnCancel.setOnClickListener(this);
        btnOk = (ScaleImageView) rootView.findViewById(R.id.btn_edit_ok);
        btnOk.getLayoutParams().width = CameraAppState.displaySize.x / 2;
        btnOk.setOnClickListener(this);

        btnShare = (ScaleImageView) rootView.findViewById(R.id.btn_share);
        btnShare.setOnClickListener(this);
        btnDelete = (ScaleImageView) rootView.findViewById(R.id.btn_delete);
        btnDelete.setOnClickListener(this);
        // editable starts as true, so the share button is hidden only if something clears it
        // before this runs.
        if (!editable) {
            btnShare.setVisibility(View.GONE);
        }

        int pagerMode = CameraAppState.pagerMode;
        try {
            // The looked-up dimension is discarded. The try only keeps a missing resource from
            // aborting setup.
            getResources().getDimension(R.dimen.btn_guide_margin_album);
        } catch (Exception e) {

        }

        scrollEdit = (CustomHorizontalScrollView) rootView.findViewById(R.id.layout_edit_scroll);
        scrollEdit.setShowArrow(false);
        scrollEdit.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        scrollEdit.setFadingEdgeLength(0);
        scrollEdit.setHorizontalFadingEdgeEnabled(false);
        scrollEdit.setVerticalFadingEdgeEnabled(false);
        scrollEdit.setEnableBounceOverScroll(true);

        btnTabFilter = (ScaleTextView) bottomLayout.findViewById(R.id.btn_edit_filter);
        btnTabFilter.setOnClickListener(this);
        btnTabEdit = (ScaleTextView) bottomLayout.findViewById(R.id.btn_edit_edit);
        btnTabEdit.setOnClickListener(this);
        btnTabBeauty = (ScaleTextView) bottomLayout.findViewById(R.id.btn_edit_beauty);
        btnTabBeauty.setOnClickListener(this);
        btnTabBody = (ScaleTextView) bottomLayout.findViewById(R.id.btn_edit_body);
        btnTabBody.setOnClickListener(this);
        btnTabSticker = (ScaleTextView) bottomLayout.findViewById(R.id.btn_edit_sticker);
        btnTabSticker.setOnClickListener(this);

        adBoxMain = (ScaleConstraintLayout) rootView.findViewById(R.id.layout_iconAdPresent);
        adBoxBeauty = (ScaleConstraintLayout) rootView.findViewById(R.id.layout_iconAdPresent_beauty);

        // The ad boxes are shown only on the first launch.
        adBoxMain.setVisibility(CameraAppState.isFirstLaunch ? View.VISIBLE : View.GONE);
        adBoxBeauty.setVisibility(CameraAppState.isFirstLaunch ? View.VISIBLE : View.GONE);

        btnColorSetting = (ScaleTextView) bottomEditLayout.findViewById(R.id.btn_color_setting);
        btnColorSetting.setOnClickListener(this);
        btnColorSetting.setTypeface(getMainFont());
        btnOutFocusing = (ScaleTextView) bottomEditLayout.findViewById(R.id.btn_outfocusing);
        btnOutFocusing.setOnClickListener(this);
        btnOutFocusing.setTypeface(getMainFont());
        btnRotate = (ScaleTextView) bottomEditLayout.findViewById(R.id.btn_rotate);
        btnRotate.setTypeface(getMainFont());
        btnRotate.setOnClickListener(this);
        btnCrop = (ScaleTextView) bottomEditLayout.findViewById(R.id.btn_crop);
        btnCrop.setTypeface(getMainFont());
        btnCrop.setOnClickListener(this);
        btnWatermark = (ScaleTextView) bottomEditLayout.findViewById(R.id.btn_watermark);
        btnWatermark.setTypeface(getMainFont());
        btnWatermark.setOnClickListener(this);
        btnMosaic = (ScaleTextView) bottomEditLayout.findViewById(R.id.btn_mosaic);
        btnMosaic.setTypeface(getMainFont());
        btnMosaic.setOnClickListener(this);
        btnTilt = (ScaleTextView) bottomEditLayout.findViewById(R.id.btn_edit_tilt);
        btnTilt.setTypeface(getMainFont());
        btnTilt.setOnClickListener(this);

        beautyScroll = (CustomHorizontalScrollView) beautyLayout.findViewById(R.id.layout_beauty_scroll);
        beautyScroll.setShowArrow(false);
        beautyScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        beautyScroll.setFadingEdgeLength(0);
        beautyScroll.setHorizontalFadingEdgeEnabled(false);
        beautyScroll.setVerticalFadingEdgeEnabled(false);
        beautyScroll.setEnableBounceOverScroll(true);

        bodyScroll = (CustomHorizontalScrollView) beautyLayout.findViewById(R.id.layout_body_scroll);
        bodyScroll.setShowArrow(false);
        bodyScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        bodyScroll.setFadingEdgeLength(0);
        bodyScroll.setHorizontalFadingEdgeEnabled(false);
        bodyScroll.setVerticalFadingEdgeEnabled(false);
        bodyScroll.setEnableBounceOverScroll(true);

        // Tags identify each menu when reordering the scroll lists below
        btnRemoveMean = (ScaleTextView) beautyLayout.findViewById(R.id.btn_remove_mean);
        // These tags are compared case-insensitively against beautyMenuNames and bodyMenuNames. A
        // tag that matches no list entry leaves its menu in its layout position.
        btnRemoveMean.setTag("remove_mean");
        btnRemoveMean.setTypeface(getMainFont());
        btnRemoveMean.setOnClickListener(this);
        btnWhitening = (ScaleTextView) beautyLayout.findViewById(R.id.btn_whitenning);
        btnWhitening.setTag("whitenning");
        btnWhitening.setTypeface(getMainFont());
        btnWhitening.setOnClickListener(this);
        btnSmoothSkin = (ScaleTextView) beautyLayout.findViewById(R.id.btn_smoothskin);
        btnSmoothSkin.setTag("smoothskin");
        btnSmoothSkin.setTypeface(getMainFont());
        btnSmoothSkin.setOnClickListener(this);
        btnFacelift = (ScaleTextView) beautyLayout.findViewById(R.id.btn_facelift);
        btnFacelift.setTag("facelift");
        btnFacelift.setTypeface(getMainFont());
        btnFacelift.setOnClickListener(this);
        btnSpring = (ScaleTextView) beautyLayout.findViewById(R.id.btn_spring);
        btnSpring.setTag("spring");
        btnSpring.setTypeface(getMainFont());
        btnSpring.setOnClickListener(this);
        btnBulgeEye = (ScaleTextView) beautyLayout.findViewById(R.id.btn_bulge_eye);
        btnBulgeEye.setTag("bulge_eye");
        btnBulgeEye.setTypeface(getMainFont());
        btnBulgeEye.setOnClickListener(this);
        btnAutoBeauty = (ScaleTextView) beautyLayout.findViewById(R.id.btn_beauty_automation);
        btnAutoBeauty.setTag("auto_beauty");
        btnAutoBeauty.setTypeface(getMainFont());
        btnAutoBeauty.setOnClickListener(this);
        btnDarkCircle = (ScaleTextView) beautyLayout.findViewById(R.id.btn_darkcircle);
        btnDarkCircle.setTag("darkcircle");
        btnDarkCircle.setTypeface(getMainFont());
        btnDarkCircle.setOnClickListener(this);
        btnNoseLift = (ScaleTextView) beautyLayout.findViewById(R.id.btn_noselift);
        btnNoseLift.setTag("noselift");
        btnNoseLift.setTypeface(getMainFont());
        btnNoseLift.setOnClickListener(this);
        btnSmile = (ScaleTextView) beautyLayout.findViewById(R.id.btn_smile);
        btnSmile.setTag("smile");
        btnSmile.setTypeface(getMainFont());
        btnSmile.setOnClickListener(this);
        btnWaist = (ScaleTextView) beautyLayout.findViewById(R.id.btn_waist);
        btnWaist.setTag("waist");
        btnWaist.setTypeface(getMainFont());
        btnWaist.setOnClickListener(this);
        btnPelvis = (ScaleTextView) beautyLayout.findViewById(R.id.btn_pelvis);
        btnPelvis.setTag("pelvis");
        btnPelvis.setTypeface(getMainFont());
        btnPelvis.setOnClickListener(this);
        btnLiquify = (ScaleTextView) beautyLayout.findViewById(R.id.btn_liquify);
        btnLiquify.setTag("liquify");
        btnLiquify.setTypeface(getMainFont());
        btnLiquify.setOnClickListener(this);
        btnSexy = (ScaleTextView) beautyLayout.findViewById(R.id.btn_sexy);
        btnSexy.setTag("sexy");
        btnSexy.setTypeface(getMainFont());
        btnSexy.setOnClickListener(this);
        btnFemaleAbs = (ScaleTextView) beautyLayout.findViewById(R.id.btn_female_abs);
        btnFemaleAbs.setTag("female_abs");
        btnFemaleAbs.setTypeface(getMainFont());
        btnFemaleAbs.setOnClickListener(this);
        btnMaleAbs = (ScaleTextView) beautyLayout.findViewById(R.id.btn_male_abs);
        btnMaleAbs.setTag("male_abs");
        btnMaleAbs.setTypeface(getMainFont());
        btnMaleAbs.setOnClickListener(this);
        btnPecs = (ScaleTextView) beautyLayout.findViewById(R.id.btn_pecs);
        btnPecs.setTag("pecs");
        btnPecs.setTypeface(getMainFont());
        btnPecs.setOnClickListener(this);
        btnSkinTone = (ScaleTextView) beautyLayout.findViewById(R.id.btn_skintone);
        btnSkinTone.setTag("skintone");
        btnSkinTone.setTypeface(getMainFont());
        btnSkinTone.setOnClickListener(this);
        btnLiquifyBody = (ScaleTextView) beautyLayout.findViewById(R.id.btn_liquify_body);
        btnLiquifyBody.setTag("liquify_body");
        btnLiquifyBody.setTypeface(getMainFont());
        btnLiquifyBody.setOnClickListener(this);
        btnFemaleBreast = (ScaleTextView) beautyLayout.findViewById(R.id.btn_female_breast);
        btnFemaleBreast.setTag("female_abs");
        btnFemaleBreast.setTypeface(getMainFont());
        btnFemaleBreast.setOnClickListener(this);

        beautyMoveMode = (TextView) rootLayout.findViewById(R.id.tv_move);
        if (beautyMoveMode != null) {
            beautyMoveMode.setText(getString(R.string.beauty_move_mode));
            layoutHelper.setTextSize(FontHelper.getSecondaryFont(getContext()), R.dimen.fragment_edit_beauty_tv_move_text_size, new TextView[]{beautyMoveMode});
            beautyMoveMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        beautyTitle = (TextView) rootLayout.findViewById(R.id.tv_beauty_title);
        beautyTitleLayout = (ConstraintLayout) rootLayout.findViewById(R.id.ly_beauty_title);
        beautyTitleLayout.setOnClickListener(this);
        iv_guide = (ImageView) rootLayout.findViewById(R.id.btn_guide);

        // Move the listed menus to the front, keeping the list's order
        if (beautyScroll != null && beautyMenuNames != null && beautyMenuNames.size() > 0) {
            final ViewGroup viewGroup = (ViewGroup) beautyScroll.findViewById(R.id.layout_beauty_bottom_scroll_wrapper);
            ArrayList<String> list;
            list = beautyMenuNames;
            // Walking the list from its end and inserting each match at index 0 leaves the listed
            // menus at the front in list order. For example, [a, b] first moves b to 0, then a to
            // 0, giving a, b, followed by the rest.
            for (int i = list.size()-1 ; i >= 0 ; i--) {
                String name = list.get(i);
                // Only RippleConstraintLayout children with a tag can match. A name with no
                // matching child is skipped. The break moves at most one child per name. A name
                // listed twice is moved again, to the position of its earlier occurrence.
                for (int j = 0 ; j < viewGroup.getChildCount() ; j++) {
                    View childView = viewGroup.getChildAt(j);
                    if (childView instanceof RippleConstraintLayout && childView.getTag() != null && childView.getTag().toString().equalsIgnoreCase(name)) {
                        viewGroup.removeView( childView);
                        viewGroup.addView( childView, 0);
                        break;
                    }
                }
            }
            viewGroup.requestLayout();
        }

        // Same front-reordering as the beauty list, applied to the body menus.
        if (bodyScroll != null && bodyMenuNames != null && bodyMenuNames.size() > 0) {
            final ViewGroup viewGroup = (ViewGroup) bodyScroll.findViewById(R.id.layout_body_bottom_scroll_wrapper);
            ArrayList<String> list;
            list = bodyMenuNames;

            for (int i = list.size()-1 ; i >= 0 ; i--) {
                String name = list.get(i);
                for (int j = 0 ; j < viewGroup.getChildCount() ; j++) {
                    View childView = viewGroup.getChildAt(j);
                    if (childView instanceof RippleConstraintLayout && childView.getTag() != null && childView.getTag().toString().equalsIgnoreCase(name)) {
                        viewGroup.removeView( childView);
                        viewGroup.addView( childView, 0);
                        break;
                    }
                }
            }

            viewGroup.requestLayout();
        }

        // These two resource ids are stored for later seek bar styling and are not used inside
        // this method.
        drawableRes = R.drawable.draw_thumb_zoom;
        progressRes = R.drawable.progress_horizon;

        layoutHelper.getDimension(R.dimen.seekbar_thumb_offset);
        // The thumb padding (ri) and left/right margin (mi) are passed to every setupSeekBar call
        // below, so all three effect bars share the same insets.
        int ri = (int) layoutHelper.getDimension(R.dimen.seekbar_thumb_offset_padding);
        int mi = (int) layoutHelper.getDimension(R.dimen.seekbar_margin_lr);

        whitenLayout = (ConstraintLayout) rootView.findViewById(R.id.layout_effect_whitenning_bottom);
        whitenLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        ViewGroup.LayoutParams params = whitenLayout.getLayoutParams();
        ((ConstraintLayout.LayoutParams) params).height = CameraAppState.bottomPanelHeight;

        layoutHelper.setTextSize(getMainFont(), R.dimen.fragment_edit_beauty_tv_comment_text_size, new TextView[]{(TextView) rootLayout.findViewById(R.id.tv_whitenning_amount)});
        // The last argument, 50, is this bar's initial value. The listener is attached afterwards,
        // so that value is not pushed into the filter here.
        intensitySeekBar = this.setupSeekBar(whitenLayout, R.id.sb_effect_whitenning_one , mi, ri, 50);
        if (CameraAppState.displaySize != null) {
            ConstraintLayout.LayoutParams vgp = (ConstraintLayout.LayoutParams) intensitySeekBar.getLayoutParams();
            // The bar is 60% of the display width, centred by tying both sides to the parent. On a
            // 1080 px wide display it is 648 px.
            vgp.width = (int) (CameraAppState.displaySize.x * 0.6f);
            vgp.leftToLeft = 0;
            vgp.rightToRight = 0;
            intensitySeekBar.setLayoutParams(vgp);
        }

        intensitySeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekListener() {
            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double v) {
                if (whiteningFilter != null) {
                    // Maps the bar value to an intensity with a floor of 0.3. A value of 0 gives
                    // 0.3, 50 gives 0.8, and 100 gives 1.3.
                    whiteningFilter.setIntensity((float) v / 100.0f + 0.3f);
                    if (engineView != null) {
                        engineView.requestRender();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {

            }
        });

        outFocusLayout = (ConstraintLayout) rootView.findViewById(R.id.layout_effect_outfocusing_bottom);
        outFocusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        ViewGroup.LayoutParams params2 = outFocusLayout.getLayoutParams();
        ((ConstraintLayout.LayoutParams) params2).height = CameraAppState.bottomPanelHeight;

        layoutHelper.setTextSize(getMainFont(), R.dimen.fragment_edit_beauty_tv_comment_text_size, new TextView[]{(TextView) rootLayout.findViewById(R.id.tv_outfocusing_amount)});

        focusSeekBar = this.setupSeekBar(outFocusLayout, R.id.sb_effect_outfocusing_one , mi, ri, 30);

        if (CameraAppState.displaySize != null) {
            ConstraintLayout.LayoutParams vgp = (ConstraintLayout.LayoutParams) focusSeekBar.getLayoutParams();
            vgp.width = (int) (CameraAppState.displaySize.x * 0.6f);
            vgp.leftToLeft = 0;
            vgp.rightToRight = 0;
            focusSeekBar.setLayoutParams(vgp);
        }

        focusSeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekListener() {
            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double v) {
                if (blurFilterH != null) {
                    // Blur size grows by 1/200 per step from 0.1 and is capped at 0.5, which it
                    // reaches at v = 80. For example, v = 30 gives 0.25.
                    float blurSize = Math.min((float) v / 200.f + 0.1f, 0.5f);
                    // The filters get the size plus 0.1 more, so their blur ranges from 0.2 to
                    // 0.6. At v = 30 this is 0.35.
                    float blurEffect = 0.1f + blurSize;
                    blurFilterH.setBlurSize(blurEffect);
                    // Both passes must get the same size, or the horizontal and vertical blur
                    // would differ.
                    blurFilterV.setBlurSize(blurEffect);

                    engineView.requestRender();

                    if (drawView != null && drawView.getVisibility() == View.VISIBLE) {
                        // The guide radius uses the uncapped-by-0.1 blurSize, not blurEffect. With
                        // a 1080 × 1440 view and blurSize 0.25 the radius is 270 px.
                        int radius = (int) (Math.min(drawView.getWidth(), drawView.getHeight()) * blurSize);
                        drawView.setFadeRadius(radius);
                        drawView.invalidate();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {
                // The fade guide is visible only while the bar is being dragged, and only if
                // drawView is visible.
                if (drawView != null && drawView.getVisibility() == View.VISIBLE) {
                    drawView.showFadeGuide();
                }
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {
                if (drawView != null && drawView.getVisibility() == View.VISIBLE) {
                    drawView.hideFadeGuide();
                }
            }
        });

        smoothSkinLayout = (ConstraintLayout) rootView.findViewById(R.id.layout_effect_smoothskin_bottom);
        smoothSkinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        ViewGroup.LayoutParams params3 = smoothSkinLayout.getLayoutParams();
        ((ConstraintLayout.LayoutParams) params3).height = CameraAppState.bottomPanelHeight;

        smoothSkinSeekBar = this.setupSeekBar(smoothSkinLayout, R.id.sb_effect_smoothskin_one, mi, ri, 50);

        if (CameraAppState.displaySize != null) {
            ConstraintLayout.LayoutParams vgp = (ConstraintLayout.LayoutParams) smoothSkinSeekBar.getLayoutParams();
            vgp.width = (int) (CameraAppState.displaySize.x * 0.6f);
            vgp.leftToLeft = 0;
            vgp.rightToRight = 0;
            smoothSkinSeekBar.setLayoutParams(vgp);
        }

        layoutHelper.setTextSize(getMainFont(), R.dimen.fragment_edit_beauty_tv_comment_text_size, new TextView[]{(TextView) rootLayout.findViewById(R.id.tv_smoothskin_amount)});
        smoothSkinSeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekListener() {
            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double v) {
                if (smoothSkinFilter != null) {
                    int newValue = (int) v;
                    // A value of 0 turns the filter off rather than running it at zero intensity.
                    // In that case the previous intensity is left unchanged.
                    if (newValue == 0) {
                        smoothSkinFilter.setEnabled(false);
                    } else {
                        smoothSkinFilter.setEnabled(true);
                        // Any non-zero value enables the filter and maps it through interpolate to
                        // the 0 to 1 range.
                        smoothSkinFilter.setIntensity(interpolate(newValue, 0.0f, 1.0f));
                    }

                    if (engineView != null) {
                        engineView.requestRender();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {

            }
        });

        logoLayout = (ConstraintLayout) rootView.findViewById(R.id.layout_logo_wrapper);
        iv_date = (ImageView) logoLayout.findViewById(R.id.iv_date);

        drawView = (EditDrawView) rootView.findViewById(R.id.mEditDrawView);
        // Forces drawView to render in software rather than with a hardware layer.
        drawView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // drawView starts INVISIBLE, so the out-focus seek callbacks skip their radius and guide
        // updates until it is shown.
        drawView.setVisibility(View.INVISIBLE);
        drawView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // progressBar is dereferenced without a null check here, unlike the other touch
                // listener.
                if(progressBar.isShown()) {
                    return false;
                }
                try {
                    // The scale detector sees every event, even when the out-focus panel is closed
                    // and the touch is not consumed.
                    scaleDetector.onTouchEvent(motionEvent);

                    if (outFocusLayout != null && outFocusLayout.getVisibility() == View.VISIBLE) {
                        // Show the unblurred image while the finger is down
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            // Both blur passes are toggled together and re-rendered at once, so
                            // the preview never shows only one direction blurred.
                            if (blurFilterH != null) {
                                blurFilterH.setEnabled(false);
                                blurFilterV.setEnabled(false);

                                engineView.requestRender();
                            }
                        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            if (blurFilterH != null) {
                                blurFilterH.setEnabled(true);
                                blurFilterV.setEnabled(true);

                                engineView.requestRender();
                            }
                        }

                        // Moves reach moveDetector only while the out-focus panel is open.
                        moveDetector.onTouchEvent(motionEvent);

                        // The touch is consumed only while the out-focus panel is open. Otherwise
                        // it passes through to the views beneath.
                        return true;
                    }

                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        });

        mFilterLayout = (ConstraintLayout) rootView.findViewById(R.id.layout_sb);
        strengthSeekBar = (NumberSeekbar) rootView.findViewById(R.id.sb_strength);
        strengthSeekBar.setTypeface(FontHelper.getSecondaryFont(getContext()));
        strengthSeekBar.setThumb(ContextCompat.getDrawable(getContext(), R.drawable.draw_sb_thumb_b));
        strengthSeekBar.setFontSize(getResources().getDimension(R.dimen.filter_sb_font_size));
        strengthSeekBar.setSuffix("%");
        strengthSeekBar.setMagnetic(false);
        strengthSeekBar.setRangeColor(0xFF454545);
        strengthSeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekListener() {
            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double v) {
                FilterRenderer fr = FilterRenderer.Holder.getInstance();

                if (fr != null) {
                    final int i = (int) v;
                    // Writes the truncated int back without notifying, so the bar shows whole
                    // steps and the write does not re-enter this listener.
                    strengthSeekBar.setValue(i, false);
                    // The renderer and the filter manager get the same int so they stay in step
                    // during a drag. The manager keeps it only once commitStrength runs at the end
                    // of the drag.
                    fr.setStrength(i);
                    if (mFilterManager != null) {
                        mFilterManager.updateStrength(i);
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {
                if (mFilterManager != null) {
                    // Committing once on release, rather than on every change, records one final
                    // strength per drag.
                    mFilterManager.commitStrength();
                }
            }

            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {

            }
        });

        mBeautySb = (NumberSeekbar) rootView.findViewById(R.id.sb_beauty);
        mBeautySb.setVisibility(View.VISIBLE);
        mBeautySb.setTypeface(FontHelper.getSecondaryFont(getContext()));
        mBeautySb.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekListener() {
            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double v) {
                int progress = (int) v;
                // Every change, including 0, is passed on to applyFilter.
                applyFilter(progress);
            }

            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {
            }
        });
        // The bar's zero position is labelled "OFF". Magnetic mode is on here but off for
        // strengthSeekBar.
        mBeautySb.setZero("OFF");
        mBeautySb.setMagnetic(true);
        mBeautySb.setRangeColor(0xFF454545);
        mBeautySb.setFontSize(getResources().getDimension(R.dimen.filter_sb_font_size));
        mBeautySb.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.draw_sb_thumb_b));
        mBeautySb.setPeekDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.draw_sb_peek_b));


        guideLayout = (ConstraintLayout) v.findViewById(R.id.ly_guide);
        // The guide views may be absent from the layout. Only guideLayout is null-checked, while
        // vv_guide and tv_guide may stay null.
        if (guideLayout != null) {
            guideLayout.setOnClickListener(this);
        }
        vv_guide = (VideoView) v.findViewById(R.id.video_guide);
        tv_guide = (TextView) v.findViewById(R.id.tv_guide);
        Log2.Logger2.e("end");
    }
}
