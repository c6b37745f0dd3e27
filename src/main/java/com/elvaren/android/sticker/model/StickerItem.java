/*
 * One sticker within a pack; its package name is settable, and getPackageName returns it instead
 * of the base class's null.
 */
package com.elvaren.android.sticker.model;

public class StickerItem extends Sticker {

    private String packageName;

    @Override
    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
