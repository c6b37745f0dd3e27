/*
 * Loads the app's typefaces from font files in the assets folder on first request and keeps each
 * one in a static field, so later calls reuse the same Typeface object. A failed load falls back
 * to Typeface.DEFAULT and caches that, so the asset is not tried again. The role-named getters
 * just map to one of the loaders. The bold face is derived from the regular one rather than read
 * from a file.
 */
package com.elvaren.base.util;

import android.content.Context;
import android.graphics.Typeface;

public class FontHelper {
    /**
     * The fields are public and start null. Setting one back to null makes the next getter load it
     * again.
     */
    public static Typeface ultraLightFont = null;
    public static Typeface regularFont = null;
    public static Typeface condensedFont = null;
    public static Typeface thinFont = null;
    public static Typeface boldFont = null;

    public static Typeface getUltraLightTypeface(Context context) {

        // The context is used only on the first, loading call; once the field is set it is
        // ignored.
        if (ultraLightFont == null) {

            try {
                ultraLightFont = Typeface.createFromAsset(context.getAssets(),
                        "fonts/AN-UltLt.otf");
            } catch (RuntimeException re) {

                // createFromAsset raises a RuntimeException when the asset is missing or cannot be
                // read as a font.
                ultraLightFont = Typeface.DEFAULT;
            }

        }
        return ultraLightFont;

    }

    public static Typeface getRegularTypeface(Context context) {

        if (regularFont == null) {

            try {
                regularFont = Typeface.createFromAsset(context.getAssets(),
                        "fonts/AN-Regular.otf");
            } catch (RuntimeException re) {

                regularFont = Typeface.DEFAULT;
            }

        }
        return regularFont;

    }

    public static Typeface getCondensedTypeface(Context context) {

        if (condensedFont == null) {

            try {
                condensedFont = Typeface.createFromAsset(context.getAssets(),
                        "fonts/AN-Cn.otf");
            } catch (RuntimeException re) {

                condensedFont = Typeface.DEFAULT;
            }

        }
        return condensedFont;

    }

    public static Typeface getThinTypeface(Context context) {

        if (thinFont == null) {

            try {
                thinFont = Typeface.createFromAsset(context.getAssets(),
                        "fonts/AS-Thin.otf");
            } catch (RuntimeException re) {

                thinFont = Typeface.DEFAULT;
            }

        }
        return thinFont;

    }

    // The faces the code asks for by role, over the four font files above.
    public static Typeface getTypeface(Context context) {
        return getRegularTypeface(context);
    }

    public static Typeface getFont(Context context) {
        return getRegularTypeface(context);
    }

    public static Typeface getDefaultTypeface(Context context) {
        return getRegularTypeface(context);
    }

    public static Typeface getPrimaryFont(Context context) {
        return getRegularTypeface(context);
    }

    public static Typeface getSecondaryFont(Context context) {
        return getUltraLightTypeface(context);
    }

    public static Typeface getDateTypeface(Context context) {
        return getCondensedTypeface(context);
    }

    public static Typeface getBoldTypeface(Context context) {
        if (boldFont == null) {
            // Built from whatever getRegularTypeface returns, so if that fell back to the default
            // face this is the default face in bold.
            boldFont = Typeface.create(getRegularTypeface(context), Typeface.BOLD);
        }
        return boldFont;
    }
}
