/*
 * Stand-in for the on-device face detectors (ML Kit face detection and Huawei HMS ML face
 * analysis), which cannot run on the JVM. One plain detector, computed from the pixels:
 * - the face is the bounding box of the skin-tone pixels (none: no face);
 * - eye-open probability is the share of dark pixels in each half of the eye band (rows 20-45 %);
 * - head yaw (Y) comes from where the eyes' dark pixels lie against the box centre, pitch (X)
 *   from the eye band's height in the box, roll (Z) from the slope between the two eyes;
 * - smiling probability is the width of the dark mouth band (rows 65-85 %) against the box.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public final class FaceFinder {

    /** What the detector found: the box, angles in degrees and probabilities 0..1. */
    public static final class Result {
        public Rect box;
        public float pitch, yaw, roll;
        public float leftEyeOpen, rightEyeOpen, smiling;
    }

    private FaceFinder() {}

    static boolean isSkin(int c) {
        int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
        return r > 95 && g > 40 && b > 20 && r > g && r > b && r - Math.min(g, b) > 15 && r - g > 15;
    }

    static boolean isDark(int c) {
        return Color.red(c) + Color.green(c) + Color.blue(c) < 180;
    }

    public static List<Result> find(Bitmap bitmap) {
        List<Result> faces = new ArrayList<>();
        if (bitmap == null) return faces;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        int left = w, top = h, right = -1, bottom = -1, count = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (isSkin(px[y * w + x])) {
                    count++;
                    left = Math.min(left, x); right = Math.max(right, x);
                    top = Math.min(top, y); bottom = Math.max(bottom, y);
                }
            }
        }
        // Too few skin pixels to be a face.
        if (count < 100 || count < w * h / 200) return faces;
        Result face = new Result();
        face.box = new Rect(left, top, right + 1, bottom + 1);
        int bw = face.box.width(), bh = face.box.height();
        int cx = left + bw / 2;

        // Eye band: dark pixels in each half
        int eyeTop = top + bh * 20 / 100, eyeBottom = top + bh * 45 / 100;
        double[] sumX = new double[2], sumY = new double[2];
        int[] dark = new int[2], all = new int[2];
        for (int y = eyeTop; y < eyeBottom; y++) {
            for (int x = left; x <= right; x++) {
                int side = x < cx ? 0 : 1;
                all[side]++;
                if (isDark(px[y * w + x])) {
                    dark[side]++;
                    sumX[side] += x;
                    sumY[side] += y;
                }
            }
        }
        face.leftEyeOpen = Math.min(1f, 10f * dark[0] / Math.max(1, all[0]));
        face.rightEyeOpen = Math.min(1f, 10f * dark[1] / Math.max(1, all[1]));
        if (dark[0] > 0 && dark[1] > 0) {
            double lx = sumX[0] / dark[0], ly = sumY[0] / dark[0];
            double rx = sumX[1] / dark[1], ry = sumY[1] / dark[1];
            double eyesX = (lx + rx) / 2, eyesY = (ly + ry) / 2;
            face.yaw = (float) ((eyesX - cx) / (bw / 2.0) * 45);
            face.pitch = (float) ((0.35 - (eyesY - top) / bh) * 90);
            face.roll = (float) Math.toDegrees(Math.atan2(ry - ly, rx - lx));
        }

        // Mouth band: widest run of dark pixels per row
        int mouthWidth = 0;
        for (int y = top + bh * 65 / 100; y < top + bh * 85 / 100; y++) {
            int first = -1, last = -1;
            for (int x = left; x <= right; x++) {
                if (isDark(px[y * w + x])) {
                    if (first < 0) first = x;
                    last = x;
                }
            }
            if (first >= 0) mouthWidth = Math.max(mouthWidth, last - first + 1);
        }
        face.smiling = Math.max(0f, Math.min(1f, (mouthWidth / (float) bw - 0.2f) / 0.3f));
        faces.add(face);
        return faces;
    }
}
