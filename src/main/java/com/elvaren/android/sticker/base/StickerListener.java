package com.elvaren.android.sticker.base;

/**
 * Listener for sticker changes, set with setListener2.
 */
public interface StickerListener {

    void onStickerAdded();

    void onStickerChanged();

    void onStickerRemoved();

    /** The sticker panel starts and ends sliding away, is taken off, or shows again (edit's sticker screens). */
    default void onHideStart() {
    }

    default void onHideEnd() {
    }

    default void onDetachStart() {
    }

    default void onDetachEnd() {
    }

    default void onShow() {
    }
}
