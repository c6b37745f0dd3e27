/*
 * Subclasses supply run and read the stored code there.
 */
package com.elvaren.android.engine.video.model;

/**
 * Completion callback of the collage encoder: the encoder stores its result code with
 * onFinished (1000 done, 2000 failed) and then posts this Runnable to a Handler.
 */
public abstract class LogoOffset implements Runnable {
    /**
     * Volatile because onFinished and run can run on different threads; 0 until onFinished is
     * called.
     */
    private volatile int resultCode;

    public void onFinished(int resultCode) {
        this.resultCode = resultCode;
    }

    public int getResultCode() {
        return resultCode;
    }
}
