/*
 * Wraps each bitmap set on it in a RoundedBitmapDrawable with oval on before handing it to the
 * image view.
 */
package com.elvaren.base.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * An image view that shows its bitmap cut to a circle.
 */
public class RoundedImageView extends AppCompatImageView {

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Only bitmaps set this way are rounded; a null bitmap clears the image instead of
        // building a drawable.
        setImageDrawable(bm == null ? null : new RoundedBitmapDrawable(bm).setOval(true));
    }
}
