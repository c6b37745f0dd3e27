/*
 * Adds nothing to AppCompatImageView beyond the two standard constructors, so both code and layout
 * inflation can create it. Any turning uses the ordinary View rotation property.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Image view of the album cells (thumbnail and check mark); the cells turn it with the view's own
 * rotation.
 */
public class RotateImageView extends AppCompatImageView {

    public RotateImageView(Context context) {
        super(context);
    }

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
