/*
 * Shows a guide overlay made of a hint line with coloured spans, an arrow and a looping hand
 * image, each laid out and animated for the current guideType. updateLayout sets the views'
 * constraints and builds up to three animators for that type, and moveListener and fadeListener
 * chain those animators so the hand keeps looping; onPause cancels the loop and onResume restarts
 * it. The whole overlay fades in through enterAnim and out through exitAnim. dismissGuide starts
 * the fade-out, after which finishGuide notifies the listener, rebuilds the layout as the
 * CAMERA_SHOW_FILTER guide, queues a fade-in 100 ms later and removes the fragment when
 * shouldDetach is set.
 */
package com.cysavan.android.gpulumera.common.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.StringRes;
import android.support.constraint.ConstraintLayout;
import android.text.Html;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.base.CandyFragment;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.util.BaseUtil;
import com.elvaren.base.util.FontHelper;
import com.elvaren.base.util.MessageHandler;
import com.elvaren.base.util.ViewRecycler;
import com.elvaren.base.util.Log2.Logger2;

import java.util.List;

/**
 * Implements MessageHandler.Callback so that the fade-in queued by finishGuide arrives in
 * handleMessage.
 */
public class FragmentGuide extends CandyFragment implements MessageHandler.Callback {

    public static final String TAG = "FragmentGuide";
    /**
     * Lengths in ms of the fade-in and fade-out of the whole overlay.
     */
    private final int enterDuration = 700;
    private final int exitDuration = 350;
    /**
     * The what code of the delayed fade-in message; handleMessage acts on no other code.
     */
    private final int hideMessage = 11;
    /**
     * Delay in ms between finishGuide and the fade-in it queues.
     */
    private final int showDelay = 100;
    /**
     * Starts as NONE, and an updateLayout run with NONE goes straight to dismissGuide, so the type
     * has to be set before the layout is built.
     */
    private GuideType guideType = GuideType.NONE;
    /**
     * finishGuide and detachFragment pass this to the listener unchanged.
     */
    private boolean finishAfterExit = false;
    /**
     * Set by dismissGuide; when true, finishGuide removes this fragment after the fade-out.
     */
    private boolean shouldDetach = false;
    /**
     * True from the start of the fade-in until the end of the fade-out; isShown reports it.
     */
    private boolean isVisibleNow = false;
    private boolean isExiting = false;
    /**
     * Set in onPause and cleared in onResume; both listeners check it, so a cancel made by onPause
     * chains no further leg.
     */
    private boolean isPaused = false;

    /**
     * Delivers the delayed fade-in to handleMessage; onStop nulls it, and after that finishGuide
     * queues nothing.
     */
    private MessageHandler handler = new MessageHandler(this);

    /**
     * A Handler on the creating thread's looper that holds the 300 ms replays the listeners post
     * for guide types without a second leg; onPause clears it.
     */
    private final Handler restartHandler = new Handler();

    /**
     * Runs when the first leg of the hand loop (moveAnimator) ends: for CAMERA_SHOW_FILTER it
     * starts showFilterAnimator, for the two swipe guides it starts switchFilterAnimator, and for
     * any other type it replays the finished animator 300 ms later.
     */
    private Animator.AnimatorListener moveListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // A cancel on pause also ends the animator; the loop is started again by onResume.
            if (isPaused) {
                return;
            }
            // guideType is read when the leg ends, so a type changed in mid-leg steers the next
            // leg.
            switch (guideType) {
                case ALBUM_CHOOSE_DIRECTORY:
                default:
                    // Types with no second leg, such as CAMERA_CHANGE_CAMERA, replay the same
                    // animator after a 300 ms pause.
                    restartHandler.postDelayed(() -> startAnimator(animator), 300);
                    break;
                case CAMERA_SHOW_FILTER:
                    if (showFilterAnimator != null) {
                        showFilterAnimator.start();
                    }
                    break;
                case EDIT_BACK_TO_PREVIEW:
                case CAMERA_SWITCH_FILTER:
                    if (switchFilterAnimator != null) {
                        switchFilterAnimator.start();
                    }
                    break;
            }
        }

        private void startAnimator(Animator animator) {
            animator.start();
        }

        // A cancel made while the type is CAMERA_SHOW_FILTER, as updateLayout does to the earlier
        // type's animators, strips this animator's listeners so it starts no further leg and cuts
        // its duration to 0; if it is a set, each ObjectAnimator child plays backward.
        @Override
        public void onAnimationCancel(Animator animator) {
            if (guideType == GuideType.CAMERA_SHOW_FILTER && !isPaused) {
                animator.removeAllListeners();
                animator.setDuration(0);
                if (animator instanceof AnimatorSet) {
                    final List<Animator> childAnimations = ((AnimatorSet) animator).getChildAnimations();
                    for (Animator childAnimator : childAnimations) {
                        if (childAnimator != null && childAnimator instanceof ObjectAnimator) {
                            ((ObjectAnimator) childAnimator).reverse();
                        }
                    }
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };

    /**
     * Runs when the second leg ends (the CAMERA_SHOW_FILTER fade or the swipe back) and starts
     * moveAnimator again, so the two listeners keep the loop going until a pause or a stripped
     * listener stops it.
     */
    private Animator.AnimatorListener fadeListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
            if (isPaused) {
                return;
            }

            switch (guideType) {
                case ALBUM_CHOOSE_DIRECTORY:
                default:
                    restartHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            animator.start();
                        }
                    }, 300);
                    break;
                // The fade left the hand at alpha 0, so it is made opaque again, then falls
                // through to restart moveAnimator the same way the swipe guides do.
                case CAMERA_SHOW_FILTER:
                    if (guideImage != null) {
                        guideImage.setAlpha(1f);
                    }
                case CAMERA_SWITCH_FILTER:
                case EDIT_BACK_TO_PREVIEW:
                    if (moveAnimator != null) {
                        moveAnimator.start();
                    }
                    break;
            }
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            // Handles a cancel like moveListener, but each child is cast without a check; a child
            // that is not an ObjectAnimator throws, the remaining children are skipped and the
            // stack trace is printed.
            if (guideType == GuideType.CAMERA_SHOW_FILTER && !isPaused) {
                animator.removeAllListeners();
                animator.setDuration(0);
                try {
                    if (animator instanceof AnimatorSet) {
                        final List<Animator> childAnimations = ((AnimatorSet) animator).getChildAnimations();
                        for (Animator childAnimator : childAnimations) {
                            ((ObjectAnimator) childAnimator).reverse();
                        }
                    }
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };

    /**
     * Told when the guide finishes; may be null.
     */
    private OnGuideFinishListener guideFinishListener;

    /**
     * Holds the hint text, the arrow and the hand; updateLayout re-anchors it inside the guide
     * area.
     */
    private ConstraintLayout guideLayout;

    private ImageView guideImage;

    private ImageView guideArrow;

    private TextView guideText;

    /**
     * The guide variants; each one picks its own text, images, constraints and animation in
     * updateLayout.
     */
    public enum GuideType {
        CAMERA_SWITCH_FILTER,
        CAMERA_SHOW_FILTER,
        EDIT_BACK_TO_PREVIEW,
        ALBUM_CHOOSE_DIRECTORY,
        CAMERA_CHANGE_CAMERA,
        NONE;
        public static int defaultIndex = 0;
        public static int alternateIndex = 1;

        /**
         * Enum constants are single instances, so this index is one mutable value per constant,
         * shared by every holder of that constant and 0 until setIndex is called.
         */
        private int index;

        public void setIndex(int index) {
            this.index = index;
        }

        public int getIndex() {
            return this.index;
        }

    }

    /**
     * The new guide has type NONE, so setGuideType must be called before its layout runs, or it
     * dismisses itself.
     */
    public static FragmentGuide newInstance() {
        final FragmentGuide fragment = new FragmentGuide();
        return fragment;
    }

    /**
     * The frame animation of the album guide's hand; onResume starts it and onPause stops it.
     */
    private AnimationDrawable handAnimation;

    private DisplayHelper displayHelper;
    /**
     * Read only in onResume, where it must be true for showFilterAnimator to restart.
     */
    private boolean isAnimating;

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_guide;
    }

    /**
     * Fetches the display helper and the application resources before laying the guide out for its
     * current type; without a context both stay null for now.
     */
    @Override
    protected void init() {
        if (getContext() != null) {
            displayHelper = DisplayHelper.getInstance(getContext());
            appResources = getContext().getApplicationContext().getResources();
        }
        updateLayout();
    }

    /**
     * Resources for the hint strings; getGuideText falls back to the context's own resources while
     * this is null.
     */
    private Resources appResources;

    /**
     * Binds the four views updateLayout needs; the hint font size is applied only once
     * displayHelper exists.
     */
    @Override
    protected void findViews(View root) {
        guideLayout = (ConstraintLayout) root.findViewById(R.id.layout_guide);
        guideImage = (ImageView) root.findViewById(R.id.iv_guide);
        guideArrow = (ImageView) root.findViewById(R.id.iv_guide_arrow);
        guideText = (TextView) root.findViewById(R.id.tv_guide);

        if (displayHelper != null) {
            displayHelper.setFontSize(FontHelper.getFont(getContext()), R.dimen.guide_hint_font_size,
                    new TextView[]{guideText});
        }
    }

    /**
     * Fades the root from transparent to opaque over 700 ms; isVisibleNow turns true as soon as
     * the fade starts, not when it ends.
     */
    @Override
    protected void enterAnim() {
        if (root != null) {
            root.setAlpha(0f);
            root.animate().alpha(1f).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    isVisibleNow = true;
                }

                @Override
                public void onAnimationEnd(Animator animator) {

                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).setDuration(enterDuration).start();
        }
    }

    /**
     * Fades the root out over 350 ms and runs finishGuide when the fade ends; with no root,
     * finishGuide runs at once.
     */
    @Override
    protected void exitAnim(AnimatorListenerAdapter listener) {
        // A second call while the fade-out runs is ignored, so finishGuide runs once.
        if (root != null && !isExiting) {
            root.animate().alpha(0f).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    isExiting = true;
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    isExiting = false;
                    isVisibleNow = false;
                    finishGuide();
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).setDuration(exitDuration).start();
        } else if (!isExiting) {
            finishGuide();
        }
    }

    /**
     * Starts the fade-out and decides whether the fragment goes with it. CAMERA_SWITCH_FILTER
     * alone keeps it attached and returns false: finishGuide then turns it into the
     * CAMERA_SHOW_FILTER guide and fades it back in. Every other type, and null, returns true and
     * the fragment is removed after the fade.
     */
    public boolean dismissGuide() {
        if (guideType != null) {
            switch (guideType) {
                case CAMERA_SHOW_FILTER:
                    shouldDetach = true;
                    exitAnim(null);
                    return true;
                case EDIT_BACK_TO_PREVIEW:
                    shouldDetach = true;
                    exitAnim(null);
                    return true;
                case CAMERA_CHANGE_CAMERA:
                    shouldDetach = true;
                    exitAnim(null);
                    return true;
                case ALBUM_CHOOSE_DIRECTORY:
                    shouldDetach = true;
                    exitAnim(null);
                    return true;
                case CAMERA_SWITCH_FILTER:
                    shouldDetach = false;
                    exitAnim(null);
                    return false;
                default:
                    shouldDetach = true;
                    exitAnim(null);
                    return true;
            }
        } else {
            shouldDetach = true;
            exitAnim(null);
            return true;
        }
    }

    public GuideType getGuideType() {
        return this.guideType;
    }

    /**
     * Only stores the type; it takes effect at the next updateLayout, which runs in init or after
     * a fade-out.
     */
    public void setGuideType(GuideType guideType) {
        this.guideType = guideType;
    }

    /**
     * Runs once the fade-out is over. The listener hears first; then the guide is rebuilt as
     * CAMERA_SHOW_FILTER and a fade-in is queued 100 ms later, which is the follow-up guide shown
     * when the fragment stays. With shouldDetach set, the fragment is removed at once without
     * waiting for state to be saved.
     */
    private void finishGuide() {
        if (guideFinishListener != null) {
            guideFinishListener.onGuideFinishAnimation(finishAfterExit);
        }

        // Whatever the old type was, the next layout is the show-filter guide.
        guideType = GuideType.CAMERA_SHOW_FILTER;
        updateLayout();
        isVisibleNow = false;
        if (handler != null) {
            handler.sendEmptyMessageDelayed(hideMessage, showDelay);
        }
        if (shouldDetach) {
            // A nested guide is removed through its parent's child manager, and a top-level one
            // through the activity's manager.
            if (getParentFragment() != null) {
                getParentFragment().getChildFragmentManager()
                        .beginTransaction()
                        .remove(getCurrentFragment())
                        .commitNowAllowingStateLoss();
            } else {
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .remove(getCurrentFragment())
                        .commitNowAllowingStateLoss();
            }
        }
    }

    /**
     * Reports to the listener before the base class detaches, so callers also hear about a detach
     * that skips the fade.
     */
    @Override
    public void detachFragment() {
        if (guideFinishListener != null) {
            guideFinishListener.onGuideFinishAnimation(finishAfterExit);
        }

        super.detachFragment();
    }

    /**
     * Read only when the listener is called.
     */
    public void setFinishAfterExit(boolean finishAfterExit) {
        this.finishAfterExit = finishAfterExit;
    }

    /**
     * True through the fade-in, the visible time and the fade-out.
     */
    public boolean isShown() {
        return isVisibleNow;
    }

    public interface OnGuideFinishListener {
        void onGuideFinishAnimation(boolean finishAfterExit);
    }

    /**
     * Replaces any earlier listener; only one is held at a time.
     */
    public void setGuideListener(OnGuideFinishListener listener) {
        this.guideFinishListener = listener;
    }

    /**
     * The first leg of the hand loop for each animated type; updateLayout starts it for the
     * vertical guides and onResume starts it in every case.
     */
    private ObjectAnimator moveAnimator;

    /**
     * The return swipe of the two horizontal guides.
     */
    private ObjectAnimator switchFilterAnimator;

    /**
     * The second leg of CAMERA_SHOW_FILTER, which moves the hand on while fading it out.
     */
    private AnimatorSet showFilterAnimator;

    /**
     * Rebuilds the overlay for guideType, and detaches instead when there is no activity or any
     * view is missing. It sizes the guide area, anchors guideLayout, then sets the text, images,
     * constraints and animators for the type. Only the CAMERA_SHOW_FILTER branch cancels the
     * earlier animators; the other branches just replace the fields.
     */
    private void updateLayout() {
        if (getActivity() == null) {
            detachFragment();
            return;
        }

        if (displayHelper == null) {
            if (getContext() != null) {
                displayHelper = DisplayHelper.getInstance(getContext());
            }
        }

        // bottomOffset is derived only when the screen size is measured here; otherwise it keeps
        // the setBottomOffset value, or 0. For example, a 1920 px screen with a 560 px bottom bar
        // gives 1360.
        if (CameraAppState.screenSize == null) {
            CameraAppState.screenSize = displayHelper.getScreenSize();
            try {
                bottomOffset = CameraAppState.screenSize.y - CameraAppState.bottomBarHeight;
            } catch (Exception e) {
            }
        }
        // Every type but the album guide passes bottomOffset to resizeView for ly_guide_area.
        if (guideType != GuideType.ALBUM_CHOOSE_DIRECTORY) {
            DisplayHelper.resizeView(bottomOffset, root.findViewById(R.id.ly_guide_area));
        }
        if (guideLayout != null) {
            // An offset that reaches the screen height pins the guide's bottom to guide_center;
            // otherwise the guide is centred in its parent, as with 1360 against 1920.
            if (bottomOffset >= CameraAppState.screenSize.y) {
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) guideLayout.getLayoutParams();
                lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
                lp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
                lp.topToTop = ConstraintLayout.LayoutParams.UNSET;
                lp.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
                lp.bottomToTop = R.id.guide_center;
                guideLayout.setLayoutParams(lp);
            } else {
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) guideLayout.getLayoutParams();
                lp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
                lp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
                lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                lp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
                guideLayout.setLayoutParams(lp);
            }
        }
        if (guideImage != null && guideArrow != null && guideText != null &&
                guideLayout != null && guideType != null) {
            ConstraintLayout.LayoutParams layoutParams =
                    (ConstraintLayout.LayoutParams) guideLayout.getLayoutParams();
            ConstraintLayout.LayoutParams imageParams =
                    (ConstraintLayout.LayoutParams) guideImage.getLayoutParams();
            ConstraintLayout.LayoutParams arrowParams =
                    (ConstraintLayout.LayoutParams) guideArrow.getLayoutParams();

            switch (guideType) {
                // Places the hand at the top of the grid, header height / 2.3 down, with no arrow;
                // the cast requires the drawable to be an AnimationDrawable, which onResume
                // starts.
                case ALBUM_CHOOSE_DIRECTORY: {
                    final String strText =
                            getGuideText(R.string.guide_album_switch_directory, "#77cdc9");
                    guideText.setText(Html.fromHtml(strText));

                    layoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
                    layoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
                    layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                    layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;

                    imageParams.topMargin =
                            (int) (displayHelper.getDimension(R.dimen.album_grid_header_height) / 2.3);

                    guideArrow.setVisibility(View.GONE);
                    guideImage.setImageResource(R.drawable.guide_album_choose_directory);

                    imageParams.width =
                            (int) displayHelper.getDimension(R.dimen.guide_album_choose_directory_width);
                    imageParams.height =
                            (int) displayHelper.getDimension(R.dimen.guide_album_choose_directory_height);
                    guideLayout.setLayoutParams(layoutParams);
                    guideImage.setLayoutParams(imageParams);
                    handAnimation = (AnimationDrawable) guideImage.getDrawable();
                }
                break;

                // Puts the hand beside the arrow and slides it down from 0 to the end dimension in
                // 1 s; moveListener replays that slide after 300 ms pauses.
                case CAMERA_CHANGE_CAMERA: {

                    // Centres the hand using sizes from the last layout pass; before the first
                    // pass both widths are 0 and x becomes 0.
                    guideImage.setX((guideLayout.getWidth() - guideImage.getWidth()) / 2);
                    guideImage.setY(0);

                    final String strText =
                            getGuideText(R.string.guide_camera_change_camera, "#77cdc9");
                    guideText.setText(Html.fromHtml(strText));
                    guideArrow.setImageResource(R.drawable.guide_arrow3);
                    guideImage.setImageResource(R.drawable.guide_hand);
                    arrowParams.width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                    arrowParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
                    arrowParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                    arrowParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                    imageParams.setMargins(
                            displayHelper.convertDpToPixel(18.75f), 0, 0, 0);

                    imageParams.leftToRight = R.id.iv_guide_arrow;

                    guideLayout.setLayoutParams(layoutParams);
                    guideImage.setLayoutParams(imageParams);
                    guideArrow.setLayoutParams(arrowParams);

                    guideImage.setAlpha(1f);

                    final int top = (int) displayHelper.getDimension(R.dimen.guide_camera_switch_camera_start);
                    final int bottom = (int) displayHelper.getDimension(R.dimen.guide_camera_switch_camera_end);
                    moveAnimator = ObjectAnimator.ofFloat(guideImage,
                            View.TRANSLATION_Y, 0f, bottom);
                    moveAnimator.setDuration(1000);
                    moveAnimator.addListener(moveListener);

                    showFilterAnimator = new AnimatorSet();
                    final ObjectAnimator moveAnim =
                            ObjectAnimator.ofFloat(guideImage, View.TRANSLATION_Y, top, bottom);
                    final ObjectAnimator fadeAnim =
                            ObjectAnimator.ofFloat(guideImage, View.ALPHA, 1f, 0f);
                    // The fade leg is built as for CAMERA_SHOW_FILTER, but moveListener replays
                    // moveAnimator for this type, so only onResume with isAnimating set starts
                    // this set.
                    showFilterAnimator.setDuration(500);
                    showFilterAnimator.playTogether(moveAnim, fadeAnim);
                    showFilterAnimator.addListener(fadeListener);

                    moveAnimator.start();

                }
                break;
                // Cancels the old animators while guideType is already CAMERA_SHOW_FILTER, so
                // their cancel handlers strip their listeners and the old loop cannot run
                // alongside the new one.
                case CAMERA_SHOW_FILTER: {

                    if (moveAnimator != null) {
                        moveAnimator.cancel();
                    }

                    if (switchFilterAnimator != null) {
                        switchFilterAnimator.cancel();
                    }

                    guideImage.setX((guideLayout.getWidth() - guideImage.getWidth()) / 2);
                    guideImage.setY(0);

                    final String strText =
                            getGuideText(R.string.guide_camera_show_filter, "#77cdc9");
                    guideText.setText(Html.fromHtml(strText));
                    guideArrow.setImageResource(R.drawable.guide_arrow2);
                    guideImage.setImageResource(R.drawable.guide_hand);

                    arrowParams.width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                    arrowParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
                    arrowParams.rightToRight = ConstraintLayout.LayoutParams.UNSET;
                    arrowParams.topToTop = ConstraintLayout.LayoutParams.UNSET;
                    arrowParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                    imageParams.setMargins(
                            displayHelper.convertDpToPixel(18.75f), 0, 0, 0);

                    imageParams.leftToRight = R.id.iv_guide_arrow;
                    imageParams.rightToRight = ConstraintLayout.LayoutParams.UNSET;
                    imageParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                    guideLayout.setLayoutParams(layoutParams);
                    guideImage.setLayoutParams(imageParams);
                    guideArrow.setLayoutParams(arrowParams);

                    guideImage.setAlpha(1f);

                    // The offsets are negated so the hand moves upward. It rises from half its own
                    // height above its spot to top over 1 s, then showFilterAnimator carries it on
                    // to bottom while fading it out in 0.5 s; for example, a 101 px image starts
                    // at -50 because of integer division.
                    final int top = (int) -displayHelper.getDimension(R.dimen.guide_camera_show_filter_start);
                    final int bottom = (int) -displayHelper.getDimension(R.dimen.guide_camera_show_filter_end);
                    moveAnimator = ObjectAnimator.ofFloat(guideImage,
                            View.TRANSLATION_Y, -guideImage.getHeight() / 2, top);
                    moveAnimator.setDuration(1000);
                    moveAnimator.addListener(moveListener);

                    showFilterAnimator = new AnimatorSet();
                    final ObjectAnimator moveAnim =
                            ObjectAnimator.ofFloat(guideImage, View.TRANSLATION_Y, top, bottom);
                    final ObjectAnimator fadeAnim =
                            ObjectAnimator.ofFloat(guideImage, View.ALPHA, 1f, 0f);
                    showFilterAnimator.setDuration(500);
                    showFilterAnimator.playTogether(moveAnim, fadeAnim);
                    showFilterAnimator.addListener(fadeListener);

                    moveAnimator.start();
                }
                break;
                // Both swipe guides share this layout and animation and differ only in their hint
                // string; each path sets the text once.
                case CAMERA_SWITCH_FILTER:
                case EDIT_BACK_TO_PREVIEW: {
                    final String strText;
                    final int prefix;
                    if (guideType == GuideType.EDIT_BACK_TO_PREVIEW) {
                        prefix = 1;
                        strText =
                                getGuideText(R.string.guide_edit_back_to_preview, "#77cdc9");
                        guideText.setText(Html.fromHtml(strText));
                    } else {
                        prefix = 0;
                        strText =
                                getGuideText(R.string.guide_camera_switch_filter, "#77cdc9");
                    }

                    if (prefix == 0) {
                        guideText.setText(Html.fromHtml(strText));
                    }
                    guideArrow.setImageResource(R.drawable.guide_arrow1);
                    guideImage.setImageResource(R.drawable.guide_hand);

                    // A 130 dp arrow centred across the guide, with the hand 5 dp below it.
                    arrowParams.width = displayHelper.dpToPx(130);
                    arrowParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
                    arrowParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
                    imageParams.topToBottom = R.id.iv_guide_arrow;

                    imageParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
                    imageParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
                    imageParams.setMargins(0, displayHelper.dpToPx(5), 0, 0);

                    guideImage.setLayoutParams(imageParams);
                    guideArrow.setLayoutParams(arrowParams);

                    // The hand swipes along X from the negated end to start in 1.2 s, slowing
                    // down, and switchFilterAnimator swipes it back; moveAnimator is not started
                    // here but by onResume.
                    final int top = (int) displayHelper.getDimension(R.dimen.guide_camera_switch_filter_start);
                    final int bottom =
                            (int) -displayHelper.getDimension(R.dimen.guide_camera_switch_filter_end);

                    moveAnimator = ObjectAnimator.ofFloat(guideImage,
                            View.TRANSLATION_X, bottom, top);
                    moveAnimator.setDuration(1200);
                    moveAnimator.setInterpolator(new DecelerateInterpolator());
                    moveAnimator.addListener(moveListener);

                    switchFilterAnimator = ObjectAnimator.ofFloat(guideImage,
                            View.TRANSLATION_X, top, bottom);
                    switchFilterAnimator.setDuration(1200);
                    switchFilterAnimator.setInterpolator(new DecelerateInterpolator());
                    switchFilterAnimator.addListener(fadeListener);


                }
                break;
                // NONE has nothing to show, so the guide fades out and is removed.
                case NONE: {
                    dismissGuide();
                }
                break;
            }

        } else {
            detachFragment();
        }
    }

    /**
     * Height in px passed to the guide area and compared with the screen height to pick the
     * anchor; updateLayout reads it on its next run.
     */
    private int bottomOffset;

    public void setBottomOffset(int bottomOffset) {
        this.bottomOffset = bottomOffset;
    }

    /**
     * Loads a hint string and turns its markers into a coloured span: '-=' opens a font tag in
     * strColor and '==' closes it, so 'Tap -=here==' shows 'here' in that colour. Returns an empty
     * string when no resources can be reached or loading throws.
     */
    private String getGuideText(@StringRes final int strResId, final String strColor) {
        String result = "";

        try {
            if (appResources == null && getContext() != null) {
                appResources = getContext().getResources();
            }
            if (appResources != null) {
                String str = appResources.getString(strResId);
                str = str.replace("-=", "<font color='" + strColor + "'>");
                str = str.replace("==", "</font>");
                result = str;
            }
        } catch (Exception e) {
            Logger2.d("Dev", "Exception : " + e.toString());
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Runs the queued fade-in once, first dropping any copy of the message that is still pending.
     */
    @Override
    public void handleMessage(Message msg) {
        if (msg.what == hideMessage) {
            handler.removeMessages(hideMessage);
            enterAnim();
        }
    }

    /**
     * Logs an empty error-level entry, as the other lifecycle callbacks here do.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger2.e("");
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger2.e("");
    }

    /**
     * Restarts the loop that onPause cancelled: the album hand drawable, moveAnimator from its
     * start, and showFilterAnimator only when isAnimating is set.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger2.e("");
        // Cleared before anything restarts, so the listeners chain legs again.
        isPaused = false;
        if (handAnimation != null) {
            handAnimation.start();
        }

        if (moveAnimator != null) {
            moveAnimator.start();
        }

        if (showFilterAnimator != null && isAnimating) {
            showFilterAnimator.start();
        }
    }

    @Override
    public void onPause() {
        Logger2.e("");
        // Set before the cancels so that the cancel and end handlers already see the pause.
        isPaused = true;

        // Every animator is cancelled on pause; while paused the listeners neither snap the hand
        // back nor chain the next leg, so onResume starts the loop again.
        if (handAnimation != null) {
            handAnimation.stop();
        }

        if (moveAnimator != null) {
            moveAnimator.cancel();
        }

        if (switchFilterAnimator != null) {
            switchFilterAnimator.cancel();
        }

        if (showFilterAnimator != null) {
            showFilterAnimator.cancel();
        }

        // Drops any 300 ms replays the listeners have queued, so none fires while paused.
        restartHandler.removeCallbacksAndMessages(null);

        super.onPause();
    }

    /**
     * Stops the queued fade-in for good: the handler is nulled, so later finishGuide calls queue
     * nothing.
     */
    @Override
    public void onStop() {

        if (handler != null) {
            handler.removeMessages(hideMessage);
            handler = null;
        }

        Logger2.e("");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Logger2.e("");
        super.onDestroy();
    }

    /**
     * Nulls the listeners and animators and recycles the view tree; after this the null checks in
     * onResume and onPause skip the animators.
     */
    @Override
    public void onDestroyView() {
        Logger2.e("");
        moveListener = null;
        fadeListener = null;
        moveAnimator = null;
        showFilterAnimator = null;
        switchFilterAnimator = null;
        ViewRecycler.recycle(root);
        handAnimation = null;
        BaseUtil.release();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Logger2.e("");
    }
}
