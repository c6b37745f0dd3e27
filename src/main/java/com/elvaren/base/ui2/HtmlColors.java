/*
 * Color themes and helpers that turn marked-up strings into colored Spanned text. On the static
 * side, fromResourceHtml loads a string resource and toColoredHtml swaps markers for font tags
 * using the theme's hex code, which Theme.getHexCode gets from toHexString. On the instance side,
 * the class keeps the current color and per-view listeners. applyColor passes a color to each
 * listener, and ColorAnimatorListener calls it on every animation frame.
 */
package com.elvaren.base.ui2;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.Html;
import android.text.Spanned;
import android.view.View;

import com.elvaren.base.util.Log2;

import java.util.HashMap;
import java.util.Map;

public class HtmlColors {

    @ColorInt
    int currentColor;

    /**
     * May be null, in which case applyColor does nothing.
     */
    private HashMap<View, ColorListener> viewTints;

    private Theme theme;

    /**
     * Without a theme, the ERROR color is returned.
     */
    public int getColor() {
        if (theme != null) {
            return theme.getColor();
        }
        return Theme.ERROR.getColor();
    }

    public void applyColor(@ColorInt int color) {
        if (viewTints != null) {
            for (Map.Entry<View, ColorListener> entry : viewTints.entrySet()) {
                ColorListener listener = entry.getValue();
                applyColorToListener(listener, color);
            }
        }
    }

    private void applyColorToListener(ColorListener colorListener, @ColorInt int color) {
        if (colorListener != null) {
            colorListener.onColorChanged(color);
        }
    }

    /**
     * Replaces the markers "-=" / "=-" with a colored font span and "_=" with a line break.
     */
    @Nullable
    public static Spanned toColoredHtml(String html, @Nullable Theme theme) {
        if (html == null) {
            return null;
        }
        if (theme == null) {
            theme = Theme.CAMERA; // Set default to CAMERA theme.
        }
        // With CAMERA, "Tap -=here=-_=now" becomes "Tap <font color='#454545'>here</font><br
        // />now"; the inserted tags contain none of the three markers, so later replacements
        // cannot alter them.
        String coloredHtml = html.replace("-=", "<font color='#" + theme.getHexCode() + "'>").replace("=-", "</font>").replace("_=", "<br />");
        return Html.fromHtml(coloredHtml);
    }

    @Nullable
    public static Spanned fromResourceHtml(Context context, @StringRes int resourceId, @Nullable Theme theme) {
        String html = null;
        if (context == null) {
            return null;
        }
        // An unknown resource id throws; html then stays null and toColoredHtml returns null.
        try {
            html = context.getString(resourceId);
        } catch (Exception e) {
            Log2.debug("Sam", "");
        }
        return toColoredHtml(html, theme);
    }

    /** fromResourceHtml under the name CandyDialog calls. */
    @Nullable
    public static Spanned getSpanned(Context context, @StringRes int resourceId, @Nullable Theme theme) {
        return fromResourceHtml(context, resourceId, theme);
    }

    @Nullable
    public static String toHexString(@ColorInt int color) {
        try {
            // Masks off the alpha byte and zero-pads to six upper-case hex digits: 0xFFF7A8A8
            // gives "F7A8A8".
            return String.format("%06X", (0xFFFFFF & color));
        } catch (Exception e) {
            Log2.debug("Sam", "Exception : " + e.toString());
            return null;
        }
    }

    private interface ColorListener {
        void onColorChanged(int color);
    }

    /**
     * Each constant returns a fixed, fully opaque ARGB color.
     */
    public enum Theme {
        CAMERA {
            @Override
            @ColorInt
            public int getColor() {
                return 0xFF454545;
            }
        }, BEAUTY {
            @Override
            @ColorInt
            public int getColor() {
                return 0xFFF7A8A8;
            }
        }, VIDEO {
            @Override
            @ColorInt
            public int getColor() {
                return 0xFFB892D0;
            }
        }, ERROR {
            @Override
            public int getColor() {
                return 0xFFFF0000;
            }
        };

        @ColorInt
        public abstract int getColor();

        @Nullable
        public String getHexCode() {
            return HtmlColors.toHexString(getColor());
        }
    }
}
