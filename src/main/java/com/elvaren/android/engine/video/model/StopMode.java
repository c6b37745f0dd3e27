/*
 * VideoEncoder.stop turns CANCEL into a cancelled core, which skips the final drain and deletes
 * the file.
 */
package com.elvaren.android.engine.video.model;

/** How a recording ends: FINISH keeps and saves the clip, CANCEL drops it. */
public enum StopMode {
    FINISH,
    CANCEL
}
