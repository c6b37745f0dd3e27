/*
 * Adds nothing to AppCompatTextView beyond the two standard constructors, so both code and layout
 * inflation can create it. Any turning uses the ordinary View rotation property.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * Text view of the camera screen's labels (timer, rotated hints); the screen turns it with the
 * view's own rotation.
 */
public class RotateTextView extends AppCompatTextView {

    public RotateTextView(Context context) {
        super(context);
    }

    public RotateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
