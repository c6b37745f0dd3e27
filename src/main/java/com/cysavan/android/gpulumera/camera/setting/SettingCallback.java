/*
 * Declares two callbacks: one passes a checked flag, the other refreshes.
 */
package com.cysavan.android.gpulumera.camera.setting;

public interface SettingCallback {
    void setChecked(boolean check);
    void onRefresh();
}
