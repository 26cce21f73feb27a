/*
 * Stand-in for Firebase ML Vision (not served by any registry):  the image wrapper, kept as the upright bitmap that getBitmap returns.
 */
package com.google.firebase.ml.vision.common;

import android.graphics.Bitmap;
import android.media.Image;

import standin.Images;

public class FirebaseVisionImage {
    private final Bitmap bitmap;

    private FirebaseVisionImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static FirebaseVisionImage fromBitmap(Bitmap bitmap) {
        return new FirebaseVisionImage(bitmap);
    }

    /** NV21 data, turned by the metadata's rotation (ROTATION_0 to ROTATION_270). */
    public static FirebaseVisionImage fromByteArray(byte[] data, FirebaseVisionImageMetadata metadata) {
        return new FirebaseVisionImage(Images.fromNv21(data, metadata.width, metadata.height, metadata.rotation * 90));
    }

    public static FirebaseVisionImage fromMediaImage(Image image, int rotation) {
        return new FirebaseVisionImage(Images.fromImage(image, rotation * 90));
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
