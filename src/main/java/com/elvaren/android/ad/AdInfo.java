package com.elvaren.android.ad;

/**
 * What the GIF ad box shows now, for reports.
 */
public class AdInfo {
    private static final AdInfo instance = new AdInfo();

    private AdInfo() {
    }

    public static AdInfo getInstance() {
        return instance;
    }

    /** The showing ad's name, or "" when there is none. */
    public String getAdId() {
        return AdManager.getInstance().getCurrentAdName();
    }
}
