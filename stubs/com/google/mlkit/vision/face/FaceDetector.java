/*
 * Stand-in for ML Kit (not runnable on the JVM):  the face detector, backed by standin.FaceFinder through real Play services Tasks.
 */
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.FaceFinder;

public class FaceDetector {
    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public Task<List<Face>> process(InputImage image) {
        return Tasks.call(EXECUTOR, () -> {
            List<Face> faces = new ArrayList<>();
            for (FaceFinder.Result result : FaceFinder.find(image.getBitmapInternal())) {
                faces.add(new Face(result));
            }
            return faces;
        });
    }
}
