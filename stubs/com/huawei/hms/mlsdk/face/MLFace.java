/*
 * Stand-in for Huawei Mobile Services (not served by any registry):  a detected face, filled by standin.FaceFinder.
 */
package com.huawei.hms.mlsdk.face;

import android.graphics.Rect;

import standin.FaceFinder;

public class MLFace {
    private final FaceFinder.Result result;

    MLFace(FaceFinder.Result result) {
        this.result = result;
    }

    public Rect getBorder() {
        return result.box;
    }

    public float getRotationAngleX() {
        return result.pitch;
    }

    public float getRotationAngleY() {
        return result.yaw;
    }

    public float getRotationAngleZ() {
        return result.roll;
    }

    public float opennessOfLeftEye() {
        return result.leftEyeOpen;
    }

    public float opennessOfRightEye() {
        return result.rightEyeOpen;
    }

    public float possibilityOfSmiling() {
        return result.smiling;
    }
}
