/*
 * Stand-in for TensorFlow Lite's Interpreter (its native runtime does not load on the JVM here).
 * It accepts the placeholder model whose bytes start with "TFL3" and, instead of running a
 * network, fills the SSD detection outputs from the input image (300x300 RGB floats in -1..1):
 * class 0 (Hibiscus) scores the share of strongly red pixels, class 1 (Map) the share of blue
 * pixels, class 2 (Line) the share of pixels with a sharp horizontal edge. Each detection's box
 * is the bounding box of its pixels; the remaining slots get class 0 with score 0.
 */
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class Interpreter {

    public Interpreter(ByteBuffer model) {
        byte[] magic = new byte[4];
        model.duplicate().get(magic);
        if (!"TFL3".equals(new String(magic, StandardCharsets.US_ASCII)))
            throw new IllegalArgumentException("Not a TensorFlow Lite model");
    }

    public void setNumThreads(int threads) {
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        ByteBuffer input = (ByteBuffer) inputs[0];
        ByteBuffer image = input.duplicate().order(input.order());
        image.rewind();
        int pixels = image.remaining() / 12;
        int size = (int) Math.round(Math.sqrt(pixels));
        float[][] rgb = new float[pixels][3];
        for (int i = 0; i < pixels; i++) {
            for (int c = 0; c < 3; c++) rgb[i][c] = image.getFloat();
        }
        float[][][] locations = (float[][][]) outputs.get(0);
        float[][] classes = (float[][]) outputs.get(1);
        float[][] scores = (float[][]) outputs.get(2);
        float[] count = (float[]) outputs.get(3);
        for (int label = 0; label < 3; label++) {
            int hits = 0, left = size, top = size, right = 0, bottom = 0;
            for (int i = 0; i < pixels; i++) {
                float r = rgb[i][0], g = rgb[i][1], b = rgb[i][2];
                boolean hit;
                if (label == 0) hit = r > 0.3f && g < -0.3f && b < 0.3f;
                else if (label == 1) hit = b > 0.3f && r < -0.3f;
                else hit = i % size > 0 && Math.abs(sum(rgb[i]) - sum(rgb[i - 1])) > 3f;
                if (hit) {
                    hits++;
                    left = Math.min(left, i % size); right = Math.max(right, i % size);
                    top = Math.min(top, i / size); bottom = Math.max(bottom, i / size);
                }
            }
            classes[0][label] = label;
            scores[0][label] = Math.min(1f, hits * (label == 2 ? 20f : 5f) / pixels);
            if (hits > 0) locations[0][label] = new float[]{top / (float) size, left / (float) size,
                    (bottom + 1) / (float) size, (right + 1) / (float) size};
        }
        count[0] = 3;
    }

    private static float sum(float[] rgb) {
        return rgb[0] + rgb[1] + rgb[2];
    }
}
