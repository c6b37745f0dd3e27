/*
 * Shows a notice dialog over a background layer. The dialog fades in while sliding up 300 px, and
 * the background fades in at the same time, both over 300 ms. On exit the two fade out, and the
 * dialog drops back down. The OK button's listener comes from setOkListener. Removing the fragment
 * writes false under "front_flash_noti" in the preferences from getPref before the base removal.
 */
package com.cysavan.android.gpulumera.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.support.constraint.ConstraintLayout;
import android.view.View;

import com.cysavan.android.gpulumera.base.CandyFragment;
import com.elvaren.base.ui.ScaleTextView;
import com.cysavan.android.gpulumera.R;

public class FrontFlashNotiFragment extends CandyFragment {
    private ConstraintLayout dialogLayout;
    private ConstraintLayout backgroundLayout;
    private ScaleTextView okButton;
    private View.OnClickListener okListener;

    public static FrontFlashNotiFragment newInstance() {
        return new FrontFlashNotiFragment();
    }

    public void setOkListener(View.OnClickListener listener) {
        okListener = listener;
    }

    @Override
    protected int getLayoutRes() {
        return com.cysavan.android.gpulumera.R.layout.layout_front_flash_noti;
    }

    @Override
    protected void findViews(View root) {
        okButton = root.findViewById(R.id.btn_ok);
        backgroundLayout = root.findViewById(com.cysavan.android.gpulumera.R.id.ly_background);
        backgroundLayout.setOnClickListener(FrontFlashNotiFragment::onBackgroundClick);
        dialogLayout = root.findViewById(com.cysavan.android.gpulumera.R.id.ly_dialog);
        dialogLayout.setOnClickListener(FrontFlashNotiFragment::onDialogClick);
    }

    @Override
    protected void init() {
        // Binds whatever listener is set at this point; a later setOkListener call does not reach
        // the button.
        okButton.setOnClickListener(okListener);
    }

    @Override
    public void remove() {
        getPref().edit().putBoolean("front_flash_noti", false).apply();
        super.remove();
    }

    /**
     * The start values are applied before each animator starts, so neither layout shows its final
     * state on the first frame. Both end listeners call onPostEnterAnim, so it runs twice when
     * both layouts exist.
     */
    @Override
    protected void enterAnim() {
        if (dialogLayout != null) {
            dialogLayout.setAlpha(0f);
            dialogLayout.setTranslationY(300f);
            // "alpha_pvh" and "trans_pvh" are not view properties; the update listener reads them
            // by name and applies them by hand.
            PropertyValuesHolder alphaIn = PropertyValuesHolder.ofFloat("alpha_pvh", 0f, 1f);
            PropertyValuesHolder transIn = PropertyValuesHolder.ofFloat("trans_pvh", 300f, 0f);
            ValueAnimator fadeInUp = ValueAnimator.ofPropertyValuesHolder(alphaIn, transIn);
            fadeInUp.addUpdateListener(animation -> fadeInDialog(alphaIn, transIn, animation));
            fadeInUp.setDuration(300);
            fadeInUp.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    onPostEnterAnim();
                }
            });
            fadeInUp.start();
        }
        if (backgroundLayout != null) {
            backgroundLayout.setAlpha(0f);
            PropertyValuesHolder alphaIn = PropertyValuesHolder.ofFloat("alpha_pvh", 0f, 1f);
            ValueAnimator fadeInUp = ValueAnimator.ofPropertyValuesHolder(alphaIn);
            fadeInUp.addUpdateListener(animation -> fadeInBackground(alphaIn, animation));
            fadeInUp.setDuration(300);
            fadeInUp.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    onPostEnterAnim();
                }
            });
            fadeInUp.start();
        }
    }

    private void fadeInDialog(PropertyValuesHolder alphaIn, PropertyValuesHolder transIn, ValueAnimator animation) {
        float alpha = (float) animation.getAnimatedValue(alphaIn.getPropertyName());
        float dy = (float) animation.getAnimatedValue(transIn.getPropertyName());
        if (dialogLayout != null) {
            dialogLayout.setAlpha(alpha);
            dialogLayout.setTranslationY(dy);
        }
    }

    private void fadeInBackground(PropertyValuesHolder alphaIn, ValueAnimator animation) {
        float alpha = (float) animation.getAnimatedValue(alphaIn.getPropertyName());
        if (backgroundLayout != null) {
            backgroundLayout.setAlpha(alpha);
        }
    }

    /**
     * The caller's listener is added to both animators, so it gets two end callbacks when both
     * layouts exist. Start values come from root, not from the layouts; with root at alpha 1 and
     * translationY 0, the dialog goes from 1 to 0 and moves 0 to 300 px down.
     */
    @Override
    protected void exitAnim(AnimatorListenerAdapter listener) {
        if (backgroundLayout != null) {
            PropertyValuesHolder alphaOut =
                    PropertyValuesHolder.ofFloat("alpha_pvh", root.getAlpha(), 0f);
            ValueAnimator fadeOutDown = ValueAnimator
                    .ofPropertyValuesHolder(alphaOut);
            fadeOutDown.addUpdateListener(animation -> fadeOutBackground(alphaOut, animation));
            fadeOutDown.setDuration(300);
            fadeOutDown.addListener(listener);
            fadeOutDown.start();
        }
        if (dialogLayout != null) {
            PropertyValuesHolder alphaOut =
                    PropertyValuesHolder.ofFloat("alpha_pvh", root.getAlpha(), 0f);
            PropertyValuesHolder transOut =
                    PropertyValuesHolder.ofFloat("trans_pvh", root.getTranslationY(), 300f);
            ValueAnimator fadeOutDown = ValueAnimator
                    .ofPropertyValuesHolder(alphaOut, transOut);
            fadeOutDown.addUpdateListener(animation -> fadeOutDialog(alphaOut, transOut, animation));
            fadeOutDown.setDuration(300);
            fadeOutDown.addListener(listener);
            fadeOutDown.start();
        }
    }

    /**
     * Has no null check of its own; it runs only for an animator that is created when
     * backgroundLayout is non-null.
     */
    private void fadeOutBackground(PropertyValuesHolder alphaOut, ValueAnimator animation) {
        float alpha = (float) animation.getAnimatedValue(alphaOut.getPropertyName());
        backgroundLayout.setAlpha(alpha);
    }

    private void fadeOutDialog(PropertyValuesHolder alphaOut, PropertyValuesHolder transOut, ValueAnimator animation) {
        float alpha = (float) animation.getAnimatedValue(alphaOut.getPropertyName());
        float dy = (float) animation.getAnimatedValue(transOut.getPropertyName());
        dialogLayout.setAlpha(alpha);
        dialogLayout.setTranslationY(dy);
    }

    /**
     * These empty handlers make both layouts clickable, so they consume taps without acting on
     * them.
     */
    private static void onDialogClick(View view) {
    }

    private static void onBackgroundClick(View view) {
    }
}
