/*
 * Builds its arguments once in newFragment. init then shows the title from a string resource and
 * moves the placement's ad view into the ad frame. findViews caches the views that init and
 * startDownload use, so it has to run first. A tap starts a two-second animator that counts the
 * progress bar from zero to its max. The optional external listener is added before the fragment's
 * own end listener, and then remove closes the screen. setDownloadCompleteListener only takes
 * effect if called before the tap.
 */
package com.cysavan.android.gpulumera.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.ad.AdManager;
import com.cysavan.android.gpulumera.base.CandyFragment;

/**
 * The download screen of a locked item set (FragmentAbs): the set's name and an ad of the given
 * placement; the download button runs the progress bar (the set ships with the app), then the
 * listener hears the end and the screen closes.
 */
public class DownloadWithAdFragment extends CandyFragment {
    /**
     * Argument keys: newFragment stores both values under them and init reads them back, so the
     * two places must stay in step.
     */
    private static final String ARG_TEXT = "textRes";
    private static final String ARG_PLACEMENT = "placement";
    private static final long DOWNLOAD_MS = 2000;

    private AnimatorListenerAdapter completeListener;
    private ValueAnimator download;
    private TextView titleText;
    private FrameLayout adFrame;
    private ProgressBar progressBar;
    private View downloadButton;

    public static DownloadWithAdFragment newFragment(int textRes, String placement) {
        DownloadWithAdFragment fragment = new DownloadWithAdFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TEXT, textRes);
        args.putString(ARG_PLACEMENT, placement);
        fragment.setArguments(args);
        return fragment;
    }

    public void setDownloadCompleteListener(AnimatorListenerAdapter listener) {
        completeListener = listener;
    }

    public boolean isDownloading() {
        // False before the first tap and after the animator ends or is cancelled. This is what
        // lets startDownload ignore repeated taps while one is running.
        return download != null && download.isRunning();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_download_with_ad;
    }

    @Override
    protected void findViews(View root) {
        titleText = root.findViewById(R.id.tv_download_title);
        adFrame = root.findViewById(R.id.frame_ad);
        progressBar = root.findViewById(R.id.pb_download);
        downloadButton = root.findViewById(R.id.btn_download);
    }

    @Override
    protected void init() {
        titleText.setText(getArguments().getInt(ARG_TEXT));
        View ad = AdManager.getInstance().getAdView(getContext(), getArguments().getString(ARG_PLACEMENT));
        if (ad != null) {
            // A view can have only one parent, so the ad is taken out of any earlier container
            // before it is added here. A null ad leaves the frame empty.
            if (ad.getParent() instanceof ViewGroup) {
                ((ViewGroup) ad.getParent()).removeView(ad);
            }
            adFrame.addView(ad);
        }
        downloadButton.setOnClickListener(v -> startDownload());
    }

    private void startDownload() {
        if (isDownloading()) {
            return;
        }
        // Disabling the button blocks further taps for the two seconds, on top of the
        // isDownloading check.
        downloadButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        // The animator runs from 0 to the bar's own max. With max 100, each update sets the bar to
        // the animated integer, ending at 100.
        download = ValueAnimator.ofInt(0, progressBar.getMax()).setDuration(DOWNLOAD_MS);
        download.addUpdateListener(a -> progressBar.setProgress((int) a.getAnimatedValue()));
        if (completeListener != null) {
            // Added before the fragment's own end listener below, so both hear the same end of the
            // animation.
            download.addListener(completeListener);
        }
        download.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                remove();
            }
        });
        download.start();
    }
}
