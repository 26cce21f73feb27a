/*
 * Runs a TensorFlow Lite object-detection model over square bitmaps and turns its outputs into
 * Recognition objects. The static factory create reads a newline-separated label list, memory-maps
 * the model from app assets, and sizes one reusable input buffer for either byte or float pixels.
 * recognizeImage packs a bitmap's pixels into that buffer and feeds it as the interpreter's single
 * input. It then maps four output tensors to box, class, score and count arrays and converts them.
 * Each call overwrites the shared pixel and input buffers, so calls on one instance must not
 * overlap.
 */
package com.obrarel.ekyc110.tflite;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Trace;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.tensorflow.lite.Interpreter;

public class TfLiteClassifier implements Classifier {

    /**
     * When true, each colour channel is fed as one raw byte from 0 to 255; otherwise it is fed as
     * a float scaled into [-1, 1).
     */
    private boolean quantized;

    private int inputSize;

    /**
     * Holds one ARGB int per pixel and is sized inputSize*inputSize in create.
     */
    private int[] intValues;

    /**
     * Output tensor 0 of shape [1][10][4]; recognizeImage reads each row as top, left, bottom,
     * right.
     */
    private float [][][]outputLocations;
    private float [][] outputClasses;
    private float [][] outputScores;
    private float[] numDetections;

    private ByteBuffer imgData;

    private Interpreter tfLite;

    /**
     * Line i of the label file sits at index i, and classes are looked up with an offset of one.
     */
    private Vector<String> labels = new Vector<>();

    private TfLiteClassifier() {}

    public static Classifier create(
            final AssetManager assetManager,
            final String modelFilename,
            final String labelFilename,
            final int inputSize,
            final boolean quantized)
            throws IOException {
        final TfLiteClassifier d = new TfLiteClassifier();
        InputStream labelsInput;
        // The label path must contain the asset URL prefix, and only the part after it is opened;
        // a name without that prefix leaves no index 1 and throws.
        String actualFilename = labelFilename.split("file:///android_asset/")[1];
        labelsInput = assetManager.open(actualFilename);
        BufferedReader br;
        br = new BufferedReader(new InputStreamReader(labelsInput));
        String line;
        while ((line = br.readLine()) != null) {
            d.labels.add(line);
        }
        br.close();
        d.inputSize = inputSize;
        try {
            // Any interpreter construction failure is rethrown unchecked, while label reading
            // failures propagate as IOException.
            d.tfLite = new Interpreter(loadModelFile(assetManager, modelFilename));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        d.quantized = quantized;
        int numBytesPerChannel;
        if (quantized) {
            numBytesPerChannel = 1;
        } else {
            numBytesPerChannel = 4;
        }
        // Holds one batch of inputSize×inputSize RGB pixels; with inputSize 300 this is 270,000
        // bytes quantized or 1,080,000 bytes as floats.
        d.imgData = ByteBuffer.allocateDirect(1 * d.inputSize * d.inputSize * 3 * numBytesPerChannel);
        // Native byte order lets the interpreter read the putFloat values as they were written.
        d.imgData.order(ByteOrder.nativeOrder());
        d.intValues = new int[d.inputSize * d.inputSize];
        d.tfLite.setNumThreads(4);
        // Ten detection slots per run; recognizeImage allocates these arrays again before each
        // inference.
        d.outputLocations = new float[1][10][4];
        d.outputClasses = new float[1][10];
        d.outputScores = new float[1][10];
        d.numDetections = new float[1];
        return d;
    }

    private static MappedByteBuffer loadModelFile(
            AssetManager assetManager,
            String modelFilename)
            throws IOException {
        try (AssetFileDescriptor fileDescriptor = assetManager.openFd(modelFilename);
             FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor())) {
            FileChannel fileChannel = inputStream.getChannel();
            long startOffset = fileDescriptor.getStartOffset();
            long declaredLength = fileDescriptor.getDeclaredLength();
            // Maps read-only only the asset's byte range within its containing file, so the
            // interpreter reads the model straight from the mapped region, which stays valid
            // after the file is closed.
            return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
        }
    }

    @Override
    public List<Recognition> recognizeImage(Bitmap bitmap) {
        Trace.beginSection("recognizeImage");

        Trace.beginSection("preprocessBitmap");

        // The bitmap must be exactly inputSize by inputSize: the row stride is its width, the
        // array holds inputSize² ints, and the loop below indexes rows by inputSize.
        bitmap.getPixels(intValues, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        // Rewinding makes each call rewrite the buffer from position 0 instead of overflowing
        // after the first call.
        imgData.rewind();
        for (int i = 0; i < inputSize; ++i) {
            for (int j = 0; j < inputSize; ++j) {
                int pixelValue = intValues[i * inputSize + j];
                if (quantized) {
                    imgData.put((byte) ((pixelValue >> 16) & 0xFF));
                    imgData.put((byte) ((pixelValue >> 8) & 0xFF));
                    imgData.put((byte) (pixelValue & 0xFF));
                } else {
                    // Centres each 0–255 channel around zero; for example, red 200 gives
                    // (200-128)/128 = 0.5625, and 0 gives -1.
                    imgData.putFloat((((pixelValue >> 16) & 0xFF) - 128) / 128.0f);
                    imgData.putFloat((((pixelValue >> 8) & 0xFF) - 128) / 128.0f);
                    imgData.putFloat(((pixelValue & 0xFF) - 128) / 128.0f);
                }
            }
        }

        Trace.endSection(); // preprocessBitmap

        Trace.beginSection("feed");
        outputLocations = new float[1][10][4];
        outputClasses = new float[1][10];
        outputScores = new float[1][10];
        numDetections = new float[1];

        Object[] inputArray = {imgData};

        // Keys are output tensor indices: 0 boxes, 1 class ids, 2 scores, 3 detection count.
        Map<Integer, Object> outputMap = new HashMap<>();
        outputMap.put(0, outputLocations);
        outputMap.put(1, outputClasses);
        outputMap.put(2, outputScores);
        outputMap.put(3, numDetections);
        Trace.endSection();

        // Run the inference call.
        Trace.beginSection("run");
        tfLite.runForMultipleInputsOutputs(inputArray, outputMap);
        Trace.endSection();

        // Convert the detections to recognitions.
        final ArrayList<Recognition> recognitions = new ArrayList<>(10);
        // All 10 slots become recognitions whatever numDetections or the scores hold, so callers
        // filter by confidence.
        for (int i = 0; i < 10; ++i) {
            // Reorders the row into RectF's left, top, right, bottom and scales it; a left of 0.25
            // with inputSize 300 becomes x = 75.
            final RectF detection =
                    new RectF(
                            outputLocations[0][i][1] * inputSize,
                            outputLocations[0][i][0] * inputSize,
                            outputLocations[0][i][3] * inputSize,
                            outputLocations[0][i][2] * inputSize);
            // Class id c is read as labels[c + 1], so class 0.0 maps to the label file's second
            // line.
            int labelOffset = 1;
            recognitions.add(
                    new Recognition(
                            "" + i,
                            labels.get((int) outputClasses[0][i] + labelOffset),
                            outputScores[0][i],
                            detection));
        }
        Trace.endSection(); // "recognizeImage"
        return recognitions;
    }

}
