/*
 * Stand-in for ML Kit (not runnable on the JVM):  the recognizer options (Latin script only).
 */
package com.google.mlkit.vision.text;

public class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();
}
