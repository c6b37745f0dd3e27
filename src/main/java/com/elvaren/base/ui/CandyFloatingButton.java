/*
 * A scalable image button built on FrameLayout: it inflates a layout holding a wrapper and an
 * ImageView, and turns touches into scale animations on the whole view, chosen by the current
 * AnimationMode. ACTION_DOWN snaps the view up to defaultScale plus pressScale, and ACTION_UP runs
 * one of these: a 150 ms release, a 350 ms shrink to zero that may chain into a grow-back, an 800
 * ms spring, or no animation. performClick is called at once on ACTION_UP, or in NORMAL mode when
 * the release ends. The animators read defaultScale and pressScale when they are built, so they
 * are rebuilt whenever those change. mode drives the next tap, while defaultMode is what mode is
 * reset to when a hide or show finishes, so a mode change can wait behind a running animation.
 */
package com.elvaren.base.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elvaren.base.R;
import com.elvaren.base.animation.interpolator.ScaleInterpolator;
import com.elvaren.base.util.Log2.Logger2;

public class CandyFloatingButton extends FrameLayout {
    private static final AnticipateOvershootInterpolator anticipateInterpolator = new AnticipateOvershootInterpolator(
            3.0f);
    private static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();

    /**
     * Drives the 800 ms spring animators built in buildAnimators.
     */
    private static final ScaleInterpolator scaleInterpolator = new ScaleInterpolator();
    /**
     * Added to defaultScale for the pressed size: 1.0 + 0.15 gives 1.15, and setMode(CAMERA)
     * raises it to 0.25 for 1.25. A new value only takes effect once buildAnimators runs again.
     */
    private float pressScale = 0.15f;
    /**
     * Resting scale the view returns to after a press and grows to in the show animation;
     * resetScale applies it at first layout.
     */
    private float defaultScale = 1.0f;

    /**
     * CAMERA makes setMode use the larger press scale of 0.25; ETC uses 0.15.
     */
    public enum ButtonType {
        CAMERA, ETC // 카메라
    }


    public void setBtnSize(int btnSize) {
        this.btnSize = btnSize;
    }


    /**
     * Hide scales the view to 0 and show grows it from 0 to defaultScale, both over 350 ms; they
     * are wired to hideListener and showListener.
     */
    private AnimatorSet hideAnimation;
    private AnimatorSet showAnimation;

    /**
     * Rebuilt together by buildAnimators: press is the instant grow on ACTION_DOWN, cancel is the
     * 150 ms release back to defaultScale.
     */
    private AnimatorSet pressAnimator;
    private AnimatorSet confirmAnimator;
    private AnimatorSet cancelAnimator;

    /**
     * Grows the view over 800 ms; its end listener then either keeps the pressed size while mode
     * is still SPRING or settles back to defaultScale.
     */
    private AnimatorSet springAnimator;

    private Drawable drawable = null;

    /**
     * normalImage is the resting image, clickedImage is set on a NORMAL-mode release, and
     * beforeImage is the image that preceded the current normalImage, shown when a hide starts
     * outside a tap.
     */
    private Drawable normalImage = null;
    private Drawable clickedImage = null;
    private Drawable beforeImage = null;
    private ColorDrawable transparentDrawable = new ColorDrawable(
            Color.TRANSPARENT);

    private ImageView mainImage;
    private RelativeLayout shineWrapper;

    /**
     * Resource ids behind the images; -1 means the image was given as a Drawable or never set, and
     * onTouchEvent reads normalImageId == -1 as one condition for having nothing to show.
     */
    private int normalImageId = -1;
    private int clickedImageId = -1;
    private int beforeImageId = -1;

    private int extraId = -1;

    /**
     * In CONFIRM mode a tap while this is true runs the release animation instead of the confirm
     * one; the release end listener clears it.
     */
    private boolean confirmPending;
    /**
     * True from a tap's ACTION_UP until that tap's animation finishes; hideListener uses it to
     * tell a tap-started hide from one started through getHideAnimation().
     */
    private boolean animating;
    private boolean forceFlag = false;
    private int btnSize = com.elvaren.base.fragment.BaseConfig.defaultBtnSize;

    /**
     * defaultMode is what mode is reset to when hide or show ends; playMode records the mode a
     * tap's hide started in and starts as HIDENSHOW, so a hide started before any tap still chains
     * into a show.
     */
    private AnimationMode defaultMode;
    private AnimationMode mode = AnimationMode.NORMAL;
    private AnimationMode playMode = AnimationMode.HIDENSHOW;

    private ButtonType buttonType = ButtonType.ETC;

    private Animator.AnimatorListener hideListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {
            // A tap sets animating before starting the hide, so the before image only replaces the
            // current one when the hide was started outside onTouchEvent.
            if (beforeImage != null && !animating) {
                mainImage.setImageDrawable(beforeImage);
            }
        }

        @Override
        public void onAnimationCancel(Animator animator) {
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // Hide chains into the show animation when the current mode is HIDENSHOW (unless
            // playMode is HIDE) or playMode is HIDENSHOW; playMode is the mode the tap started the
            // hide in, and the show step is also skipped when showAnimation or normalImage is null.
            if (((mode == AnimationMode.HIDENSHOW && playMode != AnimationMode.HIDE) || (playMode == AnimationMode.HIDENSHOW))) {
                if (showAnimation != null && normalImage != null) {
                    showAnimation.start();
                }
            } else {
                // When no show follows, the shrunken view is hidden and the tap cycle ends;
                // restoring mode here is how a mode passed to applyAnimationMode with force false
                // takes effect.
                setVisibility(View.INVISIBLE);
                animating = false;
                mode = defaultMode;
            }
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }
    };
    private Animator.AnimatorListener showListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {
            // Visibility is set again because a hide may have left the view INVISIBLE; an image
            // stored by setNormalImage is first displayed here or when a release starts.
            setVisibility(View.VISIBLE);

            if (normalImage != null) {
                mainImage.setImageDrawable(normalImage);
            }
        }

        @Override
        public void onAnimationCancel(Animator animator) {
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            setVisibility(VISIBLE);
            // Ends the tap cycle and puts the resting mode back in force for the next tap.
            animating = false;
            mode = defaultMode;
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }
    };

    /**
     * Inflation and animator setup happen here, so the child views and the press, release, spring,
     * hide and show animators exist once construction returns.
     */
    public CandyFloatingButton(Context context, AttributeSet attrs,
                               final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    /**
     * Changes both the current and the resting mode at once, so even a tap during an animation
     * uses the new mode.
     */
    public void setAnimationMode(AnimationMode animationMode) {
        applyAnimationMode(animationMode, true);
    }

    // When force is false only the mode restored after an animation changes
    public void applyAnimationMode(AnimationMode animationMode, boolean force) {
        // Example: with mode HIDENSHOW, passing NORMAL with force false lets the current cycle
        // hide and show; showListener's end then sets mode to NORMAL.
        if (force) {
            defaultMode = animationMode;
            mode = animationMode;
        } else
            defaultMode = animationMode;
    }

    /**
     * The type sets pressScale, so the press, release and spring animators are rebuilt;
     * createHideShowAnimations keeps any existing hide and show, which do not use pressScale.
     */
    public void setMode(ButtonType type) {
        buttonType = type;
        pressScale = buttonType == ButtonType.CAMERA ? 0.25f : 0.15f;
        buildAnimators();
        createHideShowAnimations();
    }

    /**
     * On ACTION_DOWN, NO_ANIMATION and SPRING skip the press grow; on ACTION_UP, NO_ANIMATION
     * clicks at once, SPRING runs the spring, CONFIRM runs the confirm or release animator by
     * confirmPending, and NORMAL defers the click to the end of the release.
     */
    public enum AnimationMode {
        NORMAL, // 기본 animation
        HIDE, // 사라짐
        SHOW, // 나타남
        HIDENSHOW, // 사라졌다가 다시 나타남
        CONFIRM,
        SPRING,
        NO_ANIMATION
    }

    private void initView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_shine_button_navi, this,
                true);

        // Width and height are only known after the first layout, so the centred pivot is set
        // there; the listener removes itself so this runs once, with the call that matches the API
        // level.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                resetScale();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        shineWrapper = (RelativeLayout) view.findViewById(R.id.ly_shine_wrapper);
        mainImage = (ImageView) view.findViewById(R.id.iv_main);
        // FIT_XY with zero padding and margins makes the drawable fill the image view;
        // setCirclePadding and setCircleMargin change these later.
        mainImage.setScaleType(ImageView.ScaleType.FIT_XY);

        mainImage.setPadding(0, 0, 0, 0);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mainImage.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, 0);

        if (normalImage != null) {
            if (getLayoutParams() != null) {
                Logger2.e("width : " + getLayoutParams().width + " height : " + getLayoutParams().height);
            }
            mainImage.setImageDrawable(normalImage);
        }

        // Field initializers have run by now, so buttonType is still ETC during construction and
        // the animators are built here; setMode(CAMERA) rebuilds them afterwards.
        if (buttonType != null && buttonType == ButtonType.ETC) {
            buildAnimators();
            createHideShowAnimations();
        }
    }

    /**
     * Pivots at the centre so scaling grows around the middle; integer division drops the half
     * pixel, so a width of 121 gives a pivot of 60.
     */
    private void resetScale() {
        setPivotX(getWidth() / 2);
        setPivotY(getHeight() / 2);
        setScaleX(defaultScale);
        setScaleY(defaultScale);
    }

    /**
     * Each call makes new sets that read defaultScale and pressScale as they are now and replaces
     * the ones in the fields.
     */
    private void buildAnimators() {
        // Duration 0 makes the press a jump: with defaults the view snaps from 1.0 to 1.15 on
        // ACTION_DOWN.
        ObjectAnimator xPress = ObjectAnimator.ofFloat(this, SCALE_X,
                defaultScale, defaultScale + pressScale);
        xPress.setDuration(0);
        xPress.setInterpolator(decelerateInterpolator);

        ObjectAnimator yPress = ObjectAnimator.ofFloat(this, SCALE_Y,
                defaultScale, defaultScale + pressScale);
        yPress.setDuration(0);
        yPress.setInterpolator(decelerateInterpolator);

        // Given only an end value, the release animates from whatever scale the view has, so it
        // starts correctly after a press, a spring or an interrupted press alike.
        ObjectAnimator xRelease = ObjectAnimator.ofFloat(this, SCALE_X,
                defaultScale);
        xRelease.setDuration(150);
        xRelease.setInterpolator(decelerateInterpolator);

        ObjectAnimator yRelease = ObjectAnimator.ofFloat(this, SCALE_Y,
                defaultScale);
        yRelease.setDuration(150);
        yRelease.setInterpolator(decelerateInterpolator);

        ObjectAnimator xConfirmAnimator = ObjectAnimator.ofFloat(this, SCALE_X,
                defaultScale, defaultScale + pressScale);
        xConfirmAnimator.setDuration(800);
        xConfirmAnimator.setInterpolator(scaleInterpolator);

        ObjectAnimator yConfirmAnimator = ObjectAnimator.ofFloat(this, SCALE_Y,
                defaultScale, defaultScale + pressScale);
        yConfirmAnimator.setDuration(800);
        yConfirmAnimator.setInterpolator(scaleInterpolator);

        pressAnimator = new AnimatorSet();
        pressAnimator.playTogether(yPress, xPress);
        pressAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {
                setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator arg0) {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }
        });

        springAnimator = new AnimatorSet();
        springAnimator.playTogether(xConfirmAnimator, yConfirmAnimator);
        springAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {
                setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator arg0) {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                // With default values the spring ends at 1.15, and the view stays that size while
                // mode remains SPRING; any other mode eases back to 1.0 over 200 ms.
                if (getMode() == AnimationMode.SPRING) {
                    animate().scaleX(defaultScale + pressScale).scaleY(defaultScale + pressScale).setDuration(200)
                            .start();
                } else {
                    animate().scaleX(defaultScale).scaleY(defaultScale).setDuration(200)
                            .start();
                }
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }
        });

        cancelAnimator = new AnimatorSet();
        cancelAnimator.playTogether(yRelease, xRelease);
        cancelAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {
                setVisibility(View.VISIBLE);
                // Putting normalImage back at the start of the release also replaces a clicked
                // image set just before the release starts.
                if (mainImage != null
                        && normalImage != null) {
                    mainImage.setImageDrawable(normalImage);
                }
            }

            @Override
            public void onAnimationCancel(Animator arg0) {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                // onTouchEvent does not clear the pressed state on ACTION_UP, so a release after a
                // tap inside the button reads true here and delivers the NORMAL-mode click; a
                // release after the finger left the bounds reads false and clicks nothing.
                boolean pressed = isPressed();

                if (pressed && mode == AnimationMode.NORMAL) {
                    performClick();
                    animating = false;
                }

                if (confirmPending) {
                    confirmPending = false;
                }
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }
        });
    }

    /**
     * Each animation is only built when its field is null, so repeated calls reuse it;
     * setDefaultScale clears showAnimation to force a rebuild.
     */
    public void createHideShowAnimations() {
        if (hideAnimation == null) {
            // With one value the hide shrinks from the current scale, pressed or not, to 0.
            ObjectAnimator xCloseAnimator = ObjectAnimator.ofFloat(this,
                    SCALE_X, 0);
            ObjectAnimator yCloseAnimator = ObjectAnimator.ofFloat(this,
                    SCALE_Y, 0);

            hideAnimation = new AnimatorSet();
            hideAnimation.playTogether(xCloseAnimator, yCloseAnimator);
            hideAnimation.setInterpolator(decelerateInterpolator);
            hideAnimation.setDuration(350);
            hideAnimation.addListener(hideListener);
        }

        if (showAnimation == null) {
            // Show reads defaultScale now; with 1.0 it grows from 0 to 1.0.
            ObjectAnimator xShowAnimator = ObjectAnimator.ofFloat(this, SCALE_X,
                    0, defaultScale);
            ObjectAnimator yShowAnimator = ObjectAnimator.ofFloat(this, SCALE_Y,
                    0, defaultScale);

            showAnimation = new AnimatorSet();
            showAnimation.playTogether(xShowAnimator, yShowAnimator);
            showAnimation.setInterpolator(decelerateInterpolator);
            showAnimation.setDuration(350);
            showAnimation.addListener(showListener);
        }
    }

    public AnimatorSet getHideAnimation() {
        return hideAnimation;
    }

    public AnimatorSet getShowAnimation() {
        return showAnimation;
    }

    /**
     * Unlike getImage, this returns what the ImageView is displaying right now, which may be the
     * clicked or before image.
     */
    public Drawable getDrawableImage() {
        return mainImage.getDrawable();
    }

    /**
     * Only stores the image; the ImageView picks it up when a show or release animation starts.
     * The previous image becomes beforeImage, loaded from its id when only the id is held.
     */
    public void setNormalImage(int drawableResId) {
        if (normalImageId > 0 && normalImage == null) {
            beforeImage = ContextCompat.getDrawable(getContext(), normalImageId);
        } else {
            beforeImage = normalImage;
        }

        beforeImageId = normalImageId;
        normalImageId = drawableResId;
        // A non-positive id clears normalImage but stores the id as given, so passing 0 leaves
        // getImageId() at 0 rather than -1.
        if (drawableResId > 0) {
            normalImage = ContextCompat.getDrawable(getContext(), drawableResId);
        } else {
            normalImage = null;
        }

        if (mainImage != null
        		&& normalImage != null
                && getLayoutParams() != null) {
            Logger2.log("width : " + getLayoutParams().width + " height : " + getLayoutParams().height);
        }
    }

    /**
     * A Drawable has no resource id, so both ids become -1; the previous drawable is kept as
     * beforeImage.
     */
    public void setNormalImage(Drawable imageDrawable) {
        beforeImage = normalImage;
        beforeImageId = -1;
        normalImage = imageDrawable;
        normalImageId = -1;
        if (mainImage != null
        		&& normalImage != null
                && getLayoutParams() != null) {
            Logger2.log("width : " + getLayoutParams().width + " height : " + getLayoutParams().height);
        }
    }

    /**
     * Overrides the before image recorded by setNormalImage; a non-positive id clears it.
     */
    public void setBeforeImageResourceID(int beforeImageResourceID) {
        beforeImageId = beforeImageResourceID;
        if (beforeImageResourceID > 0) {
            beforeImage = ContextCompat.getDrawable(getContext(), beforeImageResourceID);
        } else {
            beforeImage = null;
        }
    }

    public Drawable getBeforeImageResource() {
        return beforeImage;
    }

    public int getBeforeImageResourceID() {
        return beforeImageId;
    }

    /**
     * Set on the ImageView on ACTION_UP in NORMAL mode; a non-positive id clears it.
     */
    public void setClickedImage(int drawableResId) {
        clickedImageId = drawableResId;

        if (drawableResId > 0) {
            clickedImage = ContextCompat.getDrawable(getContext(), drawableResId);
        } else {
            clickedImage = null;
        }
    }

    @Deprecated
    public void setCircleMargin(int margin) {
        if (mainImage != null) {
            // Sets the same margin on all four sides of the image inside its RelativeLayout
            // parent.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mainImage.getLayoutParams();
            layoutParams.topMargin = margin;
            layoutParams.leftMargin = margin;
            layoutParams.rightMargin = margin;
            layoutParams.bottomMargin = margin;
            mainImage.setLayoutParams(layoutParams);
        }
    }

    /**
     * true rebuilds the press, release and spring animators from the current scales; false leaves
     * them as they are.
     */
    public void setShowDefaultAnimation(boolean show) {
        if (show) {
            buildAnimators();
        }
    }

    public void setCircleWrapperPadding(int padding) {
        if (shineWrapper != null) {
            shineWrapper.setPadding(padding, padding, padding, padding);
        }
    }

    public void setCirclePadding(int padding) {
        if (mainImage != null) {
            mainImage.setPadding(padding, padding, padding, padding);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Ignore touches while disabled, fully transparent or when nothing is shown
        if (!isEnabled() || getAlpha() == 0.0f
                || (getImageId() == -1 && (getImage() == null || getImage() == transparentDrawable) && getBackground() == null)) {
            // Returning false lets the touch go to views beneath; the image test compares by
            // identity with this view's own transparent drawable.
            return false;
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Animator.cancel also delivers onAnimationEnd, so a release still running from
                // the last tap ends now, and if that tap ended inside, its NORMAL-mode click is
                // delivered here before the new press.
                if (cancelAnimator != null) {
                    cancelAnimator.cancel();
                }

                // No grow on press in NO_ANIMATION and SPRING modes.
                if (pressAnimator != null && mode != AnimationMode.NO_ANIMATION && mode != AnimationMode.SPRING) {
                    pressAnimator.start();
                }
                setPressed(true);
                break;
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                float y = event.getY();

                // Pressed only strictly inside the bounds: for a width of 100, x = 99.5 counts and
                // x = 0 or 100 does not, so sliding off drops the click.
                boolean isInsideY = y > 0
                        && y < (getHeight());
                boolean isInsideX = x > 0
                        && x < (getWidth());
                boolean isPressed = isInsideY && isInsideX;

                if (isPressed() != isPressed) {
                    setPressed(isPressed);
                }
                break;
            // ACTION_CANCEL clears the pressed state first, so a cancelled gesture ends like a
            // release outside the button, with no click.
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
            case MotionEvent.ACTION_UP:
                if (isPressed()) {
                    // NO_ANIMATION clicks at once and leaves animating untouched.
                    if (mode == AnimationMode.NO_ANIMATION) {
                        performClick();
                        return true;
                    }
                    // Marks the tap cycle for hideListener; showListener's end, hideListener's
                    // non-chaining end and the NORMAL release click clear it again.
                    animating = true;

                    switch (mode) {
                        case SHOW:
                            // A tap during a running show does not restart it but still clicks.
                            if (showAnimation != null && !showAnimation.isRunning()) {
                                showAnimation.start();
                            }
                            performClick();
                            break;

                        case HIDE:
                        case HIDENSHOW:
                            if (hideAnimation != null && !hideAnimation.isRunning()) {
                                // playMode is only updated when the hide actually starts, so
                                // hideListener sees the mode the running hide began in.
                                playMode = mode;
                                hideAnimation.start();
                            }
                            performClick();
                            break;

                        case CONFIRM:
                            if (confirmPending) {
                                if (cancelAnimator != null) {
                                    cancelAnimator.start();
                                }
                            } else {
                                if (confirmAnimator != null && !confirmAnimator.isRunning()) {
                                    confirmAnimator.start();
                                }
                            }
                            performClick();
                            break;

                        case SPRING:
                            if (springAnimator != null && !springAnimator.isRunning()) {
                                springAnimator.start();
                            }
                            performClick();
                            break;
                        case NORMAL:
                            // The click is deferred: cancelAnimator's end listener performs it
                            // once the 150 ms release finishes, if the view is still pressed.
                            if (clickedImage != null) {
                                mainImage.setImageDrawable(clickedImage);
                            }
                            // Stops a press still in progress so the release starts from the
                            // current scale.
                            if (pressAnimator != null && (pressAnimator.isStarted())) {
                                pressAnimator.cancel();
                            }

                            if (cancelAnimator != null) {
                                cancelAnimator.start();
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // Released outside the bounds: shrink back without a click.
                    if (cancelAnimator != null) {
                        cancelAnimator.start();
                    }
                }
                // The touch stays consumed even when no click results.
                return true;
            default:
                break;
        }

        return true;
    }

    public Drawable getImage() {
        return normalImage;
    }

    public int getImageId() {
        return normalImageId;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public AnimatorSet getCancelAnimator() {
        return cancelAnimator;
    }

    /**
     * springAnimator reads this at its end to pick the final scale.
     */
    public AnimationMode getMode() {
        return mode;
    }

    public AnimationMode getPlayMode() {
        return playMode;
    }

    public void setDefaultScale(float scale) {
        defaultScale = scale;
        // The animators capture defaultScale when built, so those already built are built again.
        if (pressAnimator != null) {
            buildAnimators();
        }
        // The view's present scale is not changed here; with 1.2 and the default press scale,
        // later presses go to 1.35 and shows grow to 1.2, while hide still targets 0 and needs no
        // rebuild.
        if (showAnimation != null) {
            showAnimation = null;
            createHideShowAnimations();
        }
    }

    public float getDefaultScale() {
        return defaultScale;
    }
}
