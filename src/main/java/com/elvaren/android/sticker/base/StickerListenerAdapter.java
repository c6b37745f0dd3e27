/*
 * Gives empty bodies for StickerListener's three required callbacks, so subclasses override only
 * those they need.
 */
package com.elvaren.android.sticker.base;

public abstract class StickerListenerAdapter implements  StickerListener {

    @Override
    public void onStickerAdded() {

    }

    @Override
    public void onStickerChanged() {

    }

    @Override
    public void onStickerRemoved() {

    }
}
