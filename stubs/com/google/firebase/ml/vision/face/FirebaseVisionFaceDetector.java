/*
 * Stand-in for Firebase ML Vision (not served by any registry):  the face detector that MyKadOcr creates and does not use further.
 */
package com.google.firebase.ml.vision.face;

public class FirebaseVisionFaceDetector {
}
