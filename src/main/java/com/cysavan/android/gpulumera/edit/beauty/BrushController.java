/*
 * Holds the state for a brush-based touch-up. This includes eye positions and a brush size taken
 * from a Play services Face. It also holds a skin color sampled from the image, which the native
 * JPBeauty engine must accept as skin. The engine loads asynchronously: on success it stores the
 * source bitmap and prepares dark-circle processing; on failure it posts an EditOptionsItem and is
 * dropped. Strokes are kept as parallel lists of paths and paints. strokeCount is a cursor within
 * them that stepBack and stepForward move without removing entries.
 */
package com.cysavan.android.gpulumera.edit.beauty;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.crashlytics.android.Crashlytics;
import com.getkeepsafe.relinker.ReLinker;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;
import com.elvaren.base.util.EventBus;
import com.cysavan.android.gpulumera.edit.EditOptions;
import com.cysavan.android.jni.JPBeauty;

import java.util.ArrayList;

public class BrushController {
    private float brushSize;
    private Point leftEye, rightEye;
    private BlurMaskFilter blurFilter;
    private JPBeauty beautyEngine;
    private int red, green, blue;

    private final int maxStrokes = 10;
    /**
     * Cursor into the stroke lists, kept between 0 and their size by stepBack and stepForward.
     */
    private int strokeCount;
    private ArrayList<Path> paths = new ArrayList<Path>();
    private ArrayList<Paint> paints = new ArrayList<Paint>();

    public BrushController(Context context, final Bitmap sourceBitmap) {
        initBlurFilter();
        beautyEngine = new JPBeauty(context, new ReLinker.LoadListener() {
            @Override
            public void success() {
                // The bitmap is stored only if it is still usable when the library finishes
                // loading.
                if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                    if (beautyEngine != null) {
                        beautyEngine.storeBitmap(sourceBitmap, false);
                        beautyEngine.initDarkCircle();
                    }
                }
            }

            @Override
            public void failure(Throwable t) {
                // Posts an EditOptionsItem so listeners learn the engine could not load. After this the
                // engine is null, and skin sampling stops accepting colors.
                EventBus.getInstance().post(new EditOptions.EditOptionsItem());
                Crashlytics.logException(t);
                if (beautyEngine != null) {
                    beautyEngine.release();
                }
                beautyEngine = null;
            }
        });
    }

    private void initBlurFilter() {
        // Normal blur with a 15 px radius.
        blurFilter = new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL);
    }

    /**
     * Brush size is a seventh of the face width; for example, 210 px gives 30. Eye points found in
     * an earlier face are kept if this face lacks them, and true is returned only when both are
     * known.
     */
    public boolean updateEyePoints(Face face) {
        if (face == null)
            return false;
        brushSize = face.getWidth() / 7;
        for (Landmark l : face.getLandmarks()) {
            switch (l.getType()) {
                case Landmark.LEFT_EYE:
                    leftEye = new Point((int) l.getPosition().x, (int) l.getPosition().y);
                    break;
                case Landmark.RIGHT_EYE:
                    rightEye = new Point((int) l.getPosition().x, (int) l.getPosition().y);
                    break;
            }
        }
        return leftEye != null && rightEye != null;
    }

    // Keeps the brightest sampled color that the engine accepts as skin
    public void sampleColor(Bitmap bitmap, int x, int y, boolean isLeft) {
        // Rejects row and column 0 and anything at or past the edge; the bitmap must be non-null.
        if (x <= 0 || x >= bitmap.getWidth() || y <= 0 || y >= bitmap.getHeight())
            return;
        int color = bitmap.getPixel(x, y);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        // Keeps only a brighter sample by comparing channel sums. The white reset color (sum 765)
        // lets any pixel through to the skin test. For example, a current sum of 470 (200, 150,
        // 120) and a sample summing to 500 proceed to the test.
        if (red + green + blue >= r + g + b && red + green + blue != (255 * 3))
            return;
        // Without the engine, the color never changes.
        if (beautyEngine != null) {
            if (beautyEngine.isSkin(r, g, b)) {
                red = r;
                green = g;
                blue = b;
            }
        }
    }

    /**
     * Returns black until resetColor or a first accepted sample sets the channels.
     */
    public int getColor() {
        return Color.rgb(red, green, blue);
    }

    public void resetColor() {
        // White serves as the reset value that sampleColor treats as empty.
        red = green = blue = 255;
    }

    /**
     * Undo only moves the cursor; the stroke stays in the lists.
     */
    public void stepBack() {
        if (strokeCount != 0)
            --strokeCount;
    }

    public void stepForward() {
        // Redo stops at the size of either list.
        if (strokeCount != paths.size() && strokeCount != paints.size())
            ++strokeCount;
    }

    /**
     * Appends to the end of both lists and advances the cursor by one.
     */
    public void addStroke(Path path, Paint paint) {
        paths.add(path);
        paints.add(paint);
        ++strokeCount;
    }

    public void clearStrokes() {
        paths.clear();
        paints.clear();
        strokeCount = 0;
    }

    /**
     * The lists become null, so the controller must not be used after this.
     */
    public void release() {
        leftEye = rightEye = null;
        if (paints != null) {
            paints.clear();
            paints = null;
        }
        if (paths != null) {
            paths.clear();
            paths = null;
        }
        blurFilter = null;
        if (beautyEngine != null) {
            beautyEngine.releaseDarkCircle();
            beautyEngine.release();
            beautyEngine = null;
        }
    }

    public int getStrokeCount() {
        return strokeCount;
    }

    /**
     * count is 1-based: removePath(3) removes index 2. strokeCount is not adjusted.
     */
    public void removePath(int count) {
        paths.remove(count - 1);
    }

    public void removePaint(int count) {
        paints.remove(count - 1);
    }

    public ArrayList<Path> getPaths() {
        return paths;
    }

    public ArrayList<Paint> getPaints() {
        return paints;
    }
}
