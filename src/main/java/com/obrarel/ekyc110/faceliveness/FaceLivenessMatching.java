/*
 * Records a short front- or back-camera video for face liveness and submits it for matching and
 * liveness analysis. onCreate reads the EXPORT_FACE and CAMERA_FACING extras. It calls initCamera
 * once camera and audio permissions are held, or else after they are granted in
 * onRequestPermissionsResult. Pressing capture starts a ready countdown; when it ends a video
 * snapshot is recorded for the configured duration, a second countdown runs on screen, and the
 * finished file is uploaded. The reply is reported as one JSON object holding the raw response and
 * a copy with the local video path.
 */
package com.obrarel.ekyc110.faceliveness;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;
import com.obrarel.ekyc110.R;
import com.obrarel.ekyc110.helper.KycState;
import com.obrarel.ekyc110.root.EkycBaseActivity;
import com.obrarel.ekyc110_service.urlconnect.ConnectUtilCallback;

import java.io.File;

public class FaceLivenessMatching extends EkycBaseActivity {

    protected CameraView cameraView;

    /**
     * Seconds for the pre-recording countdown and for the on-screen recording countdown; the
     * counters below are reset to these when each timer finishes.
     */
    int readyDuration = 3;
    int recordSeconds = 5;
    int readyCountdown = readyDuration;
    int recordCountdown = recordSeconds;

    Button captureButton;
    ProgressBar spinner;
    ImageView cancelImage;
    TextView captionText;
    TextView recordingText;
    TextView countDownText;
    RelativeLayout recordLayout;

    CountDownTimer readyTimer;
    CountDownTimer recordTimer;

    /**
     * Actual recording length passed to takeVideoSnapshot, read from the faceLivenessDuration
     * integer resource; recordSeconds only drives the displayed countdown.
     */
    int recordDuration; // seconds

    String matchingResult;
    String livenessResult;

    /**
     * Forwarded to faceVideo; taken from the EXPORT_FACE extra, defaulting to false.
     */
    boolean exportFace;

    /**
     * Both permissions are needed because the video is recorded with audio; request code 10 links
     * the request to onRequestPermissionsResult.
     */
    private final String[] requiredPermissions = new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};

    /**
     * Overwritten in onCreate by the CAMERA_FACING extra and turned into a camera facing by
     * getCameraFacing.
     */
    private String cameraFacing = "FRONT";

    /**
     * Uploads the video via faceVideo; on success both result fields are filled before
     * finishWithResult builds the reply.
     */
    private void submitFaceVideo(VideoResult result) {
        if (!KycState.ekycService.isSessionAlive()) {
            reportError(getResources().getString(R.string.app_session_expired));
            return;
        }

        // Show progress
        showProgress("", "Face Analyzing...");

        // enqueue task
        ConnectUtilCallback callback = new ConnectUtilCallback() {
            @Override
            public void onCompleted(Object response) {
                dismissProgress();

                matchingResult = (String) response;
                // add the video path
                livenessResult = KycState.addJsonProperty(matchingResult, "videoPath", result.getFile().getAbsolutePath());
                finishWithResult();
            }

            @Override
            public void onError(Exception e) {
                dismissProgress();

                reportError(e.getMessage());
            }
        };


        // create and execute the async task
        try {
            KycState.ekycService.faceVideo(result.getFile(), exportFace, buildDeviceInfo()).setCallback(callback).execute();
        }
        catch (Exception e) {
            reportError(e.getMessage());
        }
    }


    protected void handleVideoResult(VideoResult result) {
        // The UI is restored before upload so the capture button and caption return to their idle
        // state while the request runs.
        resetUi();
        submitFaceVideo(result);
    }



    protected void initCamera() {
        recordDuration = getResources().getInteger(R.integer.faceLivenessDuration);

        cameraView = findViewById(R.id.camera);
        // Binding to the activity lifecycle lets the library open and close the camera with it,
        // alongside the explicit open and close in onResume and onPause.
        cameraView.setLifecycleOwner(this);

        cameraView.setFacing(getCameraFacing(cameraFacing));
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onPictureTaken(PictureResult result) {
                // A Picture was taken!
                // do nothing
            }

            @Override
            public void onVideoRecordingStart() {
                super.onVideoRecordingStart();
                // A Video started being recorded.
                recordTimer.start();
            }

            @Override
            public void onVideoTaken(VideoResult result) {
                captionText.setText(R.string.face_liveness_record_done);
                captureButton.setActivated(false);
                // A Video was taken!
                super.onVideoTaken(result);
                recordingText.setVisibility(View.GONE);
                countDownText.setVisibility(View.GONE);
                handleVideoResult(result);
            }

        });

        spinner = findViewById(R.id.pbSpinner);

        captureButton = findViewById(R.id.btnCapture);
        captureButton.setVisibility(View.VISIBLE);

        // The spinner replaces the button during the ready countdown so capture cannot be pressed
        // again while waiting.
        captureButton.setOnClickListener(v -> {
            spinner.setVisibility(View.VISIBLE);
            captureButton.setVisibility(View.GONE);

            readyTimer.start();
        });

        cancelImage = findViewById(R.id.ivScanCancel);
        cancelImage.setOnClickListener(view -> reportCancel());

        captionText = findViewById(R.id.tvCaption);
        captionText.setText(R.string.face_liveness_record_instruction);

        recordingText = findViewById(R.id.tvRecording);
        recordLayout = findViewById(R.id.rlRecord);
        countDownText = findViewById(R.id.tvCountDown);

        // With readyDuration 3 the timer runs 3000 ms, ticking each second; each tick shows
        // readyCountdown and then decrements it, so the caption reads 3, then 2, then 1.
        readyTimer = new CountDownTimer(readyDuration * 1000, 1000) {
            public void onFinish() {
                runOnUiThread(() -> {
                    captionText.setVisibility(View.GONE);
                    recordLayout.setVisibility(View.VISIBLE);
                    recordingText.setVisibility(View.VISIBLE);
                });
                // The clip is written to video.mp4 in the app's external files directory,
                // replacing any earlier one, and stops after recordDuration seconds, which
                // triggers onVideoTaken.
                cameraView.takeVideoSnapshot(new File(getExternalFilesDir(null), "video.mp4"), recordDuration * 1000);
                // Reset so the next capture counts down from readyDuration again.
                readyCountdown = readyDuration;
            };

            public void onTick(long millisUntilFinished) {
                runOnUiThread(() -> captionText.setText(getResources().getString(R.string.instruction_liveness_ready_5s, readyCountdown)));
                readyCountdown = readyCountdown - 1;
            };
        };

        recordTimer = new CountDownTimer(recordSeconds * 1000, 1000) {
            public void onFinish() {
                recordCountdown = recordSeconds;
            };

            public void onTick(long millisUntilFinished) {
                // The pre-decrement means the first tick shows one less than recordSeconds, for
                // example 4 when it is 5.
                runOnUiThread(() -> countDownText.setText(getResources().getString(R.string.countdown_indicator, --recordCountdown)));

                // A picture snapshot is taken when the counter reaches 3, which is the second tick
                // with recordSeconds 5; onPictureTaken ignores the result.
                if (recordCountdown == 3) {
                    cameraView.takePictureSnapshot();
                }
            };
        };

    }


    void finishWithResult() {
        // Both values are inserted as raw JSON text, so the response must itself be valid JSON for
        // the combined object to parse.
        reportSuccess(String.format("{\"matchingResult\": %s, \"livenessResult\": %s}", matchingResult, livenessResult));
    }


    protected void resetUi() {
        readyCountdown = readyDuration;
        // onVideoTaken clears the activated state and this sets it again to mark the button ready
        // for another capture.
        captureButton.setActivated(true);
        spinner.setVisibility(View.GONE);
        captureButton.setVisibility(View.VISIBLE);
        captionText.setText(R.string.instruction_liveness_ready);
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ws_face_liveness_layout);
        contentView = findViewById(R.id.selfie_image_layout_content);

        if (!KycState.ekycService.isSessionAlive()) {
            reportError("Invalid session");
            return;
        }

        Intent callingIntent = getIntent();
        exportFace = callingIntent.getBooleanExtra("EXPORT_FACE", false);
        cameraFacing = callingIntent.getStringExtra("CAMERA_FACING");

        // initCamera is deferred until both permissions are held; otherwise the system dialog is
        // shown and its answer arrives in onRequestPermissionsResult.
        if (KycState.hasAllPermissions(context, requiredPermissions)) {
            initCamera();
        } else {
            ActivityCompat.requestPermissions(
                    this,
                    requiredPermissions, 10);
        }
    } // end of onCreate


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cameraView is null when initCamera never ran, for example when permissions were denied,
        // hence the null checks in these lifecycle methods.
        if (cameraView != null)
            cameraView.destroy();
        // Timers still counting must not fire on the destroyed screen.
        if (readyTimer != null)
            readyTimer.cancel();
        if (recordTimer != null)
            recordTimer.cancel();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (cameraView != null)
            cameraView.close();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 10) {
            try {
                // Permissions are checked again instead of reading grantResults, so the camera
                // starts only if every required permission is now granted.
                if (KycState.hasAllPermissions( context, requiredPermissions)) {
                    initCamera();
                } else {
                    reportError("Missing Camera & Record Audio Permissions");
                }
            } catch (Exception e) {
                e.printStackTrace();
                reportError("Failed getting permissions, please try again");
            }
        }
    } // end of onRequestPermissionsResult


    @Override
    protected void onResume() {
        super.onResume();
        if (cameraView != null)
            cameraView.open();
    }


}
