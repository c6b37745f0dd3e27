/*
 * Three ratio constants; CollageExporter maps PIC_4X3 to 0.75 and PIC_1X1 to 1.
 */
package com.elvaren.android.engine.video;

public enum PictureRatio {
    PIC_4X3 {},

    PIC_1X1 {},

    PIC_FULL {};
}
