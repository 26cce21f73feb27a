/*
 * Part of the stand-in camera device: Robolectric's YuvImage cannot compress to JPEG (it answers
 * false with no bytes), which a phone does natively. This Robolectric shadow, named in
 * robolectric.properties, does it in Java: the NV21 data becomes a bitmap (standin.Images), the
 * rectangle is cut out and written as JPEG.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

@Implements(YuvImage.class)
public class YuvImageJpeg {
    @RealObject
    private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        if (image.getYuvFormat() != ImageFormat.NV21) return false;
        Bitmap bitmap = Images.fromNv21(image.getYuvData(), image.getWidth(), image.getHeight(), 0);
        Bitmap part = Bitmap.createBitmap(bitmap, rectangle.left, rectangle.top, rectangle.width(), rectangle.height());
        return part.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }
}
