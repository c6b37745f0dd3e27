package com.elvaren.base.fragment;

import android.graphics.Point;

/**
 * Static configuration shared by the base fragments and views.
 */
public class BaseConfig {
    /** The shared preferences file the app's settings and recent stickers live in. */
    public static final String PREFERENCE_NAME = "app_preferences";

    /** Screen size, measured once by the first view that needs it. */
    public static Point displaySize;

    /** Default size in px of a floating button. */
    public static int defaultBtnSize = 150;

    /** Imported as FragmentConfig by other files. */
    public static class FragmentConfig extends BaseConfig {}
}
