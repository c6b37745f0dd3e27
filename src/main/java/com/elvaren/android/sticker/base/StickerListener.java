package com.elvaren.android.sticker.base;

/**
 * Listener for sticker changes, set with setListener2.
 */
public interface StickerListener {

    void onStickerAdded();

    void onStickerChanged();

    void onStickerRemoved();
}
