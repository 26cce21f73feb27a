/*
 * Stand-in for ML Kit (not runnable on the JVM):  a detected face, filled by standin.FaceFinder.
 */
package com.google.mlkit.vision.face;

import android.graphics.Rect;

import standin.FaceFinder;

public class Face {
    private final FaceFinder.Result result;

    Face(FaceFinder.Result result) {
        this.result = result;
    }

    public Rect getBoundingBox() {
        return result.box;
    }

    public float getHeadEulerAngleX() {
        return result.pitch;
    }

    public float getHeadEulerAngleY() {
        return result.yaw;
    }

    public float getHeadEulerAngleZ() {
        return result.roll;
    }

    /**
     * Filled regardless of options, unlike ML Kit, which gives null when classification is off.
     */
    public Float getLeftEyeOpenProbability() {
        return result.leftEyeOpen;
    }

    public Float getRightEyeOpenProbability() {
        return result.rightEyeOpen;
    }

    public Float getSmilingProbability() {
        return result.smiling;
    }
}
