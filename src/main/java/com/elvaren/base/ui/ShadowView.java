/*
 * Paints a linear-gradient shadow whose direction is chosen by an orientation value of 0 to 3. It
 * can also shrink the view so that only a thin line remains. Attributes and the software-layer
 * paint are set up at construction. The first onSizeChanged fixes the gradient length and shader,
 * then resizes the view once, either through a ConstraintSet or through plain layout params.
 * onDraw fills the canvas with the shader, or with endLineColor when the canvas is at most one
 * pixel tall and the end line is on. The gradient is built once, so changing orientation or colors
 * after the first size change does not alter the shader.
 */
package com.elvaren.base.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.elvaren.base.R;

public class ShadowView extends View {
    private ConstraintSet constraintSet;
    private Paint shadowPaint;

    /**
     * Orientation 1 runs the gradient from top to bottom.
     */
    private final int defaultOrientation = 1;
    private final int shadowSize = 10;
    private final int lightShadowColor = Color.parseColor("#dedede");
    private final int darkShadowColor = Color.parseColor("#1f000000");
    private final int transparentColor = Color.parseColor("#00000000");

    // Orientation values 0..3 select the gradient direction.
    private int orientation = defaultOrientation;
    /**
     * A value of -1 means not yet measured. It is set on the first size change to the height for
     * orientations 0 and 1, or to the width for 2 and 3.
     */
    private int gradientLength = -1;
    /**
     * These hold the size seen on the first onSizeChanged; later size changes leave them alone.
     */
    private int viewWidth = -1, viewHeight = -1;
    private LinearGradient gradient;

    // The end line is an end of shadow View.
    private boolean drawEndLine = true;
    /**
     * Solid color drawn instead of the gradient when the canvas is at most one pixel high and
     * drawEndLine is true.
     */
    private int endLineColor = lightShadowColor;

    /**
     * Gradient endpoint colors. They only take effect if set before the first onSizeChanged builds
     * the shader.
     */
    private int startColor = darkShadowColor;
    private int endColor = transparentColor;

    /**
     * Guards the one-time resize. Resizing triggers another onSizeChanged, which must not resize
     * again.
     */
    private boolean sizeApplied = false;
    private int defaultHeight = -1;
    private int defaultOffset = 0;
    private int defaultWidth = -1;

    public ShadowView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public ShadowView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    /**
     * Both constructors call this. With null attrs the orientation keeps its default of 1.
     */
    public void initAttributes(final Context context, final AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta =
                context.obtainStyledAttributes(attrs, R.styleable.ShadowView);
            orientation = ta.getInt(R.styleable.ShadowView_shadow_orientation, defaultOrientation);
        }

        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setDither(true);
        // Draws through a software layer that uses shadowPaint.
        setLayerType(View.LAYER_TYPE_SOFTWARE, shadowPaint);
    }

    /**
     * Only affects sizing and the shader if called before the first size change; later it only
     * changes which orientations onDraw accepts.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setIsDrawEndLine(boolean isDrawEndLine) {
        this.drawEndLine = isDrawEndLine;
    }

    public void setEndLineColor(int endLineColor) {
        this.endLineColor = endLineColor;
    }

    public void setStartColor(int startColor) {
        this.startColor = startColor;
    }

    public void setEndColor(int endColor) {
        this.endColor = endColor;
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the first size is captured, because later calls find the field already
        // non-negative.
        if (this.viewWidth < 0) {
            this.viewWidth = w;
        }
        if (this.viewHeight < 0) {
            this.viewHeight = h;
        }
        if (this.gradientLength < 0) {
            if (orientation == 0) {
                gradientLength = h;
            } else if (orientation == 1) {
                gradientLength = h;
            } else if (orientation == 2) {
                gradientLength = w;
            } else if (orientation == 3) {
                gradientLength = w;
            }
        }

        if (gradient == null) {
            // Orientation 0 goes from startColor at the bottom to endColor at the top, and 1 is
            // the reverse. Orientation 2 goes left to right and 3 right to left. With orientation
            // 1 and h = 20, startColor sits at y = 0 and endColor at y = 20. MIRROR reflects the
            // gradient outside that span.
            if (orientation == 0) {
                gradient =
                    new LinearGradient(0, h, 0, 0, startColor, endColor, Shader.TileMode.MIRROR);
            } else if (orientation == 1) {
                gradient =
                    new LinearGradient(0, 0, 0, h, startColor, endColor, Shader.TileMode.MIRROR);
            } else if (orientation == 2) {
                gradient =
                    new LinearGradient(0, 0, w, 0, startColor, endColor, Shader.TileMode.MIRROR);
            } else if (orientation == 3) {
                gradient =
                    new LinearGradient(w, 0, 0, 0, startColor, endColor, Shader.TileMode.MIRROR);
            } else {
                // An unknown orientation leaves gradient null and skips the resize, so the next
                // size change tries again.
                return;
            }
            shadowPaint.setShader(gradient);
        }

        // The flag is set before branching, so orientations 0 and 3 also give up their one resize
        // without changing size. Orientation 1 gets width 0 and height 1 (or 0 without an end
        // line). Orientation 2 gets width 1 (or 0) and height 0.
        if (sizeApplied == false) {
            sizeApplied = true;
            if (orientation == 1) {
                applyConstrainedSize(0,
                    drawEndLine ? 1 : 0);
            } else if (orientation == 2) {
                applyConstrainedSize(drawEndLine ? 1 : 0,
                    0);
            }
        }
    }

    private void applyConstrainedSize(int width, int height) {
        // Clones the parent's current constraints and changes only this view's width and height
        // before applying them back. In a ConstraintSet a size of 0 means match constraints. The
        // lookup uses getId().
        if (getParent() instanceof ConstraintLayout) {
            if (constraintSet == null) constraintSet = new ConstraintSet();
            constraintSet.clone(((ConstraintLayout) getParent()));
            constraintSet.constrainWidth(getId(), width);
            constraintSet.constrainHeight(getId(), height);
            constraintSet.applyTo(((ConstraintLayout) getParent()));
            invalidate();
        } else {
            // Other parents: set the layout params directly, with MATCH_PARENT standing for the
            // constraint layout's 0, and lay the view out again at its new size.
            this.getLayoutParams().width = width == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : width;
            this.getLayoutParams().height = height == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : height;
            requestLayout();
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Other orientation values draw nothing beyond what super draws.
        if (orientation == 1
            || orientation == 0
            || orientation == 2
            || orientation == 3) {
            if (canvas.getHeight() > 1 || drawEndLine == false) {
                // drawPaint fills the whole canvas with the shader, so the gradient spans the full
                // view.
                canvas.drawPaint(shadowPaint);
            } else {
                canvas.drawColor(endLineColor);
            }
        }
    }
}
