/*
 * Stand-in for ML Kit (not runnable on the JVM):  the image wrapper, kept as an upright bitmap.
 */
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.media.Image;

import standin.Images;

public class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(Images.rotate(bitmap, rotationDegrees));
    }

    /** Only NV21 data is handed in by the screens. */
    public static InputImage fromByteArray(byte[] data, int width, int height, int rotationDegrees, int format) {
        return new InputImage(Images.fromNv21(data, width, height, rotationDegrees));
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        return new InputImage(Images.fromImage(image, rotationDegrees));
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }
}
