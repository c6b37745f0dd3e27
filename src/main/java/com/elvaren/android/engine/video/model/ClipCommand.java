/*
 * Immutable record of one clip whose constructor fills each group of aliases from a single
 * argument: videoPath, outputPath and path from the video path, audioPath and tempPath from the
 * audio path, and rect and encodeRect from one Rect.
 */
package com.elvaren.android.engine.video.model;

import android.graphics.Rect;

/**
 * One clip to record: its video file, its audio file (PCM for collage tiles, null when the audio
 * is muxed into the video), its rect in the output frame, rotation and mirroring. The recorder,
 * the renderer and the collage encoder read the same values under different names, so each
 * name is a final field set once here.
 */
public class ClipCommand {
    public final String videoPath;
    public final String outputPath;
    public final String path;
    public final String audioPath;
    public final String tempPath;
    public final Rect rect;
    /**
     * Holds the same Rect object as rect; Rect is mutable, so changing the fields of one changes
     * the other.
     */
    public final Rect encodeRect;
    public final Rotation rotation;
    public final boolean horzFlip;

    public ClipCommand(String videoPath, String audioPath, Rect rect, Rotation rotation, boolean horzFlip) {
        this.videoPath = videoPath;
        this.outputPath = videoPath;
        this.path = videoPath;
        this.audioPath = audioPath;
        this.tempPath = audioPath;
        this.rect = rect;
        this.encodeRect = rect;
        this.rotation = rotation;
        this.horzFlip = horzFlip;
    }
}
