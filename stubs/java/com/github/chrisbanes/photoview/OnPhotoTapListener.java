/*
 * Stand-in for PhotoView's tap callback (chrisbanes PhotoView is not served): x and y are the
 * tap's position within the shown image, from 0 to 1.
 */
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {
    void onPhotoTap(ImageView view, float x, float y);
}
