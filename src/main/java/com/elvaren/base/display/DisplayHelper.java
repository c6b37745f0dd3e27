/*
 * Converts dp, sp and dimension resources to pixels, rescales them by a screen ratio, and uses the
 * results to size, style and lay out views and text. One application-wide instance, made under
 * LOCK, measures the default display when it is built: getDisplaySize reads the real size, splits
 * off the navigation bar height, and passes the width to calculateRatio, which sets ratio and
 * customRatio. The constructor then turns on useScaling when ratio exceeds 1. The scale helpers
 * multiply by ratio, while the text styling methods, getDimenSize and scaleView also check
 * useScaling. The static view helpers only rewrite layout params, and many public methods near the
 * end are other names that call the ones above.
 */
package com.elvaren.base.display;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.DimenRes;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.elvaren.base.util.FontHelper;
import com.elvaren.base.util.Log2.Logger2;

import java.lang.reflect.Method;

public class DisplayHelper {
    /**
     * Shared instance, read and written only inside blocks synchronized on LOCK.
     */
    protected static DisplayHelper instance;
    protected static final Object LOCK = new Object();

    /**
     * When true, the scale methods log each conversion they make.
     */
    protected boolean debugLog = false;

    /**
     * Screen size without the navigation bar; getCachedScreenSize fills it on first use and init
     * replaces it.
     */
    protected Point screenSize;
    /**
     * Real height minus metrics height from the last getDisplaySize call; it keeps its previous
     * value when the real height is not larger.
     */
    protected int navigationBarHeight;

    /**
     * True when calculateRatio found the measured width off the reference by more than 1e-6.
     */
    protected boolean customRatio;
    /**
     * Set only in the constructor. Later changes to ratio through init, calculateRatio or setRatio
     * leave it unchanged.
     */
    protected boolean useScaling = false;

    /**
     * Multiplier for scaled sizes, where 1 means no scaling; it is 0 only until the constructor's
     * measurement runs.
     */
    private float ratio = 0f;

    /**
     * getInstance passes the application context here, so the singleton keeps no activity alive.
     */
    protected final Context context;

    protected DisplayHelper(Context context) {
        this.context = context;
        // Measuring the screen here also sets ratio, through getDisplaySize and calculateRatio,
        // before the check below reads it.
        getCachedScreenSize();

        // Only a ratio above 1 turns on useScaling, which gates dimen-based text sizing,
        // getDimenSize and scaleView; at ratio 1 or below those keep layout sizes.
        if (getRatio() > 1.0f) {
            useScaling = true;
        }
    }

    /**
     * Creates the instance on the first call; later calls ignore their context and return the same
     * object.
     */
    public static DisplayHelper getInstance(Context context) {
        synchronized (LOCK) {
            if (instance == null) {

                instance = new DisplayHelper(context.getApplicationContext());
            }

            return instance;
        }
    }

    /**
     * Returns null until getInstance(Context) or from has run once.
     */
    public static DisplayHelper getInstance() {
        synchronized (LOCK) {
            return instance;
        }
    }

    /**
     * The first call measures and caches the size; later calls return the same Point object, so a
     * caller that modifies it changes the cached size.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public Point getCachedScreenSize() {
        if (screenSize == null)
            screenSize = getScreenSize();

        return screenSize;
    }

    public Point getScreenSize() {
        return getDisplaySize(false);
    }

    /**
     * Each call also overwrites navigationBarHeight when a bar is found and recomputes ratio from
     * the width.
     */
    public Point getDisplaySize(boolean withNavBar) {
        Point point = new Point();
        Display display = getDefaultDisplay2();
        int realWidth = 0, realHeight = 0;
        int oriHeight = 0;

        try {
            // getMetrics gives the height of the app area without the navigation bar; if it
            // throws, oriHeight stays 0.
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            oriHeight = metrics.heightPixels;
        } catch (Exception e) {
        }

        // From API 17, getRealSize gives the full size including system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(point);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // On API 14 to 16 the raw size comes from getRawHeight and getRawWidth, looked up by
            // reflection; if that fails, the plain width and height are used and an error is
            // logged.
            try {
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                realWidth = (Integer) mGetRawW.invoke(display);
                realHeight = (Integer) mGetRawH.invoke(display);
            } catch (Exception e) {
                realWidth = display.getWidth();
                realHeight = display.getHeight();
                Logger2.error("Couldn't use reflection to get the real display metrics.");
            }

            point.set(realWidth, realHeight);
        }
        else {
            // Older APIs only offer the plain width and height.
            point.set(display.getWidth(), display.getHeight());
        }

        // the part of the real size beyond the metrics height is taken as the navigation bar
        if (point.y > oriHeight) {
            // Example: a real size of 1080 x 1920 with a metrics height of 1794 gives
            // navigationBarHeight 126 and, without withNavBar, a returned size of 1080 x 1794. If
            // getMetrics failed, oriHeight is 0, so the whole height counts as the bar and y
            // becomes 0.
            navigationBarHeight = point.y - oriHeight;
            if (withNavBar == false) {
                point.y = oriHeight;
            }
        }

        // Ratio follows point.x, the current width, so a measurement taken in landscape scales by
        // the long side.
        updateRatio(point);

        return point;
    }

    /**
     * Value from the most recent getDisplaySize call, or 0 if no call has found a bar.
     */
    public int getNavigationBarHeight() {
        return navigationBarHeight;
    }

    protected void updateRatio(Point point) {
        calculateRatio(point.x);
    }

    /**
     * Divides dpToPx(50) by the given size and compares the result with the constant below. If the
     * two differ by more than 1e-6, ratio becomes the constant divided by that fraction; otherwise
     * it is exactly 1. Example: density 2 and width 800 give 100 / 800 = 0.125, so ratio =
     * 0.1388888888 / 0.125 ≈ 1.111 and customRatio is true.
     */
    public void calculateRatio(int widthOrHeightSize) {
        float targetSizeOfForSixty = dpToPx(50.0f);
        float shotDpi = 0.1388888888f;
        ratio = targetSizeOfForSixty / widthOrHeightSize;
        if (Math.abs(ratio - shotDpi) > 1e-06f) {
            customRatio = true;
            ratio = shotDpi / ratio;
        } else {
            customRatio = false;
            ratio = 1.0f;
        }

        // Logs at error level on every call, whatever debugLog is set to.
        Logger2.error("DisplayHelper calJPGuideSize" + targetSizeOfForSixty + " / " + widthOrHeightSize + " targetRatio : " + ratio + " diff ratio :  + " + Math.abs(ratio - shotDpi));
    }

    /**
     * Multiplies the value as given by ratio and applies no density, unlike scaleDp, so a pixel
     * input stays in pixels.
     */
    public float convertJpToPx(float dp) {
        if (ratio == 1) {
            return dp;
        }

        if (debugLog) {
            Logger2.error("DisplayHelper convertJPPXtoPX(float fromPixel) : " + (ratio * dp) + " = " + dp + " * " + ratio + " from " + dp + "px");
        }

        return dp * ratio;
    }

    /**
     * Converts dp to pixels by density, then multiplies by ratio; the result is not rounded.
     */
    public float scaleDp(float dp)
    {
        float tempDp = dpToPx(dp);

        if (ratio == 1.0f) {
            return tempDp;
        }

        return tempDp * ratio;
    }

    /**
     * Rounds twice, once after the density conversion and again after scaling. Example: 15 dp at
     * density 1.5 gives 22.5, which rounds to 23; 23 times 1.111 is 25.56, which rounds to 26.
     * scaleDpToPxExact gives 25 for the same input.
     */
    public int scaleDpToPx(int dp)
    {
        float tempDp = Math.round(dpToPx(dp));

        if (ratio == 1.0f) {
            return Math.round(tempDp);
        }

        if (debugLog) {
            Logger2.error("DisplayHelper convertJPDPtoPX(int fromDp) : " + Math.round(ratio * tempDp) + " = " + tempDp + " * " + ratio + " from "
                    + dp + "dp");
        }

        return Math.round(tempDp * ratio);
    }

    /**
     * Rounds only once, after scaling the unrounded pixel value.
     */
    public int scaleDpToPxExact(float dp)
    {
        float tempDp = dpToPx(dp);
        if (ratio != 1) {
            if (debugLog) {
                Logger2.error("DisplayHelper convertJPDPtoPX(float fromDp) : " + Math.round(ratio * tempDp) + " = " + tempDp + " * " + ratio + " : " + dp + "dp");
            }

            return Math.round(ratio * tempDp);
        }

        return Math.round(tempDp);
    }

    /**
     * getDimensionPixelOffset truncates the dimension to whole pixels before scaling. A scaled
     * value is then rounded, while an unscaled one is returned as the truncated offset.
     */
    public float scaleDimenIdToPx(int dimenId)
    {
        float dimenOffset = context.getResources().getDimensionPixelOffset(dimenId);

        if (ratio != 1)
        {
            if ( debugLog ) {
                Logger2.error("DisplayHelper convertJPDPtoPXFromDimenId(int dimenId) :  " + Math.round(ratio * dimenOffset) + " = "+ dimenOffset +" * "+ ratio +" from dimenId : "+ dimenId);
            }

            dimenOffset = Math.round(ratio * dimenOffset);
        }

        return dimenOffset;
    }

    /**
     * A textSize of -1 keeps the view's current size and only sets the app font and zero drawable
     * padding; any other value is applied as raw pixels.
     */
    protected void applyTextStyle(TextView textView, float textSize) {
        if (textView != null) {
            textView.setCompoundDrawablePadding(0);
            textView.setTypeface(FontHelper.getFont(context));
            if (textSize != -1) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        }
    }

    /**
     * With useScaling off, the size set by the layout is left untouched.
     */
    public void setTextSizeFromDimen(TextView textView, @DimenRes int dimenId) {
        if (textView != null) {

            if (useScaling == false) {
                return;
            }

            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleDimenIdToPx(dimenId));
        }
    }

    /**
     * Both paths set the typeface on each non-null view. Only the scaling path also sets a pixel
     * size, computed once from the dimen and shared by all views.
     */
    public void applyTypefaceAndSize(Typeface typeface, @DimenRes int dimenId, TextView... texts) {
        if (useScaling == false)
        {
            int count = texts.length;
            for (int i = 0; i < count; i++) {
                if (texts[i] != null) {
                    texts[i].setTypeface(typeface);
                }
            }
        }
        else
        {
            float textSize = scaleDimenIdToPx(dimenId);

            for (TextView t : texts) {
                if ( t != null ) {
                    t.setTypeface(typeface);
                    t.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }
            }
        }
    }

    /**
     * Uses the context's current display metrics, so the result follows the density and not the
     * measured screen size.
     */
    public float dpToPx(float dp) {
        Resources r = context.getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * Works like dpToPx but in sp units, so the user's font scale is included.
     */
    public float spToPx(float sp) {
        Resources r = context.getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, r.getDisplayMetrics());
    }

    @SuppressWarnings("deprecation")
    protected final Display getDefaultDisplay2() {
        WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay();
    }

    public boolean isCustomRatio() {
        return customRatio;
    }

    public float getRatio() {
        return ratio;
    }

    /**
     * The scaled path starts from the pixel offset truncated to an int; the unscaled path keeps
     * the fractional pixels from getDimension.
     */
    public float getDimenSize(@DimenRes int dimenId) {
        if (useScaling) {
            return scaleDimenIdToPx(dimenId);
        } else {
            return context.getResources().getDimension(dimenId);
        }
    }

    public static void setWidth(int width, View view) {
        if (view == null) {
            return;
        }

        // lp is not null-checked, so the view must already have layout params, for example from
        // being inflated into a parent.
        android.view.ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = width;
        // Setting the params back makes the view request a new layout; changing lp alone would
        // not.
        view.setLayoutParams(lp);
    }

    /**
     * A call with a single View picks the overload above; this one loops over the views and lets
     * that overload skip nulls.
     */
    public static void setWidth(int width, View... views) {
        for ( View v : views) {
            setWidth(width, v);
        }
    }

    public static void setHeight(int height, View view) {
        if (view == null) {
            return;
        }

        android.view.ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height = height;
        view.setLayoutParams(lp);
    }

    public static void setHeight(int height, View... views) {
        for ( View v : views) {
            setHeight(height, v);
        }
    }

    public static void setSize(int width, int height, View view) {
        if (view == null) {
            return;
        }

        android.view.ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = width;
        lp.height = height;
        view.setLayoutParams(lp);
    }

    public static void setMargins(int left, int top, int right, int bottom, View view)
    {
        // Also returns when the params are null, since instanceof is false for null.
        if (view == null || (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) == false) {
            return;
        }

        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        p.setMargins(left, top, right, bottom);
        view.setLayoutParams(p);
    }

    /** How applyMargin/setLabelStyle place the margin they are given. */
    public enum EffectType {
        NONE,
        MARGIN_TOP_AND_BOTTOM
    }

    public static DisplayHelper from(Context context) {
        return getInstance(context);
    }

    /** Measures the screen again, e.g. once an activity's window exists. */
    public void init() {
        screenSize = getScreenSize();
    }

    /**
     * Rounds to the nearest whole pixel; for example, 3 dp at density 1.5 is 4.5, which rounds to
     * 5.
     */
    public int dpToPx(int dp) {
        return Math.round(dpToPx((float) dp));
    }

    // Other names the code converts dp to whole pixels by.
    public int toPixel(int dp) {
        return dpToPx(dp);
    }

    public int toPx(int dp) {
        return dpToPx(dp);
    }

    public float toPx(float dp) {
        return dpToPx(dp);
    }

    public int dpToPixel(int dp) {
        return dpToPx(dp);
    }

    /**
     * Rounds like dpToPx(int) but accepts fractional dp.
     */
    public int convertDpToPixel(float dp) {
        return Math.round(dpToPx(dp));
    }

    public float getPixel(int dp) {
        return dpToPx((float) dp);
    }

    public float scaleToDisplay(float dp) {
        return dpToPx(dp);
    }

    /** A size in dp, or a pixel size, scaled to this screen's ratio. */
    public int getScaledSize(int dp) {
        return scaleDpToPx(dp);
    }

    public float getScaledSize(float px) {
        return convertJpToPx(px);
    }

    public float scaleDpToPx(float dp) {
        return scaleDp(dp);
    }

    /**
     * Treats sp as dp: the density-based conversion in scaleDp leaves out the user's font scale.
     */
    public float getScaledFontSize(float sp) {
        return scaleDp(sp);
    }

    public float toFontSize(int sp) {
        return scaleDp(sp);
    }

    // Other names of getDimenSize and scaleDimenIdToPx.
    public float getDimension(@DimenRes int dimenId) {
        return getDimenSize(dimenId);
    }

    public float getDimen(@DimenRes int dimenId) {
        return getDimenSize(dimenId);
    }

    public float getDimensionSize(@DimenRes int dimenId) {
        return getDimenSize(dimenId);
    }

    public float getDimensionPixel(@DimenRes int dimenId) {
        return getDimenSize(dimenId);
    }

    public float getScaledDimension(@DimenRes int dimenId) {
        return scaleDimenIdToPx(dimenId);
    }

    public boolean isScaled() {
        return useScaling;
    }

    public boolean needsResize() {
        return useScaling;
    }

    public float getScale() {
        return getRatio();
    }

    /**
     * Replaces the multiplier for later conversions; useScaling and customRatio keep their values.
     */
    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    /** At least 600 dp on the short side. */
    public boolean isTablet() {
        // Uses the cached size, which excludes the navigation bar. Example: 1200 x 1920 at density
        // 2 has a short side of 600 dp, which counts as a tablet.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Point size = getCachedScreenSize();
        return Math.min(size.x, size.y) / metrics.density >= 600;
    }

    public boolean isLargeDisplay() {
        return isTablet();
    }

    public boolean isLargeScreen() {
        return isTablet();
    }

    /** Narrower than the reference width the dimensions were drawn for. */
    public boolean isSmallScreen() {
        return getRatio() < 1.0f;
    }

    /** Taller than 16:9. */
    public boolean isTallScreen() {
        Point size = getCachedScreenSize();
        // Cross-multiplies instead of dividing. Example: 1080 x 2160 gives 19440 > 17280, so true.
        // Exactly 16:9, such as 1080 x 1920, gives 17280 against 17280 and is not taller. The
        // cached height excludes the navigation bar.
        return Math.max(size.x, size.y) * 9 > Math.min(size.x, size.y) * 16;
    }

    // Other names of applyTypefaceAndSize.
    public void applyTextStyle(Typeface typeface, @DimenRes int dimenId, TextView... texts) {
        applyTypefaceAndSize(typeface, dimenId, texts);
    }

    public void applyFont(Typeface typeface, @DimenRes int dimenId, TextView... texts) {
        applyTypefaceAndSize(typeface, dimenId, texts);
    }

    public void applyTextSize(Typeface typeface, @DimenRes int dimenId, TextView... texts) {
        applyTypefaceAndSize(typeface, dimenId, texts);
    }

    public void applyTypeface(Typeface typeface, @DimenRes int dimenId, TextView... texts) {
        applyTypefaceAndSize(typeface, dimenId, texts);
    }

    public void setTextSize(Typeface typeface, @DimenRes int dimenId, TextView... texts) {
        applyTypefaceAndSize(typeface, dimenId, texts);
    }

    public void setFontSize(Typeface typeface, @DimenRes int dimenId, TextView... texts) {
        applyTypefaceAndSize(typeface, dimenId, texts);
    }

    public void setFontSizes(Typeface typeface, @DimenRes int dimenId, TextView... texts) {
        applyTypefaceAndSize(typeface, dimenId, texts);
    }

    /**
     * Gives each label the app font and, by type, the margin; a negative text size keeps the
     * size the layout set.
     */
    public void applyMargin(int margin, EffectType type, float textSize, TextView... views) {
        for (TextView view : views) {
            if (view == null) {
                continue;
            }
            // Any negative size becomes -1, which applyTextStyle treats as keeping the current
            // size.
            applyTextStyle(view, textSize < 0 ? -1 : textSize);
            // With NONE, or when the params are not MarginLayoutParams, margins are left alone;
            // left and right margins are never changed.
            if (type == EffectType.MARGIN_TOP_AND_BOTTOM && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                p.topMargin = margin;
                p.bottomMargin = margin;
                view.setLayoutParams(p);
            }
        }
    }

    public void setLabelStyle(int margin, EffectType type, float textSize, TextView... views) {
        applyMargin(margin, type, textSize, views);
    }

    /** Scales the view's fixed layout width and height by the screen ratio. */
    public void scaleView(View view) {
        // Each call multiplies again, so calling it twice on one view scales the view twice.
        if (view == null || view.getLayoutParams() == null || useScaling == false) {
            return;
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Only positive sizes are scaled, so MATCH_PARENT, WRAP_CONTENT and 0 keep their meaning.
        // Example: 90 px at ratio 1.111 becomes 100.
        if (lp.width > 0) lp.width = Math.round(lp.width * ratio);
        if (lp.height > 0) lp.height = Math.round(lp.height * ratio);
        view.setLayoutParams(lp);
    }

    public void adjustView(View view) {
        scaleView(view);
    }

    // Other names of setWidth, setHeight, setSize and setMargins.
    public static void setWidths(int width, View... views) {
        setWidth(width, views);
    }

    public static void applySize(int width, View... views) {
        setWidth(width, views);
    }

    /**
     * Sets only the height; the three-argument overload below sets both width and height.
     */
    public static void setViewSize(int height, View view) {
        setHeight(height, view);
    }

    public static void resizeView(int height, View view) {
        setHeight(height, view);
    }

    public static void setViewSize(int width, int height, View view) {
        setSize(width, height, view);
    }

    /**
     * Sets the four margins, not the layout size.
     */
    public static void setViewLayout(int left, int top, int right, int bottom, View view) {
        setMargins(left, top, right, bottom, view);
    }
}
