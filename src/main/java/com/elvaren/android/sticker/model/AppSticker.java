package com.elvaren.android.sticker.model;

/**
 * 스티커 앱, 필요한 정보 : packageName, id, size
 */

public class AppSticker extends Sticker {

    /**
     * Package of the sticker app this entry stands for. It is checked for installation when
     * loading.
     */
    private String packageName;

    @Override
    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

}
