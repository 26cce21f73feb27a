/*
 * Captures a selfie with the front camera, keeps a scaled copy in shared KYC state and hands off
 * to a confirmation screen. The capture button calls capture(). The base class then calls
 * handlePictureResult with the picture. That method turns the picture into a bitmap, scales it
 * into KycState.capturedImage and opens FaceMatchDisplay with request code 4899. If that screen
 * returns RESULT_OK, its result Intent is passed to this activity's caller and this activity
 * finishes. A result with STATUS "ERROR" is reported, and any other result leaves the camera open
 * for another try.
 */
package com.obrarel.ekyc110.facetrack;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Button;

import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.obrarel.ekyc110.R;
import com.obrarel.ekyc110.helper.BitmapStore;
import com.obrarel.ekyc110.helper.KycState;
import com.obrarel.ekyc110.root.CameraCaptureActivity;

import java.util.Objects;

public class FaceMatch extends CameraCaptureActivity {

    Button captureButton;

    // Process the taken picture. It is called from the super class.
    @Override
    public void handlePictureResult(PictureResult result)
    {
        // The callback runs once the picture has been decoded into a bitmap, so opening the next
        // screen and closing the progress dialog both happen inside it, after the image is stored.
        result.toBitmap((bitmap) -> {
            // The scaled copy goes into the shared static field that FaceMatchDisplay reads to
            // show and submit the selfie.
            KycState.capturedImage = new BitmapStore().saveAndDecodeScaled(
                    context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), bitmap);
            openFaceMatchDisplay();
            dismissProgress();
        });
    }

    // Open the confirmation screen
    public void openFaceMatchDisplay()
    {
        Intent intent = new Intent(this, FaceMatchDisplay.class);
        // The same code 4899 is checked in onActivityResult; if only one of them changes, results
        // from the confirmation screen are no longer handled.
        startActivityForResult(intent, 4899);
    }

    // User Interface Handler
    // Connecting User Interface view with the Java Code.
    void initViews()
    {
        // Connecting btnCapture view to variable captureButton
        captureButton = findViewById(R.id.btnCapture);
        captureButton.setOnClickListener((v) -> capture());

    }

    // Processing the result passing through Intent
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The recapture button on the confirmation screen returns RESULT_CANCELED with no data,
        // which matches neither branch, so this screen stays up for a new capture.
        if (requestCode == 4899) {                            // if Request that passed is the confirmation screen
            if (resultCode == RESULT_OK) {                    // And result is OK
                setResult(RESULT_OK, data);                   // This Activity pass the result to previous Activity then finish
                finish();
            }
            else if (data != null
                    && data.hasExtra("STATUS")
                    && data.hasExtra("MESSAGE")
                    && Objects.equals(data.getStringExtra("STATUS"), "ERROR")) {
                reportError(data.getStringExtra("MESSAGE"));  // but if result is an error, report it
            }
        }
        // Else - continue showing this view
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ws_face_match_layout);
        // Both views must be found after setContentView and before the camera calls below use
        // cameraView.
        contentView = findViewById(R.id.selfie_image_layout_content);
        cameraView = findViewById(R.id.camera);
        // Check if session still alive
        if (!KycState.ekycService.isSessionAlive()) {
            reportError("Invalid session");
            return;
        }
        // Setup camera
        setupCamera();
        // Set after setupCamera, so this selfie screen ends up on the front lens.
        cameraView.setFacing(Facing.FRONT);
        initViews();
    }
}
