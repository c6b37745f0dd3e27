/*
 * Immutable pair of resource ids (an icon and a text) describing one beauty option; BeautyAdapter
 * loads the icon id.
 */
package com.cysavan.android.gpulumera.edit.beauty;

public class BeautyItem {
    private int iconRes;
    private int textRes;

    public BeautyItem(int iconRes, int textRes) {
        this.iconRes = iconRes;
        this.textRes = textRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getTextRes() {
        return textRes;
    }
}
