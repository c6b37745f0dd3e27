/*
 * Builds an activity's list of mode fragments, given their index-selection listener.
 */
package com.cysavan.android.gpulumera.camera;

import android.app.Activity;

import java.util.List;

public interface PageProvider
    {
    List<CameraModeFragment> createPages(Activity activity, CameraModeFragment.OnIndexSelectedListener listener);
    }
