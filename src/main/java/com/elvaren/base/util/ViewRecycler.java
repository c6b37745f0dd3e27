/*
 * recycle walks a view tree depth-first, dropping drawable callbacks and image drawables, then
 * empties each group. The List and SparseArray forms run it for every view still referenced, then
 * clear the collection.
 */
package com.elvaren.base.util;

import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Lets go of a screen's views when it is destroyed: drawables are unhooked from their views and
 * view groups emptied, so their bitmaps can be collected.
 */
public class ViewRecycler {

    public static void recycle(View view) {
        if (view == null) {
            return;
        }
        Drawable background = view.getBackground();
        if (background != null) {
            // Without this the drawable keeps a reference back to the view as its callback.
            background.setCallback(null);
        }
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            if (imageView.getDrawable() != null) {
                imageView.getDrawable().setCallback(null);
            }
            imageView.setImageDrawable(null);
        }
        // AdapterView is skipped because its removeAllViews throws UnsupportedOperationException;
        // its children are left as they are.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            // Children are recycled before removeAllViews, which would otherwise leave nothing to
            // walk.
            for (int i = 0; i < group.getChildCount(); i++) {
                recycle(group.getChildAt(i));
            }
            group.removeAllViews();
        }
    }

    public static void recycle(List<WeakReference<View>> views) {
        if (views == null) {
            return;
        }
        for (WeakReference<View> ref : views) {
            // A cleared reference yields null, which recycle(View) returns on.
            recycle(ref.get());
        }
        views.clear();
    }

    public static void recycle(SparseArray<WeakReference<View>> views) {
        if (views == null) {
            return;
        }
        for (int i = 0; i < views.size(); i++) {
            recycle(views.valueAt(i).get());
        }
        views.clear();
    }
}
