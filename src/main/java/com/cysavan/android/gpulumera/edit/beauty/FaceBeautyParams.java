/*
 * Reads the landmarks of one detected face once, at construction, shifting each point by the
 * offset into bitmap coordinates. prepare() must then run before the mouth-bottom and smile
 * getters return anything; until then, or when a mouth corner is missing, they return null. The
 * canApply checks gate each warp on the landmarks it needs being present and inside the bitmap.
 */
package com.cysavan.android.gpulumera.edit.beauty;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;

import java.util.ArrayList;

/**
 * The warp parameters auto beauty takes from one detected face: the face box, the eye and mouth
 * points in bitmap coordinates, and which warps the found landmarks allow.
 */
public class FaceBeautyParams {

    private final Face face;
    private final int bitmapWidth;
    private final int bitmapHeight;
    private final PointF offset;

    private PointF leftEye;
    private PointF rightEye;
    private PointF noseBase;
    private PointF mouthLeft;
    private PointF mouthRight;
    private PointF mouthBottom;
    private ArrayList<PointF> smilePoints;
    private ArrayList<Float> smileWeights;

    /**
     * @param offset added to every face point, for a face found on a part of the bitmap; null for
     *               none
     */
    public FaceBeautyParams(Face face, Bitmap bitmap, PointF offset) {
        this.face = face;
        this.bitmapWidth = bitmap.getWidth();
        this.bitmapHeight = bitmap.getHeight();
        // A null offset becomes (0, 0), so shifted() can always add it.
        this.offset = offset != null ? offset : new PointF();
        readLandmarks();
    }

    private void readLandmarks() {
        if (face.getLandmarks() == null) {
            return;
        }
        // Landmark types not listed here are skipped. If a type appears twice, the later point
        // wins.
        for (Landmark landmark : face.getLandmarks()) {
            PointF p = shifted(landmark.getPosition());
            switch (landmark.getType()) {
                case Landmark.LEFT_EYE:
                    leftEye = p;
                    break;
                case Landmark.RIGHT_EYE:
                    rightEye = p;
                    break;
                case Landmark.NOSE_BASE:
                    noseBase = p;
                    break;
                case Landmark.LEFT_MOUTH:
                    mouthLeft = p;
                    break;
                case Landmark.RIGHT_MOUTH:
                    mouthRight = p;
                    break;
            }
        }
    }

    private PointF shifted(PointF p) {
        // Null positions stay null, so an unreported landmark reads as absent rather than at the
        // offset.
        return p == null ? null : new PointF(p.x + offset.x, p.y + offset.y);
    }

    /**
     * Derives the lower lip point (below the mouth centre by a third of the mouth width) and the
     * smile handles (the two corners, weighted by the mouth width).
     */
    public void prepare() {
        // Without both corners nothing is derived, and the mouth-bottom and smile getters keep
        // returning null.
        if (mouthLeft == null || mouthRight == null) {
            return;
        }
        float width = Math.abs(mouthRight.x - mouthLeft.x);
        // For corners (100, 200) and (160, 204): the width is 60, the centre is (130, 202) and the
        // bottom point is (130, 222).
        mouthBottom = new PointF((mouthLeft.x + mouthRight.x) / 2f, (mouthLeft.y + mouthRight.y) / 2f + width / 3f);
        smilePoints = new ArrayList<>();
        smilePoints.add(mouthLeft);
        smilePoints.add(mouthRight);
        smileWeights = new ArrayList<>();
        smileWeights.add(width);
        smileWeights.add(0f);
    }

    public PointF getFaceOrigin() {
        // Only the position is shifted; width and height are sizes, so the offset leaves them
        // unchanged.
        return shifted(face.getPosition());
    }

    public float getFaceWidth() {
        return face.getWidth();
    }

    public float getFaceHeight() {
        return face.getHeight();
    }

    public PointF getLeftEye() {
        return leftEye;
    }

    public PointF getRightEye() {
        return rightEye;
    }

    public PointF getMouthLeft() {
        return mouthLeft;
    }

    public PointF getMouthRight() {
        return mouthRight;
    }

    public PointF getMouthBottom() {
        return mouthBottom;
    }

    public ArrayList<PointF> getSmilePoints() {
        return smilePoints;
    }

    public ArrayList<Float> getSmileWeights() {
        return smileWeights;
    }

    public boolean canApplyBigEye() {
        return inside(leftEye) && inside(rightEye);
    }

    public boolean canApplyNose() {
        // The nose warp also needs both eyes inside the bitmap, not just the nose base.
        return inside(noseBase) && inside(leftEye) && inside(rightEye);
    }

    public boolean canApplySmile() {
        return inside(mouthLeft) && inside(mouthRight);
    }

    private boolean inside(PointF p) {
        // The bounds are half-open: x = bitmapWidth is already outside. An offset can push a found
        // point out, which turns the matching warp off.
        return p != null && p.x >= 0 && p.y >= 0 && p.x < bitmapWidth && p.y < bitmapHeight;
    }
}
