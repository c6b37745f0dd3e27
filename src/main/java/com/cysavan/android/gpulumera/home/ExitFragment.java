/*
 * Exit confirmation screen that also hosts the ad view for the "place_finish" placement. init
 * subscribes to PlaceEvent on the EventBus, then either attaches a view AdManager already has or
 * calls showAd and attaches the view when a matching event arrives. The subscription is cleared in
 * onDestroy. The buttons depend on AssetReader.isUpToDate: cancel and exit when it is true,
 * otherwise an update prompt whose two buttons both call the finish listener. Enter and exit
 * animations each drive the background alpha and the bottom panel's alpha and vertical offset from
 * one ValueAnimator.
 */
package com.cysavan.android.gpulumera.home;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.net.Uri;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.ad.AdManager;
import com.cysavan.android.gpulumera.ad.PlaceEvent;
import com.cysavan.android.gpulumera.base.CandyFragment;
import com.elvaren.base.util.AssetReader;
import com.elvaren.base.util.EventBus;

import io.reactivex.disposables.CompositeDisposable;

public class ExitFragment extends CandyFragment {

    public static final String TAG = "ExitFragment";

    /**
     * Called by confirm in the up-to-date case and by both buttons in the update prompt; cancel
     * only calls remove().
     */
    public interface OnFinishListener {
        public void finish();
    }

    private ImageView iconView;
    private TextView cancelButton;
    private TextView confirmButton;
    private TextView messageText;
    private FrameLayout adContainer;
    private View backgroundView;
    private ConstraintLayout bottomLayout;

    /**
     * Holds the EventBus subscription from init, so onDestroy can clear it.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    private ExitFragment.OnFinishListener exitListener;

    /**
     * The listener is held only in a field; when it is null, the finish actions do nothing.
     */
    public static ExitFragment newInstance(ExitFragment.OnFinishListener listener) {
        ExitFragment frag = new ExitFragment();
        frag.setExitListener(listener);
        return frag;
    }

    @Override
    protected void findViews(View view) {
        iconView = (ImageView) view.findViewById(R.id.iv_icon);
        cancelButton = (TextView) view.findViewById(R.id.btn_cancel);
        confirmButton = (TextView) view.findViewById(R.id.btn_confirm);
        messageText = (TextView) view.findViewById(R.id.tv_msg);
        adContainer = (FrameLayout) view.findViewById(R.id.frame_ad);
        backgroundView = view.findViewById(R.id.view_background);
        bottomLayout = (ConstraintLayout) view.findViewById(R.id.ly_bottom);
    }

    @Override
    protected void init() {
        // Subscribing before showAd ensures an event raised while the ad loads is not missed.
        disposables.add(EventBus.getInstance()
                .subscribe(
                        PlaceEvent.class,
                        (event) -> onPlaceFinishEvent(event)
                )
        );

        // Asks AdManager for the placement view once here; attachPlaceFinishView fetches it again.
        if(hasPlaceFinishView()) {
            // attach directly
            attachPlaceFinishView();
        } else {
            AdManager.getInstance().showAd(getContext(), "place_finish");
        }

        if (AssetReader.isUpToDate(getContext())) {
            cancelButton.setOnClickListener((View view) -> onCancelClick(view));
            messageText.setText(R.string.exit_msg);
            cancelButton.setText(R.string.cancel);
            confirmButton.setText(R.string.exit_ok);
            confirmButton.setOnClickListener((View view) -> onConfirmClick(view));
        } else {
            // In the update prompt the icon is made visible with a warning image; the up-to-date
            // branch leaves the icon as the layout has it.
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(R.drawable.emoji_warning);
            cancelButton.setText(R.string.do_next);
            confirmButton.setText(R.string.update);
            messageText.setText(R.string.plese_update_google);
            confirmButton.setOnClickListener((View view) -> onUpdateClick(view));
            cancelButton.setOnClickListener((View view) -> onNextClick(view));
        }
    }

    /**
     * Events for other placements are ignored; only one whose contents include "place_finish"
     * triggers attaching.
     */
    private void onPlaceFinishEvent(PlaceEvent event) throws Exception {
        if(event.contains("place_finish")) {
            attachPlaceFinishView();
        }
    }

    /**
     * Cancel only calls remove() and does not call the finish listener.
     */
    private void onCancelClick(View view) {
        remove();
    }

    private void onConfirmClick(View view) {
        if (exitListener != null) {
            exitListener.finish();
        }
    }

    /**
     * Opens the Play Store page for the Google Play services package, then calls the finish
     * listener.
     */
    private void onUpdateClick(View view) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms"));
        startActivity(i);
        if (exitListener != null) {
            exitListener.finish();
        }
    }

    private void onNextClick(View view) {
        if (exitListener != null) {
            exitListener.finish();
        }
    }

    /**
     * True only when AdManager already returns a view for the placement.
     */
    private boolean hasPlaceFinishView() {
        View exitView = AdManager.getInstance().getAdView(getContext(), "place_finish");

        return exitView == null ? false : true;
    }

    /**
     * The view can be attached both from init and from a later event, so it is removed from any
     * old parent and added only if adContainer does not already hold it.
     */
    private void attachPlaceFinishView() {
        View exitView = AdManager.getInstance().getAdView(getContext(), "place_finish");
        if (exitView != null) {
            try {
                ViewParent parent = exitView.getParent();
                if (parent != null && parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(exitView);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            TextView textView = (TextView) exitView.findViewById(R.id.tv_text);
            if (textView != null) {
                // A label with null or empty text is hidden so it takes no space in the ad view.
                if (textView.getText() == null || textView.getText().length() <= 0) {
                    textView.setVisibility(View.GONE);
                }
            }

            if (adContainer != null && adContainer.indexOfChild(exitView) == -1) {
                try {
                    // The parent is checked again right before addView, which fails for a child
                    // that still has a parent.
                    ViewParent parent = exitView.getParent();
                    if (parent != null && parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(exitView);
                    }
                    adContainer.addView(exitView);

                    // The container becomes visible only after a successful add; if adding throws,
                    // it keeps its earlier visibility.
                    adContainer.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_exit;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After clearing, later PlaceEvents no longer reach onPlaceFinishEvent.
        disposables.clear();
    }

    /**
     * The start state is set before the animator starts, so no frame shows the panel at rest. The
     * caller's listener is added before the one that calls onPostEnterAnim.
     */
    @Override
    protected void enterAnim(AnimatorListenerAdapter animListener) {
        onPreEnterAnim();
        bottomLayout.setAlpha(0f);
        bottomLayout.setTranslationY(300f);

        // The names only label the values read back in the update listener; no object property is
        // animated directly.
        PropertyValuesHolder pvhOpacity = PropertyValuesHolder.ofFloat("alpha_pvh", 0f, 1f);
        PropertyValuesHolder pvhPos = PropertyValuesHolder.ofFloat("trans_pvh", 300f, 0f);
        ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(pvhOpacity, pvhPos);
        animator.addUpdateListener((animation) -> updateEnterFrame(pvhOpacity, pvhPos, animation));
        animator.setDuration(300L);
        if (animListener != null) {
            animator.addListener(animListener);
        }
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                onPostEnterAnim();
            }
        });

        animator.start();
    }

    private void updateEnterFrame(PropertyValuesHolder pvhOpacity, PropertyValuesHolder pvhPos, ValueAnimator animation) {
        // With ValueAnimator's default accelerate-decelerate timing, halfway through the 300ms
        // both values are at their midpoint: opacity 0.5 and offset 150.
        float opacity = (float) animation.getAnimatedValue(pvhOpacity.getPropertyName());
        float trans_y = (float) animation.getAnimatedValue(pvhPos.getPropertyName());
        backgroundView.setAlpha(opacity);
        bottomLayout.setAlpha(opacity);
        bottomLayout.setTranslationY(trans_y);
    }

    @Override
    protected void exitAnim(AnimatorListenerAdapter animListener) {
        // Start values come from root's alpha and offset but are applied to backgroundView and
        // bottomLayout; with root at rest, the fade runs from 1 to 0 and the slide from 0 to 300.
        PropertyValuesHolder pvhOpacity = PropertyValuesHolder.ofFloat("alpha_pvh", root.getAlpha(), 0f);
        PropertyValuesHolder pvhPos = PropertyValuesHolder.ofFloat("trans_pvh", root.getTranslationY(), 300f);
        ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(pvhOpacity, pvhPos);
        animator.addUpdateListener((animation) -> updateExitFrame(pvhOpacity, pvhPos, animation));
        animator.setDuration(300L);
        animator.addListener(animListener);

        animator.start();
    }

    private void updateExitFrame(PropertyValuesHolder pvhOpacity, PropertyValuesHolder pvhPos, ValueAnimator animation) {
        float opacity = (float) animation.getAnimatedValue(pvhOpacity.getPropertyName());
        float trans_y = (float) animation.getAnimatedValue(pvhPos.getPropertyName());
        backgroundView.setAlpha(opacity);
        bottomLayout.setAlpha(opacity);
        bottomLayout.setTranslationY(trans_y);
    }

    /**
     * Set only through newInstance.
     */
    private void setExitListener(ExitFragment.OnFinishListener listener) {
        this.exitListener = listener;
    }
}
