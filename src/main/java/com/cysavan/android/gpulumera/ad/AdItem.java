package com.cysavan.android.gpulumera.ad;

/**
 * 광고의 세부 정보를 담는 VO
 */
public class AdItem {
    /**
     * The fields are fixed at construction. Nulls are kept as passed.
     */
    private final String key;
    private final int type;
    private final String unitId;

    public AdItem(String key, int type, String unitId) {
        this.key = key;
        this.type = type;
        this.unitId = unitId;
    }

    public int getType() {
        return type;
    }

    public String getUnitId() {
        return unitId;
    }

    public String getKey() {
        return key;
    }

    /** The placement name, the same value as getKey. */
    public String getPlacement() {
        return key;
    }
}
