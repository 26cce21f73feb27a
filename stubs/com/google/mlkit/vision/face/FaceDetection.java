/*
 * Stand-in for ML Kit (not runnable on the JVM):  the face detection entry point.
 */
package com.google.mlkit.vision.face;

public class FaceDetection {
    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector();
    }
}
