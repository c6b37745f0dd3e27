/*
 * Callbacks a sort view fires when sorting toggles, begins or ends.
 */
package com.elvaren.android.sticker.base;

public interface PhotoSortListener {

    void onSortToggle();
    void onSortBegin();
    void onSortEnd();

}
