package com.cysavan.android.gpulumera.edit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.DisplayHelper;
import com.cysavan.android.gpulumera.imaging.ImageSaver;
import com.cysavan.android.gpulumera.ui.CustomHorizontalScrollView;
import com.elvaren.android.ad.AdManager;
import com.elvaren.android.engine.filter.FilterAdjuster;
import com.elvaren.base.ui2.AnalyticsTracker;
import com.elvaren.base.ui.ScaleConstraintLayout;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.Log2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FragmentEditImage extends EditFragment implements ImageSaver.SaveCallback, StartPointSeekBar.OnSeekListener {

    private DisplayHelper layoutHelper;
    private boolean editable = true;
    private String lastPath;
    private boolean animating = false;
    private boolean finishFlag = false;
    private Animation slideUpAnimation, slideDownAnimation;

    public static class IntPair {
        private int first, second;

        public IntPair(int f, int s) {
            first = f;
            second = s;
        }

        public int getSecond() {
            return second;
        }

        public int getFirst() {
            return first;
        }
    }

    public static class EffectItem {
        private String label;
        private int index, count;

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

    public enum SaveState {
        SAVED, EDIT, NEED_SAVE
    }

    private Uri imageUri;

    private com.elvaren.android.engine.view.GLImageView glView;

    private ScaleTextView bodyButton2;
    private ScaleTextView editButton;
    private ScaleTextView beautyButton;
    private ScaleTextView bodyButton;
    private ScaleTextView adjustButton;
    private ScaleImageView femaleAbsButton;
    private ScaleImageView deleteButton;
    private ScaleConstraintLayout adBoxMain;

    private ConstraintLayout bottomLayout3;
    private ConstraintLayout bottomLayout2;
    private ConstraintLayout adjustLayout;
    private ConstraintLayout bottomPanel2;
    private ConstraintLayout beautyLayout;
    private ConstraintLayout whitenLayout;
    private ConstraintLayout outFocusLayout;
    private ConstraintLayout bottomLayout;
    private ConstraintLayout containerLayout;

    private CustomHorizontalScrollView editScroll;
    private CustomHorizontalScrollView beautyScroll;
    private CustomHorizontalScrollView bodyScroll;

    private int thumbResId;

    /**
     * Hides the layout, sets the thumb and starting value of its seek bar, and on small screens
     * drops vertical padding and applies the given side margins and padding.
     */
    private StartPointSeekBar setupSeekBar(ViewGroup layout, @IdRes int id, int rightMargin, int padding, int defaultValue) {
        layout.setVisibility(View.INVISIBLE);
        StartPointSeekBar spsb = (StartPointSeekBar) layout.findViewById(id);
        spsb.setThumb(ResourcesCompat.getDrawable(getResources(), thumbResId, null));
        spsb.setValue(defaultValue);
        if (layoutHelper.isSmallScreen()) {
            layout.setPadding(layout.getPaddingLeft(), 0, layout.getPaddingRight(), 0);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) spsb.getLayoutParams();
            // Both margins take the rightMargin value, so the bar stays centred.
            params.leftMargin = rightMargin;
            params.rightMargin = rightMargin;
            spsb.setLayoutParams(params);
            spsb.setPadding(padding, 0, padding, 0);
        }
        return spsb;
    }

    /**
     * Sizes the panels from the heights of the top and bottom areas; every view is null checked so
     * this can run before all of them exist.
     */
    private void resizeLayouts() {
        if (bottomLayout3 != null) {
            bottomLayout3.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams param = bottomLayout3.getLayoutParams();
            // Half the sum of the two areas, e.g. top 300 and bottom 500 give a height of 400.
            param.height = (com.cysavan.android.gpulumera.common.CameraAppState.topAreaHeight + com.cysavan.android.gpulumera.common.CameraAppState.bottomAreaHeight) / 2;
            bottomLayout3.setLayoutParams(param);

            whitenLayout.setMinimumHeight(com.cysavan.android.gpulumera.common.CameraAppState.topAreaHeight);
            outFocusLayout.setMinimumHeight(com.cysavan.android.gpulumera.common.CameraAppState.topAreaHeight);
            bottomLayout.setMinimumHeight(com.cysavan.android.gpulumera.common.CameraAppState.topAreaHeight);
        }

        if (dimView != null) {
            ViewGroup.LayoutParams param = dimView.getLayoutParams();
            // The dim view covers the top and bottom areas together.
            param.height = com.cysavan.android.gpulumera.common.CameraAppState.topAreaHeight + com.cysavan.android.gpulumera.common.CameraAppState.bottomAreaHeight;
        }

        if (adjustView != null) {
            adjustView.setVisibility(View.INVISIBLE);
        }

        if (bottomLayout2 != null) {
            bottomLayout2.getLayoutParams().height = com.cysavan.android.gpulumera.common.CameraAppState.bottomAreaHeight;
            // Moved down by its own height so it starts fully below its resting place.
            bottomLayout2.setTranslationY(com.cysavan.android.gpulumera.common.CameraAppState.bottomAreaHeight);
        }

        if (adjustLayout != null) {
            adjustLayout.getLayoutParams().height = (com.cysavan.android.gpulumera.common.CameraAppState.topAreaHeight + com.cysavan.android.gpulumera.common.CameraAppState.bottomAreaHeight) / 2;
        }

        if (bottomPanel2 != null) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)bottomPanel2.getLayoutParams();
            params.height = (com.cysavan.android.gpulumera.common.CameraAppState.topAreaHeight + com.cysavan.android.gpulumera.common.CameraAppState.bottomAreaHeight);
            bottomPanel2.setLayoutParams(params);
        }

        if (beautyLayout != null) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) beautyLayout.getLayoutParams();
            params.height = (com.cysavan.android.gpulumera.common.CameraAppState.topAreaHeight + com.cysavan.android.gpulumera.common.CameraAppState.bottomAreaHeight);
            beautyLayout.setLayoutParams(params);
        }

        if (femaleAbsButton != null) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)femaleAbsButton.getLayoutParams();
            params.height = (com.cysavan.android.gpulumera.common.CameraAppState.topAreaHeight + com.cysavan.android.gpulumera.common.CameraAppState.bottomAreaHeight)/2;;
            femaleAbsButton.setLayoutParams(params);
        }

        if (deleteButton != null) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)deleteButton.getLayoutParams();
            params.height = (com.cysavan.android.gpulumera.common.CameraAppState.topAreaHeight + com.cysavan.android.gpulumera.common.CameraAppState.bottomAreaHeight)/2;;
            deleteButton.setLayoutParams(params);
        }

        if (adBoxMain != null) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)adBoxMain.getLayoutParams();
            params.height = (com.cysavan.android.gpulumera.common.CameraAppState.topAreaHeight + com.cysavan.android.gpulumera.common.CameraAppState.bottomAreaHeight)/2;;
            adBoxMain.setLayoutParams(params);
        }
    }

    private ObjectAnimator greetingAnimator, messageAnimator;
    private ConstraintLayout beautyLayout2;
    private ConstraintLayout editToolLayout;
    private TextView titleText2, filterLabelSubText;
    private TextView filterFavorText;

    private void showMessage(String sub, String title) {
        titleText2.setText(sub);
        if (title != null && title.isEmpty() == false) {
            title = "(" + title + ")";
            filterLabelSubText.setText(title);
            filterLabelSubText.setVisibility(View.VISIBLE);
        } else {
            filterLabelSubText.setVisibility(View.GONE);
        }

        if (messageAnimator == null) {
            // The keyframes 1, 1, 1 hold the view opaque for the middle of the one second run
            // before it fades to 0, so the message stays readable about three quarters of the
            // time.
            messageAnimator = ObjectAnimator.ofFloat(beautyLayout2, View.ALPHA, beautyLayout2.getAlpha(), 1f, 1f, 1f, 0f);
            messageAnimator.setDuration(1000);
            messageAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    super.onAnimationEnd(animator);
                    if (beautyLayout2 != null) {
                        beautyLayout2.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            // The animator is reused; a running one is cancelled so the fade restarts from the
            // current alpha for the new text.
            if (messageAnimator.isRunning()) {
                messageAnimator.cancel();
            }
        }
        beautyLayout2.setVisibility(View.VISIBLE);
        messageAnimator.start();
    }

    private void showGreeting(boolean isIn) {
        if (editToolLayout == null) return;
        if (isIn) {
            if (filterFavorText != null) {
                filterFavorText.setText("Hello, ");
            }
        } else {
            if (filterFavorText != null) {
                filterFavorText.setText("Bye, ");
            }
        }

        if (beautyLayout2 != null) {
            // A view animation left on beautyLayout2 is cleared so it does not run at the same
            // time as this fade.
            if (beautyLayout2.getAnimation() != null) {
                beautyLayout2.clearAnimation();
            }
        }

        if (greetingAnimator == null) {
            editToolLayout.setVisibility(View.VISIBLE);
            // Same timing as the message fade: up to opaque, held, then faded out over one second
            // in all.
            greetingAnimator = ObjectAnimator.ofFloat(editToolLayout, View.ALPHA, editToolLayout.getAlpha(), 1f, 1f, 1f, 0f);
            greetingAnimator.setDuration(1000);
            greetingAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    super.onAnimationEnd(animator);
                    if (editToolLayout != null) {
                        editToolLayout.setVisibility(View.GONE);
                    }
                }
            });
            greetingAnimator.start();
        } else {
            editToolLayout.setVisibility(View.VISIBLE);
            greetingAnimator.start();
        }
    }

    private void animateEditPanel(boolean isShow) {
        // The edit panel stays put while the beauty panel is showing, so both panels never slide
        // at once.
        if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) return;
        if (isShow) { //show: панель появляется снизу
            // animating is set in onAnimationStart and cleared in onAnimationEnd, so a show or
            // hide asked for during a slide is dropped rather than queued.
            if (!animating) {
                bottomPanel2.setVisibility(View.VISIBLE);
                if (slideUpAnimation == null) {
                    if (getActivity() != null) {
                        slideUpAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
                    }
                }
                // The listener is set on each call because slideUpAnimation is shared with the
                // beauty panel, whose listener points at another view.
                slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        animating = true;
                        bottomPanel2.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bottomPanel2.setVisibility(View.VISIBLE);
                        Log2.Logger2.e("SHOW EDIT ANI SHOE END");
                        animating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                bottomPanel2.clearAnimation();
                bottomPanel2.startAnimation(slideUpAnimation);
                if (editScroll != null) {
                    editScroll.setScrollX(0);
                }
            }
        } else { //hide
            // Without an activity the animation cannot be loaded, so the panel is hidden at once
            // and the busy flag is reset.
            if (getActivity() != null) {
                if (!animating) {
                    if (slideDownAnimation == null) {
                        slideDownAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
                    }
                    slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            animating = true;
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            animating = false;
                            bottomPanel2.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    bottomPanel2.clearAnimation();
                    bottomPanel2.startAnimation(slideDownAnimation);
                }

            } else {
                animating = false;
                if (bottomPanel2 != null) {
                    bottomPanel2.clearAnimation();
                    bottomPanel2.setVisibility(View.GONE);
                }
            }
        }
    }

    private void animateBeautyPanel(boolean isShow, boolean isBeauty) {
        if (isShow) { //show: панель появляется снизу
            // Both scroll views start at the left; isBeauty picks which of the two is shown, and
            // the other is set GONE.
            if (beautyScroll != null) {
                beautyScroll.setScrollX(0);
                beautyScroll.setVisibility(isBeauty ? View.VISIBLE : View.GONE);
            }
            if (bodyScroll != null) {
                bodyScroll.setScrollX(0);
                bodyScroll.setVisibility(isBeauty ? View.GONE : View.VISIBLE);
            }
            if (!animating) {
                beautyLayout.setVisibility(View.VISIBLE);
                if (slideUpAnimation == null) {
                    if (getActivity() != null) {
                        slideUpAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
                    }
                }
                slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        animating = true;
                        beautyLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        beautyLayout.setVisibility(View.VISIBLE);
                        animating = false;
                        Log2.Logger2.e("SHOW BEAUTY ANI SHOW END");

                        // The analytics event is sent only after the panel has finished sliding
                        // in; failures are logged and do not affect the panel.
                        try {
                            AnalyticsTracker.getInstance(getActivity()).logEvent("AdBox_Imp", "AdBox", "Imp", "Gallery_Beauty", "Value1", AdManager.getInstance().getCurrentAdName().isEmpty() ? "Unknown" : AdManager.getInstance().getCurrentAdName());
                        } catch (Exception e) {
                            Log2.Logger2.e("sendFirebaseAnalytics error");
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                beautyLayout.clearAnimation();
                beautyLayout.startAnimation(slideUpAnimation);
            }
        } else { //hide

            if (!animating) {

                // If no activity is available and the animation was never loaded,
                // slideDownAnimation stays null here.
                if (slideDownAnimation == null && getActivity() != null) {
                    slideDownAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
                }
                slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        animating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        beautyLayout.setVisibility(View.GONE);

                        animating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                beautyLayout.clearAnimation();
                beautyLayout.startAnimation(slideDownAnimation);

            }

        }
    }

    private FilterAdjuster brightnessFilter, contrastFilter, saturationFilter, noiseFilter, vignetteFilter, vibranceFilter, whiteBalanceFilter;
    private View dimView;
    private View adjustView;

    @Override
    public void onSeekChanged(StartPointSeekBar seekBar, double progress) {
        // The seek value is cut to an int, and most filters get it shifted by 50, e.g. a bar value
        // of -20 gives adjust(30) and +20 gives adjust(70).
        int pro = (int) progress;
        switch (seekBar.getId()) {
            case R.id.sb_white_balance:
                if (whiteBalanceFilter != null) {
                    whiteBalanceFilter.adjust(50 + pro);
                }
                break;
            case R.id.sb_brightness:
                if (brightnessFilter != null) {
                    brightnessFilter.adjust(50 + pro);
                }
                break;

            case R.id.sb_contrast:
                if (contrastFilter != null) {
                    contrastFilter.adjust(50 + pro);
                }
                break;
            case R.id.sb_saturation:
                if (saturationFilter != null) {
                    saturationFilter.adjust(50 + pro);
                }
                break;
            case R.id.sb_noise:
                if (noiseFilter != null) {
                    noiseFilter.adjust(50 + pro);
                }
                break;
            case R.id.sb_vinet:
                if (vignetteFilter != null) {
                    // Vignette takes the raw value with no shift of 50, unlike the other sliders.
                    vignetteFilter.adjust(pro);
                }
                break;
            case R.id.sb_vibrance:
                if (vibranceFilter != null) {
                    vibranceFilter.adjust(50 + pro);
                }
                break;
            default:
                break;
        }
        // The GL view only redraws on request, so a new render is asked for after any filter
        // change.
        if (glView != null) {
            glView.requestRender();
        }
    }

    private void shareImage() {
        if (getActivity() == null) return;

        if (lastPath == null) return;
        if (imageUri != null) {
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            // The value "..." marks a share with no chosen target package, so the system chooser
            // can list every app that accepts images.
            if (!lastPath.equals("...")) {
                intent.setPackage(lastPath);
            }
            intent.putExtra(Intent.EXTRA_STREAM, imageUri.toString().contains("content://") ? imageUri : getShareableUri(imageUri));
            try {
                startActivityForResult(intent, 1001);
                // When the screen is not editable, finishFlag records that the share was started
                // and the screen may close afterwards.
                finishFlag = !editable;
            } catch (Exception e) {
                // target app missing: open its store page instead
                final Intent intent1 = new Intent(Intent.ACTION_VIEW);
                // lastPath is used as a package name here, so the store page opens for the app
                // that could not be started.
                intent1.setData(Uri.parse("market://details?id=" + lastPath));
                startActivityForResult(intent1, 1001);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Starting from the activity delivers the result with request code 1001 to the activity
        // and not to this fragment.
        if (getActivity() != null) {
            getActivity().startActivityForResult(intent, requestCode);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private boolean copyToCache(Context context, @NonNull Uri uri, @NonNull String extension) {
        String fromPath = uri.getPath();
        // Built from the same cache directory and name as cacheFile, so each share overwrites a
        // single file per extension, e.g. ".jpg" gives "sharedPicture.jpg" in the cache directory.
        String toPath = context.getCacheDir() + "/sharedPicture" + extension;
        File cacheFile = new File(context.getCacheDir(), "sharedPicture" + extension);
        // The old copy is removed first so that a shorter new image cannot leave trailing bytes;
        // the stream below also opens with append set to false.
        if (cacheFile.exists()) {
            Log2.Logger2.e("robin delete old shared file");
            cacheFile.delete();
        }

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(fromPath));
            bos = new BufferedOutputStream(new FileOutputStream(toPath, false));
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 only at end of stream, and len may be less than 1024 on any pass, so
            // only the first len bytes of buf are written.
            while ((len = bis.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bis != null) bis.close();
                if (bos != null) bos.close();
                // Returning from finally means the IOException caught above does not reach the
                // caller; the result depends only on whether both streams close without throwing.
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
    }
}
