/*
 * Builds two hidden mode pages, photo then video, titled from string resources and sharing one
 * listener.
 */
package com.cysavan.android.gpulumera.camera;

import android.app.Activity;

import com.cysavan.android.gpulumera.R;

import java.util.ArrayList;
import java.util.List;

public class ShotModePageProvider implements PageProvider {
    @Override
    public List<CameraModeFragment> createPages(Activity activity, CameraModeFragment.OnIndexSelectedListener listener) {
        final List<CameraModeFragment> pages = new ArrayList<CameraModeFragment>();

        PageOptions photoOptions = new PageOptions();
        photoOptions.setTitle(activity.getString(R.string.camera_shot_mode_photo));
        photoOptions.setHidden(true);
        // The listener is attached after newInstance creates the fragment; it is not carried in
        // the options.
        CameraModeFragment modePage = CameraModeFragment.newInstance(photoOptions);
        modePage.setListener(listener);
        pages.add(modePage);

        // Order matters: the pager adapter stamps each fragment with its list position, so photo
        // is index 0 and video is index 1.
        PageOptions videoOptions = new PageOptions();
        videoOptions.setTitle(activity.getString(R.string.camera_shot_mode_video));
        videoOptions.setHidden(true);
        modePage = CameraModeFragment.newInstance(videoOptions);
        modePage.setListener(listener);
        pages.add(modePage);
        return pages;
    }
}
