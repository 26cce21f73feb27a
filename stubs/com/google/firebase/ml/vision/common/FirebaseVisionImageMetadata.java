/*
 * Stand-in for Firebase ML Vision (not served by any registry):  the metadata of an NV21 frame.
 */
package com.google.firebase.ml.vision.common;

public class FirebaseVisionImageMetadata {
    public static final int ROTATION_0 = 0;
    public static final int ROTATION_90 = 1;
    public static final int ROTATION_180 = 2;
    public static final int ROTATION_270 = 3;

    int width, height, format, rotation;

    public static class Builder {
        private final FirebaseVisionImageMetadata metadata = new FirebaseVisionImageMetadata();

        public Builder setWidth(int width) {
            metadata.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            metadata.height = height;
            return this;
        }

        /**
         * Stored but never read: frames are always decoded as NV21 here, whereas Firebase honours
         * the format given.
         */
        public Builder setFormat(int format) {
            metadata.format = format;
            return this;
        }

        public Builder setRotation(int rotation) {
            metadata.rotation = rotation;
            return this;
        }

        public FirebaseVisionImageMetadata build() {
            return metadata;
        }
    }
}
