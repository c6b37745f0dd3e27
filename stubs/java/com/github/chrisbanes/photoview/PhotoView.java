/*
 * Stand-in for PhotoView's zoomable ImageView (chrisbanes PhotoView is not served). The app puts
 * a PhotoViewAttacher on it, which does the zooming.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class PhotoView extends AppCompatImageView {

    /**
     * Unlike the library's PhotoView, which makes its own PhotoViewAttacher and sets the MATRIX
     * scale type when it is built, these constructors add nothing to AppCompatImageView.
     */
    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
