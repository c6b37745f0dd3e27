package com.elvaren.android.sticker.model;

/**
 * pack 하나에 대한 정보
 * 필요한 정보 : id, size
 */

public class Sticker {
    /**
     * Taken from the "size" field of the config JSON.
     */
    private int size;
    private String id;

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /**
     * The package the sticker's images come from; a default sticker has none.
     */
    public String getPackageName() {
        return null;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
