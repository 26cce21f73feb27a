/*
 * Runs the hologram detection model from the app's assets on a synthetic patch and expects exactly
 * the labels Hibiscus, Map and Line above 0.05 confidence. The same patch is exposed through
 * hologram(), which HologramTest loads into the camera.
 */
package com.obrarel.ekyc110.tflite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class TfLiteClassifierTest {

    @Test
    public void recognizesTheThreeHologramLabels() throws Exception {
        Classifier classifier = TfLiteClassifier.create(RuntimeEnvironment.getApplication().getAssets(),
                "hologram/detect.tflite", "file:///android_asset/hologram/labelmap.txt", 300, false);
        List<Classifier.Recognition> results = classifier.recognizeImage(hologram());
        Set<String> found = new HashSet<>();
        for (Classifier.Recognition recognition : results) {
            // Titles go into a set, so several hits for one label count once. The check then needs
            // each label at least once and no other label.
            if (recognition.getConfidence() > 0.05f) found.add(recognition.getTitle());
        }
        assertEquals(Set.of("Hibiscus", "Map", "Line"), found);
    }

    /** A hologram-like patch: a red flower, a blue map and a band of fine lines. */
    public static Bitmap hologram() {
        Bitmap image = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(220, 20, 30));
        canvas.drawCircle(70, 70, 50, paint);
        paint.setColor(Color.rgb(20, 60, 220));
        canvas.drawRect(160, 20, 280, 140, paint);
        paint.setColor(Color.BLACK);
        // Bars 4 pixels wide every 8 pixels: x runs 20, 28, … 276, which gives 33 bars from y 180
        // to 280.
        for (int x = 20; x < 280; x += 8) canvas.drawRect(x, 180, x + 4, 280, paint);

        return image;
    }
}
