/*
 * Holds the tile commands and output size of one collage and checks, before encoding, that every
 * tile fits the output frame.
 */
package com.elvaren.android.engine.video.model;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * The plan of one collage video: the output size, one clip command per tile and the encoder to
 * record with.
 */
public class CollageInfo {
    public final List<ClipCommand> commands = new ArrayList<>();
    /** The same list as {@link #commands}. */
    public final List<ClipCommand> clips = commands;
    public FrameSize outSize;
    public boolean useMediaCodec;

    /**
     * True when there is at least one clip and every clip's rect is non-empty and lies inside the
     * output frame, which the collage encoder needs to place each tile.
     */
    public boolean checkCoordinateIntegrity() {
        // No output size or no clips fails at once.
        if (outSize == null || commands.isEmpty()) {
            return false;
        }
        for (ClipCommand command : commands) {
            Rect r = command.rect;
            // right and bottom are exclusive, so an edge equal to the frame size fits: in a
            // 720x1280 frame, 0,0,360,640 passes and a tile with right 800 fails; isEmpty rejects
            // zero or negative width or height.
            if (r == null || r.isEmpty() || r.left < 0 || r.top < 0
                    || r.right > outSize.width || r.bottom > outSize.height) {
                return false;
            }
        }
        return true;
    }
}
