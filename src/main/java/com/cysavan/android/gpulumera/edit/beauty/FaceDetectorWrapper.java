/*
 * Owns one face detector until release. detect forwards to it, and release frees it and drops the
 * reference. Calling release again is then a no-op, and later detect calls return an empty array.
 */
package com.cysavan.android.gpulumera.edit.beauty;

import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;

/**
 * Thin wrapper over the Play-services face detector that the beauty views use: detect faces in a
 * frame, then release the detector.
 */
public class FaceDetectorWrapper {
    private FaceDetector detector;

    public FaceDetectorWrapper(FaceDetector detector) {
        this.detector = detector;
    }

    /** The faces found, keyed by id; empty once released. */
    public SparseArray<Face> detect(Frame frame) {
        if (detector == null) {
            return new SparseArray<>();
        }
        return detector.detect(frame);
    }

    public void release() {
        if (detector != null) {
            detector.release();
            // Nulling the field is what makes a second release and any later detect safe no-ops.
            detector = null;
        }
    }
}
