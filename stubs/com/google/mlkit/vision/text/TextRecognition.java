/*
 * Stand-in for ML Kit (not runnable on the JVM):  the text recognition entry point.
 */
package com.google.mlkit.vision.text;

public class TextRecognition {
    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return new TextRecognizer();
    }
}
