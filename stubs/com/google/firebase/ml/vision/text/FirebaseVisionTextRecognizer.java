/*
 * Stand-in for Firebase ML Vision (not served by any registry):  the on-device text recognizer, handing on to Debian's tesseract.
 */
package com.google.firebase.ml.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.Tesseract;

public class FirebaseVisionTextRecognizer {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public Task<FirebaseVisionText> processImage(FirebaseVisionImage image) {
        return Tasks.call(EXECUTOR, () -> new FirebaseVisionText(Tesseract.read(image.getBitmap())));
    }
}
