/*
 * Base fragment for an EU consent screen. It inflates a layout, binds its views, and fills the
 * content layout with two title and hint pairs from string resources. It fades in after the first
 * layout pass, and on detach it fades out before removing itself. Subclasses supply the title and
 * setupContent and may swap the layout. In onCreateView, bindViews must come before addTitle and
 * addHint, which need the views and helper it assigns. The agree button forwards to whatever
 * listener setAgreeListener stored. The learn-more button opens the policy URL through a view
 * intent.
 */
package com.elvaren.base.eugdpr;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaren.base.R;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.fragment.BaseFragment;

public abstract class EUGDPRFragment extends BaseFragment {

    protected View rootView;
    private View background;
    protected View mainBackground;
    /**
     * Used as the ARGB background color of the bg view in bindViews.
     */
    private int backgroundColor = Integer.MAX_VALUE;
    /**
     * Passed to setClickable on the bg view so touches on the backdrop are consumed instead of
     * reaching views beneath it.
     */
    private boolean clickable = true;
    /**
     * Opened by the learn-more button through an ACTION_VIEW intent.
     */
    private String learnMoreUrl = "https://policy.example/privacy-policy";
    protected ImageView cautionIcon;
    protected LinearLayout contentLayout;
    protected TextView titleView;
    protected TextView agreeButton;
    protected TextView learnMoreButton;
    /**
     * Null until setAgreeListener is called; agree taps before that do nothing.
     */
    private View.OnClickListener agreeListener;

    protected DisplayHelper displayUtil;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(getLayoutResId(), container, false);
        // Waits for the first layout pass before fading in; the listener removes itself so later
        // layouts do not replay the fade.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from API 16; older versions only have the
                // deprecated removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                fadeIn();
            }
        });
        // Must run before addTitle and addHint, which read displayUtil and contentLayout, both
        // assigned in bindViews.
        bindViews();
        addTitle(getString(R.string.eu_1_title));
        addHint(getString(R.string.eu_1_content));
        addTitle(getString(R.string.eu_2_title));
        addHint(getString(R.string.eu_2_content));
        // Runs after the two default title and hint pairs, so subclass content is appended below
        // them.
        setupContent();
        return rootView;
    }

    private void fadeIn() {
        // Starting at zero keeps any frame from being drawn at full opacity before the 300 ms
        // animation begins.
        rootView.setAlpha(0f);
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(rootView, View.ALPHA, 0f, 1f);
        fadeIn.setDuration(300);
        fadeIn.start();
    }

    protected void bindViews() {
        this.background = rootView.findViewById(R.id.bg);
        this.background.setBackgroundColor(backgroundColor);
        this.background.setClickable(clickable);
        this.mainBackground = rootView.findViewById(R.id.view_main_background);
        this.cautionIcon = rootView.findViewById(R.id.iv_caution);
        this.contentLayout = rootView.findViewById(R.id.layout_content);
        this.titleView = rootView.findViewById(R.id.tv_title);
        this.agreeButton = rootView.findViewById(R.id.btn_agree);
        this.learnMoreButton = rootView.findViewById(R.id.tv_learn_more);
        // Used by addTitle and addHint to turn dp margins into pixels.
        displayUtil = DisplayHelper.getInstance(getActivity());
        this.titleView.setText(getTitle());
        this.agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (agreeListener != null) {
                    agreeListener.onClick(v);
                }
            }
        });
        this.learnMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity is null once the fragment is detached; a tap then does nothing.
                if (getActivity() != null) {
                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(learnMoreUrl)));
                }
            }
        });
    }

    protected int getLayoutResId() {
        return R.layout.euro_consent_fragment;
    }

    protected abstract void setupContent();

    protected abstract String getTitle();

    protected void addTitle(String title) {
        // The style's text attributes are applied explicitly below; the context-free
        // setTextAppearance overload exists only from API 23.
        TextView titleView = new TextView(getActivity(), null, R.style.Alert_Title);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A 6 dp gap above each title, scaled to pixels for the screen density.
        layoutParams.topMargin = displayUtil.scaleDpToPx(6);
        titleView.setLayoutParams(layoutParams);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            titleView.setTextAppearance(R.style.Alert_Title);
        } else {
            titleView.setTextAppearance(getActivity(), R.style.Alert_Title);
        }
        titleView.setText(title);
        // If the layout has no layout_content view, the title is built but never shown.
        if (this.contentLayout != null) {
            this.contentLayout.addView(titleView);
        }
    }

    protected void addHint(String hint) {
        // Same construction as addTitle, using the hint style.
        TextView hintView = new TextView(getActivity(), null, R.style.Alert_Hint);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = displayUtil.scaleDpToPx(6);
        hintView.setLayoutParams(layoutParams);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hintView.setTextAppearance(R.style.Alert_Hint);
        } else {
            hintView.setTextAppearance(getActivity(), R.style.Alert_Hint);
        }
        hintView.setText(hint);
        // As in addTitle, a missing content layout drops the hint.
        if (this.contentLayout != null) {
            this.contentLayout.addView(hintView);
        }
    }

    /**
     * Can be set before or after the views exist, because the agree click reads the field at tap
     * time.
     */
    public void setAgreeListener(View.OnClickListener agreeListener) {
        this.agreeListener = agreeListener;
    }

    @Override
    public void detachFragment() {
        // Removal waits for the fade-out to end. commitAllowingStateLoss lets it proceed after
        // state is saved, and any exception, such as from a null activity once detached, is
        // printed and ignored.
        fadeOut(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                try {
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .remove(EUGDPRFragment.this)
                            .commitAllowingStateLoss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    private void fadeOut(AnimatorListenerAdapter listener) {
        rootView.setAlpha(0f);
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(rootView, View.ALPHA, 1f, 0f);
        // Same 300 ms duration as the fade-in.
        fadeOut.setDuration(300);
        fadeOut.addListener(listener);
        fadeOut.start();
    }

}
