/*
 * Stand-in for Huawei Mobile Services (not served by any registry):  a camera frame, kept as an upright bitmap.
 */
package com.huawei.hms.mlsdk.common;

import android.graphics.Bitmap;
import android.media.Image;

import java.nio.ByteBuffer;

import standin.Images;

public class MLFrame {
    private final Bitmap bitmap;

    private MLFrame(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** NV21 data; the quadrant counts quarter turns. */
    public static MLFrame fromByteBuffer(ByteBuffer buffer, Property property) {
        byte[] data = new byte[buffer.remaining()];
        buffer.duplicate().get(data);
        // formatType is never read: every buffer is decoded as NV21 into an upright bitmap, while
        // HMS reads the buffer in the format the property names.
        return new MLFrame(Images.fromNv21(data, property.width, property.height, property.quadrant * 90));
    }

    public static MLFrame fromMediaImage(Image image, int quadrant) {
        return new MLFrame(Images.fromImage(image, quadrant * 90));
    }

    public Bitmap readBitmap() {
        return bitmap;
    }

    public static class Property {
        int formatType, width, height, quadrant;

        public static class Creator {
            private final Property property = new Property();

            public Creator setFormatType(int formatType) {
                property.formatType = formatType;
                return this;
            }

            public Creator setWidth(int width) {
                property.width = width;
                return this;
            }

            public Creator setHeight(int height) {
                property.height = height;
                return this;
            }

            public Creator setQuadrant(int quadrant) {
                property.quadrant = quadrant;
                return this;
            }

            public Property create() {
                return property;
            }
        }
    }
}
