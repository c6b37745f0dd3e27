package com.cysavan.android.gpulumera.edit;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.common.DisplayHelper;
import com.cysavan.android.gpulumera.edit.logo.LogoDateStamp;
import com.cysavan.android.gpulumera.imaging.SaveCallback;
import com.cysavan.android.gpulumera.ui.CustomHorizontalScrollView;
import com.cysavan.android.gpulumera.ui.EditDrawView;
import com.cysavan.android.gpulumera.util.AppUtil;
import com.elvaren.android.ad.AdManager;
import com.elvaren.android.engine.filter.FadeEffect;
import com.elvaren.android.engine.filter.FilterAdjuster;
import com.elvaren.android.engine.filter.ShaderChainFilter;
import com.elvaren.android.engine.view.GLImageView;
import com.elvaren.base.ui2.AnalyticsTracker;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.ui.drawable.StampItem;
import com.elvaren.base.util.MemoryUtil;
import com.elvaren.base.util.ViewRecycler;
import com.elvaren.base.util.log.Logger;

public class FragmentEditImage extends EditFragment implements SaveCallback, StartPointSeekBar.OnSeekListener {

    public static class IntPair {

        private int first;
        private int second;

        public IntPair(int first, int second) {
            this.first = first;
            this.second = second;
        }

        public int getFirst() {
            return first;
        }

        public int getSecond() {
            return second;
        }
    }

    public static class EffectItem {

        private int count;
        private String label;
        private int index;

        public EffectItem(String label, int index, int count) {
            this.label = label;
            this.index = index;
            this.count = count;
        }

        public int getCount() {
            return count;
        }

        public int getIndex() {
            return index;
        }
        public String getLabel() {
            return label;
        }
    }

    public interface OnResultListener {
        void onResult(boolean result);
    }

    public interface OnProgressListener {
        void onStart();

        void onEnd();
    }

    public interface OnLoadListener {
        void onStart();

        void onEnd();
    }

    public interface OnCompleteListener {
        void onComplete();
    }

    public enum SaveState {
        SAVED,
        EDIT,
        NEED_SAVE
    }

    private ScaleTextView cropButton;

    private ScaleTextView bodyItemWaist;
    private ScaleTextView bodyItemAbs;
    private ScaleTextView bodyItemBreast;
    private ScaleTextView bodyItemPelvis;

    private ScaleTextView beautyItemAutoBeauty;
    private ScaleTextView beautyItemNose;

    private FilterAdjuster adjustItemF;
    private StartPointSeekBar intensitySeekBar;

    private StartPointSeekBar bottomSeekBar;
    private TextView bottomText2;

    private ImageView adImageLeft;
    private ImageView adImageRight;

    private View adjustView;
    private ShaderChainFilter engineView;
    private FadeEffect blurFilterH;
    private EditDrawView drawView;
    private View rootView;

    private float lastProgress;

    private GLImageView glView;

    private Bitmap bitmap;
    private boolean imageDecoded;
    private ProgressBar progressBar;

    private boolean inShowTransition;
    private CustomHorizontalScrollView editScroll;
    private CustomHorizontalScrollView bodyScroll;

    private boolean fromAlbum;
    private boolean pendingLogoRefresh;

    private UriListener editListener;

    private boolean finishAfterSave;
    private SharedPreferences preferences;

    private String imagePath;
    private String guideTag;

    private ImageView logoView;
    private PointF logoOffset;
    private float logoSize;
    private LogoDateStamp logoManager;
    private float logoScale = 1.0F;
    private int logoIndex = -1;

    public void setEditListener(UriListener listener) {
        editListener = listener;
    }

    @Override
    public void onDestroyView() {
        Logger.e("");

        stopLandingAnimation();

        if (drawView != null && drawView.getVisibility() == View.VISIBLE) {
            drawView.setVisibility(View.INVISIBLE);
        }

        // The bitmap is recycled before the views are recycled, and the field is cleared so later
        // calls do not touch a recycled bitmap.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }

        // A null handler makes scheduleFinish skip its delayed post once the view is gone.
        messageHandler = null;
        glView = null;

        ViewRecycler.recycle(rootView);
        MemoryUtil.release();

        // The base class is called last so the cleanup above runs while the fields still point at
        // the old views.
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Logger.e("");
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.e(hidden + " " + (CameraAppState.lastBitmap != null) + " " + (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()));
        if (!hidden) {
            if (rootView != null) {
                rootView.setVisibility(View.INVISIBLE);
            }
            // Runs a refresh deferred by updateLogo, and always runs one for album images.
            if (pendingLogoRefresh || fromAlbum) {
                updateLogo();
                pendingLogoRefresh = false;
            }
            try {
                String action;
                if (fromAlbum) {
                    action = "Gallery_detail";
                } else {
                    action = "Unknown";
                }
                // An empty ad name is reported as "Unknown". Any failure while logging is caught
                // so that showing the fragment still goes on.
                AnalyticsTracker.getInstance(getActivity()).logEvent("AdBox_Imp", "AdBox", "Imp", action, "Value1",
                    AdManager.getInstance().getAdName().isEmpty() ? "Unknown" : AdManager.getInstance().getAdName());
            } catch (Exception e) {
                Logger.e("sendFirebaseAnalytics error");
            }

        } else {
            // The GL view is paused only for camera images. Album images leave it running.
            if (!fromAlbum && glView != null) {
                glView.pause();
            }
            stopLandingAnimation();
        }
    }

    private void stopLandingAnimation() {
        try {
            // 화면이 넘어갈때 애니메이션 일시 멈춤.
            if (adImageLeft != null) {
                // Throws ClassCastException if the background is not an AnimationDrawable. The
                // outer catch absorbs it, so a failure on the left image also skips the right one.
                AnimationDrawable animationDrawable = (AnimationDrawable) adImageLeft.getBackground();
                if (animationDrawable != null && animationDrawable.isRunning()) {
                    animationDrawable.stop();
                }
            }

            if (adImageRight != null) {
                AnimationDrawable animationDrawable = (AnimationDrawable) adImageRight.getBackground();
                if (animationDrawable != null && animationDrawable.isRunning()) {
                    animationDrawable.stop();
                }
            }
        } catch (Exception e) {
            try {
                Logger.e("morgan landing error : " + e.toString());
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private float logoOffsetRatio = 0f;
    private boolean editable = true;
    private boolean adAlwaysClickable = false;

    public void updateLogo() {
        // Until the layout is complete or while the fragment is hidden, the refresh is only
        // flagged. onHiddenChanged runs it again when the fragment is shown.
        if (!mIsLayoutComplete) {
            pendingLogoRefresh = true;
            return;
        }
        if (isHidden()) {
            pendingLogoRefresh = true;
            return;
        }

        resetThumbs();
        resetEditState();

        // An album image with a guide tag either loads the external image or goes straight to the
        // pending navigation, depending on adAlwaysClickable.
        if (fromAlbum && guideTag != null) {
            if (!adAlwaysClickable) {
                loadExternalImage();
            } else {
                applyPendingNavigation();
            }
        }

        showEditPanel();

        if (getContext() != null) {
            logoManager = LogoDateStamp.getInstance(getContext());
            logoManager.applyDefault();

            // The user-comment check runs only for album images or when editing is off, matching
            // the early return in refreshLogoVisibility.
            if (fromAlbum || !editable) {
                if (logoManager != null) {
                    logoManager.checkUserComment(new LogoDateStamp.LogoCallback() {
                        @Override
                        public void onFinished() {
                            if (logoManager.isTagged()) {
                                hasLogo = true;
                            } else {
                                hasLogo = false;
                            }
                            refreshLogoVisibility();
                        }
                    });
                }
            }
        }
    }

    private void resetEditState() {
        finishAfterSave = false;
        inShowTransition = false;
        imageDecoded = false;
        // Clears the per-image flags before the ad views are set up again for the new image.
        setupAdViews();
    }

    private void scheduleFinish() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (messageHandler != null) {
            // The 100 ms delay lets the progress bar hide before the GPU image is shown.
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showGpuImage();
                }
            }, 100);
        }
    }

    public void clearLogo() {
        if (logoView != null) {
            logoView.setImageBitmap(null);
            logoView.setVisibility(View.INVISIBLE);
            // Resetting the index makes placeLogo keep the old drawable unless a new outside index
            // is given.
            logoIndex = -1;
        }
        if (logoManager != null) {
            logoManager.checkUserComment(new LogoDateStamp.LogoCallback() {
                @Override
                public void onFinished() {
                    if (logoManager != null) {
                        hasLogo = logoManager.isTagged();
                        if (!hasLogo) {
                            // Dimming is lifted only when no tag remains. refreshLogoVisibility
                            // then sets the final state.
                            setDimmed(false);
                        }
                        refreshLogoVisibility();
                    }
                }
            });
        }
    }

    public void refreshLogoVisibility() {
        if (CameraAppState.screenSize == null) {
            return;
        }
        // Logo dimming applies only to album images or non-editable views. The camera edit flow
        // returns here untouched.
        if (!fromAlbum && editable) {
            return;
        }
        isDimmed = false;

        if (logoManager != null) {
            if (logoManager.isTagged()) {
                setDimmed(true);
                if (firstLogoView != null) {
                    firstLogoView.setVisibility(View.GONE);
                }
            } else {
                setDimmed(false);
                // The first-logo hint shows while the preference is missing or true.
                if (preferences != null && preferences.getBoolean("isFirstLogo", true)) {
                    if (firstLogoView != null) {
                        firstLogoView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    private boolean isDimmed = false;
    private boolean hasLogo = false;

    private void applyLogoState() {
        if (getContext() == null || logoPlaced) {
            return;
        }

        LogoDateStamp stamp = LogoDateStamp.getInstance(getContext());
        LogoDateStamp.LogoSaveInfo info = stamp.getSaveInfo();
        StampItem item = null;
        // Picks a stamp only when auto-save is on and lastResultCode is a valid index into the
        // stamp list. Any other case leaves the saved info untagged by this method.
        if (CameraAppState.lastResultCode > -1 && CameraAppState.isAutoSave && stamp != null && stamp.getStampItems() != null && stamp.getStampItems().size() > CameraAppState.lastResultCode) {
            item = (StampItem) stamp.getStampItems().get(CameraAppState.lastResultCode);
            if (item != null) {
                info.setDate(item);
            }
        }

        if (item != null) {
            info.setTagged(true);
        }

        if (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
            if (CameraAppState.screenSize.y - CameraAppState.skinLevel < CameraAppState.lastBitmap.getHeight()) {
                // Shifts the logo by the height that does not fit above skinLevel, as a negative
                // fraction of the bitmap height. Example: screen height 1920, skinLevel 200,
                // bitmap height 2000 gives (1720 - 2000) / 2000 = -0.14. If the bitmap fits, the
                // ratio keeps its previous value.
                logoOffsetRatio = (float) (CameraAppState.screenSize.y - CameraAppState.skinLevel - CameraAppState.lastBitmap.getHeight()) / (float) CameraAppState.lastBitmap.getHeight();
            }
            placeLogoWithActivity(CameraAppState.lastBitmap.getWidth(), CameraAppState.lastBitmap.getHeight(), true, true);
        }
    }

    private ImageView firstLogoView;

    /**
     * The width and height are the source image size. editScroll must already be laid out, since
     * its height is subtracted from the screen height.
     */
    public void placeLogo(int width, int height, Context context, boolean isOutSide, boolean isCameraView) {
        int targetWidth = width;
        if (isCameraView) {
            // For the camera view the width is widened by the size of that ratio. Example: width
            // 1000 with ratio -0.14 gives targetWidth 1140. The unwidened size, defaultP, is still
            // what drives the offset and the scale.
            targetWidth = (int) ((float) width * (Math.abs(logoOffsetRatio) + 1));
        }

        if (context != null) {
            logoManager = LogoDateStamp.getInstance(context);
        }

        if (logoOffset == null) {
            logoOffset = new PointF();
        }

        Point changed = AppUtil.adjustImageScaling(CameraAppState.screenSize.x, CameraAppState.screenSize.y - editScroll.getHeight(), targetWidth, height);

        Point defaultP = AppUtil.adjustImageScaling(CameraAppState.screenSize.x, CameraAppState.screenSize.y - editScroll.getHeight(), width, height);

        if (changed != null && defaultP != null) {
            if (logoOffset != null) {
                // Holds the empty space left around the fitted image inside the screen area above
                // editScroll. Half of each side's gap gives the translation below.
                logoOffset.set((float) (CameraAppState.screenSize.x - defaultP.x), (float) (CameraAppState.screenSize.y - editScroll.getHeight() - defaultP.y));
            }

            // The scale is always divided by the screen width, whichever side of the fitted image
            // is taken. A landscape image therefore scales by its fitted height over the screen
            // width.
            if (defaultP.x < defaultP.y) {
                logoScale = (float) defaultP.x / (float) CameraAppState.screenSize.x;
            } else {
                logoScale = (float) defaultP.y / (float) CameraAppState.screenSize.x;
            }
        }

        float dx = 0f;
        float dy = 0f;

        if (logoOffset != null) {
            dx = logoOffset.x / 2.0f;
            dy = logoOffset.y / 2.0f;
        }

        if (isOutSide) {
            logoIndex = CameraAppState.lastResultCode;
        }

        if (logoManager != null) {
            logoManager.checkUserComment(new LogoDateStamp.LogoCallback() {
                @Override
                public void onFinished() {
                    refreshLogoVisibility();
                }
            });

            if (context != null) {
                logoSize = DisplayHelper.getInstance(context).getPixel(10) * logoScale;
            }

            if (logoView != null) {
                // logoIndex may come from CameraAppState.lastResultCode. The size check keeps
                // get() inside the list. A value of -1 leaves the current drawable in place.
                if (logoIndex > -1 && logoManager.getStampItems().size() > logoIndex) {
                    StampItem item = (StampItem) logoManager.getStampItems().get(logoIndex);
                    if (item != null) {
                        item.clearColorFilter();
                        item.prepare();
                        item.setBounds(new Rect(0, 0, (int) item.getStampWidth(), (int) item.getStampHeight()));
                        DisplayHelper.setViewSize((int) item.getStampWidth(), (int) item.getStampHeight(), logoView);
                        logoView.setImageDrawable(item);
                        // The pivot sits at the bottom-left of the stamp, so scaling keeps the
                        // logo anchored to the bottom-left corner.
                        logoView.setPivotX(0f);
                        logoView.setPivotY(item.getStampHeight());
                        logoView.setScaleX(logoScale);
                        logoView.setScaleY(logoScale);
                    }
                }
                logoView.setTranslationX(dx);
                // Moves the logo up by half the vertical gap, while the horizontal move goes
                // right.
                logoView.setTranslationY(-dy);
                DisplayHelper.setMargins((int) logoSize, 0, 0, (int) (logoSize * 2), logoView);
            }
            // Set only when logoManager exists. Once it is set, applyLogoState returns early, so
            // the logo is placed once until something clears this flag.
            logoPlaced = true;
        }
    }

    public void placeLogoWithActivity(int width, int height, boolean isOutside, boolean isCameraView) {
        if (getActivity() != null) {
            placeLogo(width, height, getContext(), isOutside, isCameraView);
        }
    }

    private boolean logoPlaced = false;

    public void setScale(float scale) {
        lastProgress = scale;
    }

    private void resetThumbs() {
        try {
            // Each thumb reset has its own try, so a failure on one seek bar does not skip the
            // other, or the crop check below.
            if (intensitySeekBar != null) {
                intensitySeekBar.setThumb(ContextCompat.getDrawable(getContext(), R.drawable.thumb_zoom));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (bottomSeekBar != null) {
                bottomSeekBar.setThumb(ContextCompat.getDrawable(getContext(), R.drawable.thumb_zoom));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (bodyItemWaist != null) {
            bodyItemWaist.setVisibility(View.VISIBLE);
        }

        if (cropButton != null && CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
            // Crop is hidden for bitmaps under 50 px on either side. Once hidden it is not made
            // visible again here.
            if (CameraAppState.lastBitmap.getWidth() < 50 || CameraAppState.lastBitmap.getHeight() < 50) {
                cropButton.setVisibility(View.GONE);
            }
        }
    }

}
