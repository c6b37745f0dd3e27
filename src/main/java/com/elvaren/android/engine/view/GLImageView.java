/*
 * Declares the calls a GL image view answers: the image, shader, rotation and flips go in through
 * the abstract setters, and the size getters read the result. Every default method only renames
 * one of them, so an implementation supplies just the abstract set and all the other names follow.
 */
package com.elvaren.android.engine.view;

import android.graphics.Bitmap;

import com.elvaren.android.engine.base.common.Rotation;
import com.elvaren.android.engine.filter.AdjustShader;
import com.elvaren.base.util.MessageHandler;

/**
 * A GL view showing one bitmap through a shader, turned and mirrored as set. The default methods
 * are the other names the editors call these by.
 */
public interface GLImageView {

    void setShader(AdjustShader shader);

    AdjustShader getShader();

    void requestRender();

    void setImage(Bitmap bitmap);

    void setImageWithShader(Bitmap bitmap, AdjustShader shader);

    void setImageAllParams(Bitmap bitmap, MessageHandler handler, AdjustShader shader, Rotation rotation, boolean flipHorizontal, boolean flipVertical);

    void setRotation(Rotation rotation);

    void setRotationWithFlip(Rotation rotation, boolean flipHorizontal, boolean flipVertical);

    void clearImage();

    MessageHandler getHandler();

    void destroy();

    Rotation getIRotation();

    boolean isHorizontallyFlipped();

    boolean isVerticallyFlipped();

    int getFinalWidth();

    int getFinalHeight();

    int getWidth();

    int getHeight();

    /** Stops drawing until the view's surface is available again. */
    void pause();

    /**
     * The six-argument setImage and setImageWithShader below are the same call: both pass
     * everything unchanged to setImageAllParams, so the handler, shader, rotation and flips change
     * together.
     */
    default void setImage(Bitmap bitmap, MessageHandler handler, AdjustShader shader, Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        setImageAllParams(bitmap, handler, shader, rotation, flipHorizontal, flipVertical);
    }

    default void setImageWithShader(Bitmap bitmap, MessageHandler handler, AdjustShader shader, Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        setImageAllParams(bitmap, handler, shader, rotation, flipHorizontal, flipVertical);
    }

    /**
     * Goes to the two-argument setImageWithShader, not the six-argument one, so no handler,
     * rotation or flips are passed.
     */
    default void setBitmap(Bitmap bitmap, AdjustShader shader) {
        setImageWithShader(bitmap, shader);
    }

    /**
     * Same as setRotationAndFlip: both reach setRotationWithFlip, while the one-argument
     * setRotation is a separate abstract method.
     */
    default void setRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        setRotationWithFlip(rotation, flipHorizontal, flipVertical);
    }

    default void setRotationAndFlip(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        setRotationWithFlip(rotation, flipHorizontal, flipVertical);
    }

    /** The filter renderer's redraw request (its ScanEvent): draws again, keeping the picture. */
    default void clear() {
        requestRender();
    }

    /**
     * Other names for the flip getters, horizontal as X and vertical as Y.
     */
    default boolean isFlippedX() {
        return isHorizontallyFlipped();
    }

    default boolean isFlippedY() {
        return isVerticallyFlipped();
    }

    /** Draws again after a change to the shader or the rotation. */
    default void refresh() {
        requestRender();
    }

    /**
     * Like refresh and clear, apply only asks for one more draw and stores nothing.
     */
    default void apply() {
        requestRender();
    }
}
