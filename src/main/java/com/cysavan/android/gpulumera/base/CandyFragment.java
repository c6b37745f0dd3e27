/*
 * Base for the app's fragment screens. onCreateView inflates the layout from getLayoutRes into
 * root, then calls findViews and init before returning it, so init can use the views that
 * findViews looked up. onViewCreated then runs the enter hooks (onPreEnterAnim, onPostEnterAnim,
 * onOpened). remove goes through exitAnim, whose end callback detaches the fragment. Shared
 * preferences are read through the host activity, and messages show in the fragment's own toast
 * container or through CandyActivity.
 */
package com.cysavan.android.gpulumera.base;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.elvaren.base.fragment.BaseFragment;

/**
 * Base of the app's screens inside an activity. The layout comes from getLayoutRes; once inflated,
 * findViews looks up its views and init sets them up, in that order. When the view is created
 * the enter animation runs; remove runs the exit animation and then detaches the fragment.
 */
public abstract class CandyFragment extends BaseFragment {

    /** The inflated layout, set before findViews. */
    protected View root;

    /**
     * The fragment's own toast container, when its layout has one; toasts show there, otherwise
     * in the activity's.
     */
    protected ConstraintLayout layout_toast;

    /**
     * Called in every onCreateView, before findViews.
     */
    protected abstract int getLayoutRes();

    protected abstract void findViews(View root);

    protected abstract void init();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated without attaching it (false), because the fragment manager adds the
        // returned view to the container itself.
        root = inflater.inflate(getLayoutRes(), container, false);
        // findViews runs before init, so the fields it fills are ready when init runs.
        findViews(root);
        init();
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The enter sequence starts only once the view exists, after init has already run in
        // onCreateView.
        enterAnim();
    }

    /** The view created in onCreateView; the support library 28 has no requireView of its own. */
    public View requireView() {
        // Throws when onCreateView has not run, because root is still null then.
        if (root == null) {
            throw new IllegalStateException("Fragment " + this + " has no view.");
        }
        return root;
    }

    protected void enterAnim() {
        enterAnim(null);
    }

    /** Without an animation of its own, the screen is entered at once. */
    protected void enterAnim(AnimatorListenerAdapter listener) {
        // The order is onPreEnterAnim, then the listener's end, then onPostEnterAnim, then
        // onOpened. An override with a real animation must still call these hooks, since this is
        // the only place in the shown code that calls them.
        onPreEnterAnim();
        if (listener != null) {
            // The listener gets a null Animator, so listener code must not use its argument.
            listener.onAnimationEnd(null);
        }
        onPostEnterAnim();
        onOpened();
    }

    protected void onPreEnterAnim() {
    }

    protected void onPostEnterAnim() {
    }

    /** The screen has been entered (FragmentEditImage hides the album's bars here). */
    protected void onOpened() {
    }

    /** Without an animation of its own, the listener hears the end at once. */
    protected void exitAnim(AnimatorListenerAdapter listener) {
        // remove detaches only from inside this callback, so an override that never calls
        // onAnimationEnd leaves the fragment attached.
        if (listener != null) {
            listener.onAnimationEnd(null);
        }
    }

    /** Runs the exit animation, then detaches the fragment. */
    public void remove() {
        exitAnim(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                detachFragment();
            }
        });
    }

    /** True when this screen took the back press. */
    public boolean onBackPressed() {
        // The default is false, so the activity handles the press.
        return false;
    }

    public Fragment getCurrentFragment() {
        return this;
    }

    /** The app's preferences, the same file CandyActivity reads and writes; null when detached. */
    protected SharedPreferences getPref() {
        // Callers must handle null, because a detached fragment has no activity to read from.
        if (getActivity() == null) {
            return null;
        }
        return getActivity().getSharedPreferences(CameraAppState.prefsName, Context.MODE_PRIVATE);
    }

    public void showToast(String msg) {
        showToast(false, msg);
    }

    /**
     * Shows the message in this screen's toast container for about two seconds, or, without one,
     * as the activity's queued toast.
     */
    public void showToast(boolean error, String msg) {
        // Without its own container the message goes to CandyActivity; under any other host it is
        // dropped.
        if (layout_toast == null) {
            if (getActivity() instanceof CandyActivity) {
                ((CandyActivity) getActivity()).showToast(error, msg);
            }
            return;
        }
        View bg = layout_toast.findViewById(R.id.toast_background);
        if (bg != null) bg.setBackgroundResource(error ? R.drawable.toast_error : R.drawable.toast_info);
        TextView tv = (TextView) layout_toast.findViewById(R.id.toast_tv);
        if (tv != null) tv.setText(msg);
        // Cancelling a running fade lets a new message restart the cycle. A cancelled animation
        // skips its end action, so the old GONE cannot hide the new message.
        layout_toast.animate().cancel();
        layout_toast.setAlpha(0f);
        layout_toast.setVisibility(View.VISIBLE);
        // The timeline is a 250 ms fade in, a 1500 ms hold and a 250 ms fade out, then GONE: 2000
        // ms in all.
        layout_toast.animate().alpha(1f).setStartDelay(0).setDuration(250).withEndAction(() ->
                layout_toast.animate().alpha(0f).setStartDelay(1500).setDuration(250).withEndAction(() ->
                        layout_toast.setVisibility(View.GONE)));
    }
}
