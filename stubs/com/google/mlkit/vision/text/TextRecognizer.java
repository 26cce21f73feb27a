/*
 * Stand-in for ML Kit (not runnable on the JVM):  the text recognizer, handing on to Debian's tesseract.
 */
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.Tesseract;

public class TextRecognizer {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public Task<Text> process(InputImage image) {
        return Tasks.call(EXECUTOR, () -> new Text(Tesseract.read(image.getBitmapInternal())));
    }
}
