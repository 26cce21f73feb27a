/*
 * Stand-in helper shared by the vision stand-ins: turns the camera's NV21 frames and media
 * Images into upright bitmaps, as the vendor image wrappers do on a device.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.Image;

import java.nio.ByteBuffer;

public final class Images {
    private Images() {}

    /** ARGB to NV21 at an even width and height, as a camera preview frame carries it. */
    public static byte[] toNv21(Bitmap bitmap, int width, int height) {
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
                nv21[y * width + x] = (byte) clamp(0.299 * r + 0.587 * g + 0.114 * b);
                if (y % 2 == 0 && x % 2 == 0) {
                    int uv = width * height + (y / 2) * width + x;
                    nv21[uv] = (byte) clamp(0.5 * r - 0.419 * g - 0.081 * b + 128);
                    nv21[uv + 1] = (byte) clamp(-0.169 * r - 0.331 * g + 0.5 * b + 128);
                }
            }
        }
        return nv21;
    }

    /** NV21 (Y plane, then interleaved V/U at half resolution) to ARGB, turned by degrees. */
    public static Bitmap fromNv21(byte[] data, int width, int height, int degrees) {
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int lum = data[y * width + x] & 0xFF;
                int uv = width * height + (y / 2) * width + (x / 2) * 2;
                int v = (data[uv] & 0xFF) - 128, u = (data[uv + 1] & 0xFF) - 128;
                int r = clamp(lum + 1.402 * v), g = clamp(lum - 0.344 * u - 0.714 * v), b = clamp(lum + 1.772 * u);
                argb[y * width + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return rotate(Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888), degrees);
    }

    /** A YUV_420_888 image, read through its planes as NV21. */
    public static Bitmap fromImage(Image image, int degrees) {
        int w = image.getWidth(), h = image.getHeight();
        byte[] nv21 = new byte[w * h * 3 / 2];
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer yb = planes[0].getBuffer();
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                nv21[row * w + col] = yb.get(row * planes[0].getRowStride() + col * planes[0].getPixelStride());
            }
        }
        for (int row = 0; row < h / 2; row++) {
            for (int col = 0; col < w / 2; col++) {
                int i = w * h + row * w + col * 2;
                nv21[i] = planes[2].getBuffer().get(row * planes[2].getRowStride() + col * planes[2].getPixelStride());
                nv21[i + 1] = planes[1].getBuffer().get(row * planes[1].getRowStride() + col * planes[1].getPixelStride());
            }
        }
        return fromNv21(nv21, w, h, degrees);
    }

    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        if (degrees % 360 == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, value));
    }
}
