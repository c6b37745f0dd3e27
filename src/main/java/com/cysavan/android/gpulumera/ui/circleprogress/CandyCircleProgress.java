/*
 * Sets up a ProgressBar whose indeterminate drawable is a ProgressDrawable, built with a stroke
 * width of 1.88 passed through DisplayHelper.dpToPx. Each constructor runs the same setup with the
 * application context, and detaching from the window stops that drawable's animation.
 */
package com.cysavan.android.gpulumera.ui.circleprogress;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.elvaren.base.display.DisplayHelper;

public class CandyCircleProgress extends ProgressBar {

    private ProgressDrawable mProgressDrawable;

    public CandyCircleProgress(Context context) {
        super(context);
        initCustomProgress(context.getApplicationContext());
    }

    public CandyCircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCustomProgress(context.getApplicationContext());
    }

    public CandyCircleProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCustomProgress(context.getApplicationContext());
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public CandyCircleProgress(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initCustomProgress(context.getApplicationContext());
    }

    private void initCustomProgress(Context context) {
        final float strokeWidth = 1.88f;
        // The converted width becomes the drawable's minimum stroke, which the drawable later
        // widens from its bounds.
        mProgressDrawable = new ProgressDrawable(DisplayHelper.getInstance(context).dpToPx(strokeWidth));
        setIndeterminateDrawable(mProgressDrawable);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mProgressDrawable != null) {
            mProgressDrawable.stop();
            mProgressDrawable = null;
        }
    }
}
