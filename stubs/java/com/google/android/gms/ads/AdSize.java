// Stand-in for Google Mobile Ads' AdSize (the SDK is not served): a banner size in dp; the smart
// banner is as wide as the screen (-1) and as high as it needs (-2).
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
