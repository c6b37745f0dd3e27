/*
 * Three picture ratio choices, each giving its label through getRatio; PIC_4X3 returns "3:4".
 */
package com.cysavan.android.gpulumera.camera;

public enum PictureRatio {

    PIC_4X3 {
        @Override public String getRatio() {
            return "3:4";
        }
    },
    PIC_1X1 {
        @Override public String getRatio() {
            return "1:1";
        }
    },
    PIC_FULL {
        @Override public String getRatio() {
            return "full";
        }
    };

    public abstract String getRatio();
}
