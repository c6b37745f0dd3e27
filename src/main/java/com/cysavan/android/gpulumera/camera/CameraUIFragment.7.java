package com.cysavan.android.gpulumera.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.base.CandyFragment;
import com.cysavan.android.gpulumera.e.DetectResult;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.common.DisplayHelper;
import com.cysavan.android.gpulumera.filter.FilterItem;
import com.cysavan.android.gpulumera.media.MediaCounter;
import com.cysavan.android.gpulumera.ui.CollageView;
import com.cysavan.android.gpulumera.ui.CollagueIconView;
import com.cysavan.android.gpulumera.ui.RotateTextView;
import com.elvaren.base.util.log.Log2;
import com.elvaren.base.ui.NumberSeekbar;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.TouchableViewPager;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class CameraUIFragment extends CandyFragment implements View.OnLongClickListener {
    public static String TAG = "CameraUIFragment";

    private NumberSeekbar seekbar;
    private ScaleTextView flashLabel;
    private ScaleTextView gridLabel;
    private TouchableViewPager pager;
    private boolean collageComplete;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    private ValueAnimator valueAnimator;
    private AnimatorSet showAnimatorSet;
    private AnimatorSet delayedAnimSet;
    private ObjectAnimator alphaAnimator;
    private ObjectAnimator scaleAnimator;
    private ObjectAnimator rotateAnimator;
    private ObjectAnimator fadeInAnimator;
    private ObjectAnimator alphaAnimator2;
    private ObjectAnimator fadeOutAnimator;
    private CameraRatio cameraListener = null;
    private boolean beautyGuideVisible = false;
    private boolean bottomLabelShown = false;

    private enum RecordState {
        RECORDING,
        PAUSED,
        IDLE
    }

    private void updateTimerView(int seconds) {
        if (getContext() == null) return;
        // Only 0, 3, 5, 10 and 15 seconds are handled. Any other value leaves the view unchanged.
        // 0 shows the plain icon at 0.4 alpha to mark the timer as off.
        switch (seconds) {
            case 0:
                timerText.setVisibility(View.INVISIBLE);
                if (timerButton != null) {
                    timerButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.camera_btn_timer), null, null);
                    timerButton.setAlpha(0.4f);
                }
                break;
            case 3:
                timerText.setVisibility(View.VISIBLE);
                timerText.setText(String.format("%d", 3));
                if (timerButton != null) {
                    timerButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.camera_btn_timer_3s), null, null);
                    timerButton.setAlpha(1.0f);
                }
                break;
            case 5:
                timerText.setVisibility(View.VISIBLE);
                timerText.setText(String.format("%d", 5));
                if (timerButton != null) {
                    timerButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.camera_btn_timer_5s), null, null);
                    timerButton.setAlpha(1.0f);
                }
                break;
            case 10:
                timerText.setVisibility(View.VISIBLE);
                timerText.setText(String.format("%d", 10));
                if (timerButton != null) {
                    timerButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.camera_btn_timer_10s), null, null);
                    timerButton.setAlpha(1.0f);
                }
                break;
            case 15:
                timerText.setVisibility(View.VISIBLE);
                timerText.setText(String.format("%d", 15));
                if (timerButton != null) {
                    timerButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.camera_btn_timer_15s), null, null);
                    timerButton.setAlpha(1.0f);
                }
                break;
        }
    }

    private void showCountdown(int sec) {
        // Zero or a negative value hides the countdown and sets alpha to 0. The text is still set
        // to that value.
        if (sec > 0) {
            timerText.setVisibility(View.VISIBLE);
            timerText.setText(String.valueOf(sec));
            timerText.setAlpha(1f);
        } else {
            timerText.setVisibility(View.INVISIBLE);
            timerText.setText(String.valueOf(sec));
            timerText.setAlpha(0f);
        }
    }

    private void setSoundButtonAlpha(boolean enabled) {
        if (gridLabel != null) {
            if (enabled) {
                gridLabel.setAlpha(1f);
            } else {
                gridLabel.setAlpha(0.4f);
            }
        }
    }

    private void updateGridIcon(int sel) {
        if (getContext() == null) return;
        Context context = getContext();

        // -1 shows the plain grid icon dimmed, 0 shows the plain icon at full alpha, and 1 shows
        // the circle grid. Other values are ignored.
        switch (sel) {
            case -1:
                if (gridButton != null) {
                    gridButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(context, R.drawable.camera_btn_grid), null, null);
                    gridButton.setAlpha(0.4f);
                }
                break;
            case 0:
                if (gridButton != null) {
                    gridButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(context, R.drawable.camera_btn_grid), null, null);
                    gridButton.setAlpha(1.0f);
                }
                break;
            case 1:
                if (gridButton != null) {
                    gridButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(context, R.drawable.camera_btn_grid_circle), null, null);
                    gridButton.setAlpha(1.0f);
                }
                break;
        }
    }


    private void updateFlashIcon(FlashMode mode, boolean reverse) {
        if (getContext() == null) return;
        Context context = getContext();
        if (flashButton2 != null) {
            switch (mode) {
                case OFF:
                    flashButton2.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(context, R.drawable.camera_btn_flash), null, null);
                    flashButton2.setAlpha(0.4f);
                    break;
                case AUTO:
                    flashButton2.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(context, R.drawable.camera_btn_flash_auto), null, null);
                    flashButton2.setAlpha(1.0f);
                    break;
                case TORCH:
                    // reverse together with TORCH shows the front-flash notice.
                    if (reverse) showFrontFlashNoti();
                    flashButton2.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(context, R.drawable.camera_btn_flash_torch), null, null);
                    flashButton2.setAlpha(1.0f);
                    break;
            }
        }
    }

    private void showFrontFlashNoti() {
        // The notice appears only on API 26 and above, until the "front_flash_noti" preference
        // (default true) turns it off. commitAllowingStateLoss lets this run even after the state
        // has been saved.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getPref().getBoolean("front_flash_noti", true)) {
            final FrontFlashNotiFragment fragment = FrontFlashNotiFragment.newInstance();
            fragment.setOkListener(view -> dismissFrontFlashNoti(fragment, view));
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.frame_noti, fragment, FrontFlashNotiFragment.class.getSimpleName())
                    .commitAllowingStateLoss();
        }
    }

    private static void dismissFrontFlashNoti(FrontFlashNotiFragment fragment, View view) {
        fragment.remove();
    }

    private FrontFlashNotiFragment findFrontFlashNoti() {
        return (FrontFlashNotiFragment) getChildFragmentManager().findFragmentByTag(FrontFlashNotiFragment.class.getSimpleName());
    }

    /**
     * Two-stage countdown pulse. The first set fades in and bounces the scale 0.8 to 1.1 to 1.0
     * over 350 ms. Its end starts a second set that fades out while growing to 1.1, after a 300 ms
     * delay and also over 350 ms. The whole pulse spans about 1 s.
     */
    private void startTimerAnimation() {
        showAnimatorSet = new AnimatorSet();
        // Animators are created once and bound to timerText. If timerText is replaced they keep
        // animating the old view.
        if (alphaAnimator2 == null)
            alphaAnimator2 = ObjectAnimator.ofFloat(timerText, "alpha", 0f, 1f);
        if (fadeOutAnimator == null)
            fadeOutAnimator = ObjectAnimator.ofFloat(timerText, "alpha", 1f, 0f);
        if (alphaAnimator == null)
            alphaAnimator = ObjectAnimator.ofFloat(timerText, "scaleX", 0.8f, 1.1f, 1.0f);
        if (scaleAnimator == null)
            scaleAnimator = ObjectAnimator.ofFloat(timerText, "scaleY", 0.8f, 1.1f, 1.0f);
        if (rotateAnimator == null)
            rotateAnimator = ObjectAnimator.ofFloat(timerText, "scaleX", 1.0f, 1.1f);
        if (fadeInAnimator == null)
            fadeInAnimator = ObjectAnimator.ofFloat(timerText, "scaleY", 1.0f, 1.1f);

        showAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The second stage runs only while animateEnabled is set at the moment the first
                // stage ends.
                if (animateEnabled) {
                    delayedAnimSet = new AnimatorSet();
                    delayedAnimSet.setDuration(350).playTogether(fadeOutAnimator, rotateAnimator, fadeInAnimator);
                    delayedAnimSet.setStartDelay(300);
                    delayedAnimSet.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        showAnimatorSet.setDuration(350).playTogether(alphaAnimator2, alphaAnimator, scaleAnimator);
        showAnimatorSet.start();
    }

    private void updateConshotButton(boolean first, boolean enabled) {
        if (enabled) {
            captureButtonText.setAlpha(1f);
        } else {
            captureButtonText.setAlpha(0.4f);
        }

        // The first call only sets the alpha, with no toast. This fits applying a restored state
        // without announcing it.
        if (!first) {
            showToast(getString(enabled ? R.string.camera_conshot_off : R.string.camera_conshot));
        }
    }

    /**
     * A non-null tag on flashButton2 marks the saved flash mode, and a null tag marks the
     * temporary mode. The tag is cleared only while attached to an activity.
     */
    private void updateFlashState(FlashMode mode, boolean saveMode, boolean reverse) {
        if (saveMode) {
            if (flashButton2 != null) {
                flashButton2.setTag(new Object());
            }
        } else {
            if (flashButton2 != null && getActivity() != null) {
                flashButton2.setTag(null);
            }
        }
        updateFlashIcon(mode, reverse);
    }

    private boolean beautyOpen = false;
    private boolean bottomVisible = false;
    private boolean exposurePanelShown = false;

    private ConstraintLayout bottomLayout;
    private ConstraintLayout filterFavorLayout;
    private RotateTextView timerText;
    private ScaleTextView captureButtonText;
    private ScaleTextView gridButton;
    private ScaleTextView flashButton2;
    private ScaleTextView timerButton;
    private TextView filterLabelText;
    private TextView filterLabelSubText;
    private TextView filterFavorText;

    /**
     * Closes any open panels and labels before showing the new filter's strength and title, so
     * they don't overlap.
     */
    public void applyFilter(FilterItem filter) {
        if (bottomVisible) showBottomPanel(false);
        if (beautyOpen) showTopPanel(false);
        if (exposurePanelShown) showGuideText(false);
        if (bottomLabelShown) animateBottomLabel(false);
        if (beautyGuideVisible) animateTopLabel(false);
        if (seekbar != null) seekbar.setValue(filter.getStrength());
        showModeTitle(filter.getAssetName(), filter.getFullName());


    }

    private void setLensButtonAlpha(boolean enabled) {
        if (flashLabel != null) {
            if (enabled) {
                flashLabel.setAlpha(1f);
            } else {
                flashLabel.setAlpha(0.4f);
            }
        }
    }

    private RatioAdapter collageListener;
    private DetectResult collageHandler;
    private int collagueCount = 0;

    private CollagueIconView collageIcon;
    private CollageView collageView;
    private int frontZoomIndex;
    private int backZoomIndex;

    private void applyCollage(@Nullable DetectResult handler) {
        if (handler != null) {
            int dp = (int) DisplayHelper.getInstance(getActivity()).dpToPx(52);
            collageIcon.setCollague(handler, dp, 0, 0);
        } else {
            collageIcon.setCollague(null, 0, 0, 0);
            // With no collage the icon falls back to the ratio. The selected ratio index is 0 for
            // full, 1 for 4:3 and 2 for 1:1. Any other ratio leaves the icon and selection
            // untouched.
            if (cameraListener == CameraRatio.PIC_1X1) {
                collageIcon.setImageResource(R.drawable.camera_btn_ratio_1x1);
                if (collageListener != null) collageListener.select(2);
            } else if (cameraListener == CameraRatio.PIC_4X3) {
                collageIcon.setImageResource(R.drawable.camera_btn_ratio_3x4);
                if (collageListener != null) collageListener.select(1);
            } else if (cameraListener == CameraRatio.PIC_FULL) {
                collageIcon.setImageResource(R.drawable.camera_btn_ratio_full);
                if (collageListener != null) collageListener.select(0);
            }
        }

        // Compared before collageHandler is overwritten. This tells whether the collage actually
        // changed, and only then is the pager visibility re-evaluated.
        boolean visible = collageHandler != handler;
        collageHandler = handler;
        if (this.collageHandler != null) {
            // One collage cell per rect. This count bounds the positions accepted in
            // onCollageShot.
            collagueCount = collageHandler.rects.size();
        } else {
            collagueCount = 0;
        }
        if (visible) {
            if (pager != null) pager.setVisibility(!hiddenByRecording && !guidePending && this.collageHandler == null ? View.VISIBLE : View.GONE);
        }

        DisplayHelper h = DisplayHelper.getInstance(getActivity());
        // The pager and the collage view are never shown together. The pager is touched only when
        // nothing else (recording or a pending guide) is hiding it.
        if (handler == null) {
            collageView.setVisibility(View.GONE);
            if (!hiddenByRecording && !guidePending)  if (pager != null) pager.setVisibility(View.VISIBLE);
        } else {
            collageView.setCollague(handler, (int) h.dpToPx(54));
            collageView.setVisible(true);
            collageView.setVisibility(View.VISIBLE);
            if (!hiddenByRecording && !guidePending)  if (pager != null) pager.setVisibility(View.GONE);
        }
    }

    private void onCollageShot(CameraEvent.CollageShot shot) {
        // Positions at or beyond the number of collage cells are ignored, so the selection never
        // points past the last rect.
        if (shot.getPosition() < collagueCount) {
            if (collageView != null) {
                collageView.setSelPosition(shot.getPosition());
                collageView.invalidate();
            }
        }
        // RESET clears completion and re-applies the same handler, which redraws the collage from
        // its first cell.
        if (shot.getStep() == CollageStep.RESET) {
            collageComplete = false;
            updateCollageShotState(true);
            applyCollage(collageHandler);
        } else {
            // With doubleSave each shot adds two items to the album count, one for each saved
            // file. Otherwise it adds one.
            if (CameraAppState.doubleSave) {
                frontZoomIndex++;
            }
            frontZoomIndex++;
            updateAlbumButton(true);
            // Only FIRST and LAST change the shot state. Middle steps only bump the count and the
            // album badge.
            if (shot.getStep() == CollageStep.LAST) {
                collageComplete = true;
                updateCollageShotState(true);
            } else if (shot.getStep() == CollageStep.FIRST) {
                updateCollageShotState(false);
            }
        }
    }

    private void checkNewAlbumItems() {
        // Skipped while recording, while a guide is pending, or without both storage permissions.
        // The MediaStore query needs read access, and the badge must not change over those
        // screens.
        if (!hiddenByRecording && !guidePending && checkPermissionOnly(new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"})) {
            Completable.create(emitter -> loadNewAlbumCounts(emitter))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new CompletableObserver() {
                        @Override
                        public void onComplete() {
                            Log2.e("get album new data update ui newPhoto : " + frontZoomIndex
                                    + " newVideo : " + backZoomIndex);
                            // Only the count for the current mode lights the badge. New videos do
                            // not mark the album as new in photo mode, and new photos do not mark
                            // it in video mode.
                            if (frontZoomIndex > 0 && !videoMode) {
                                updateAlbumButton(true);
                            } else if (backZoomIndex > 0 && videoMode) {
                                updateAlbumButton(true);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onSubscribe(Disposable d) {

                        }
                    });
        }
    }

    // Counts photos and videos added since the last stored dates (seconds since epoch).
    private void loadNewAlbumCounts(CompletableEmitter emitter) throws Exception {
        // Runs on the io scheduler. It writes frontZoomIndex and backZoomIndex here, and
        // onComplete reads them on the main thread. It always completes, even when there are no
        // preferences, so the observer's onComplete still runs with the previous counts.
        if (getPref() != null) {
            Log2.e("get album new data start " + (Thread.currentThread() == Looper.getMainLooper().getThread()));
            long lastImageDate = getPref().getLong("lastImageDate2", -1L);
            long lastVideoDate = getPref().getLong("lastVideoDate2", -1L);
            // -1 means no stored date. Fall back to the shared "defDate2" baseline, or create it
            // from the current time in seconds (for example 1700000000123 ms / 1000 = 1700000000).
            // MediaStore date columns use seconds, not milliseconds.
            if (lastImageDate == -1L) {
                lastImageDate = getPref().getLong("defDate2", -1L);
                if (lastImageDate == -1L) {
                    lastImageDate = System.currentTimeMillis() / 1000L;
                    getPref().edit().putLong("defDate2", lastImageDate).apply();
                }
            }
            // If the image branch has just written "defDate2", this read returns it. Photos and
            // videos then start from the same baseline instead of two slightly different clock
            // readings.
            if (lastVideoDate == -1L) {
                lastVideoDate = getPref().getLong("defDate2", -1L);
                if (lastVideoDate == -1L) {
                    lastVideoDate = System.currentTimeMillis() / 1000L;
                    getPref().edit().putLong("defDate2", lastVideoDate).apply();
                }
            }
            // These fields are reused here as the counts of new photos and new videos. The album
            // badge logic depends on them being above zero.
            frontZoomIndex = MediaCounter.countSince(getActivity(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, lastImageDate);
            backZoomIndex = MediaCounter.countSince(getActivity(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, lastVideoDate);
        }
        emitter.onComplete();
    }

    private Disposable disposable;
    private boolean albumNewIcon = false;
    private boolean videoMode = false;
    private boolean hiddenByRecording = false;
    private boolean guidePending = false;
    private boolean albumNew = false;

    private boolean animateEnabled;
    private boolean modeChanging = false;
    private Animation animation;

    private ObjectAnimator helloAnimator;
    private ObjectAnimator fadeAnimator;

    private void showHelloBye(boolean hi) {
        if (filterFavorLayout == null)
            return;

        if (hi) {
            if (filterFavorText != null) {
                filterFavorText.setText("Hello, ");
            }
        } else {
            if (filterFavorText != null) {
                filterFavorText.setText("Bye, ");
            }
        }

        // Clears any view Animation on bottomLayout before the greeting runs.
        if (bottomLayout != null && bottomLayout.getAnimation() != null) {
            bottomLayout.clearAnimation();
        }
        // Built once, with the starting alpha taken from the first call, then reused on later
        // calls. The layout becomes GONE after each run.
        if (helloAnimator == null) {
            filterFavorLayout.setVisibility(View.VISIBLE);
            helloAnimator = ObjectAnimator.ofFloat(filterFavorLayout, View.ALPHA, filterFavorLayout.getAlpha(), 1F, 1F, 1F, 0F);
            helloAnimator.setDuration(1000);
            helloAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (filterFavorLayout != null) {
                        filterFavorLayout.setVisibility(View.GONE);
                    }
                }
            });
            helloAnimator.start();
        } else {
            filterFavorLayout.setVisibility(View.VISIBLE);
            helloAnimator.start();
        }

    }

    private void showModeTitle(String modeName, String filterName) {
        filterLabelText.setText(modeName);
        // A null or empty full name hides the sub label. Otherwise the full name is shown wrapped
        // in parentheses.
        if (filterName == null || filterName.isEmpty()) {
            filterLabelSubText.setVisibility(View.GONE);
        } else {
            filterName = "(" + filterName + ")";
            filterLabelSubText.setText(filterName);
            filterLabelSubText.setVisibility(View.VISIBLE);
        }

        // Keyframes are evenly spaced over 1000 ms: the current alpha goes to 1 in 250 ms, holds
        // 500 ms, then fades to 0 in the last 250 ms. The end listener then sets the view to GONE.
        if (fadeAnimator == null) {
            fadeAnimator = ObjectAnimator.ofFloat(bottomLayout, View.ALPHA, bottomLayout.getAlpha(), 1F, 1F, 1F, 0F);
            fadeAnimator.setDuration(1000);
            fadeAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (bottomLayout != null) {
                        bottomLayout.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            // Cancel before restarting so a quick second filter change replays the label from the
            // start.
            if (fadeAnimator.isRunning()) {
                fadeAnimator.cancel();
            }
        }
        bottomLayout.setVisibility(View.VISIBLE);
        fadeAnimator.start();
    }

    private void showModeLabel() {
        if (bottomLayout != null) {
            if (filterLabelText != null) {
                filterLabelText.setText(videoMode ? R.string.camera_shot_mode_video : R.string.camera_shot_mode_photo);
            }

            if (filterLabelSubText != null) {
                filterLabelSubText.setVisibility(View.GONE);
            }

            // Alpha is reset to 1 because fadeAnimator may have left it at 0. The view Animation
            // is cancelled and cleared so it replays from its start. modeChanging marks that this
            // label animation is in progress.
            bottomLayout.setAlpha(1F);
            bottomLayout.setVisibility(View.VISIBLE);
            modeChanging = true;
            animation.cancel();
            bottomLayout.clearAnimation();
            bottomLayout.startAnimation(animation);
        }
    }

    private ScaleImageView albumButton;

    /**
     * albumNewIcon picks the "_w" or "_b" drawable set. albumNew picks the variant with or without
     * the new mark.
     */
    private void updateAlbumButton(boolean enable) {
        albumNew = enable;
        if (albumButton != null) {
            if (albumNew) {
                albumButton.setImageResource(albumNewIcon ? R.drawable.camera_btn_album_w_new : R.drawable.camera_btn_album_b_new);
            } else {
                albumButton.setImageResource(albumNewIcon ? R.drawable.camera_btn_album_w : R.drawable.camera_btn_album_b);
            }
        }
    }

}
