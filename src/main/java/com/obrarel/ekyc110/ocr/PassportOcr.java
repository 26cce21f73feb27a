/*
 * Captures a passport data page, crops it to a central card-shaped area and uploads it to the eKYC
 * service for OCR as the FRONT page. Without Huawei Mobile Services the crop is first checked with
 * ML Kit: it must contain a face and a text block mentioning passport, or an error is reported
 * instead of uploading. With those services available the check is skipped and the crop is
 * uploaded directly.
 */
package com.obrarel.ekyc110.ocr;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.TextRecognizerOptions;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.otaliastudios.cameraview.BitmapCallback;
import com.otaliastudios.cameraview.PictureResult;
import com.obrarel.ekyc110.R;
import com.obrarel.ekyc110.helper.KycState;
import com.obrarel.ekyc110.model.PassportInfo;
import com.obrarel.ekyc110_service.urlconnect.ConnectUtilCallback;

import java.util.List;

public class PassportOcr extends OcrCaptureActivity {
    private final String[] permissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
    boolean isExportFace;

    String idType;
    /**
     * Holds the cropped image between detection and upload.
     */
    PassportInfo passportInfo = new PassportInfo();
    /**
     * Left null when Huawei Mobile Services are available; handlePictureResult runs the same
     * availability test, so the detectors are used only when created.
     */
    private TextRecognizer textRecognizer;
    private FaceDetector faceDetector;

    /**
     * Turns landscape pictures to portrait, then cuts a centred box 90% of the width wide and 55%
     * of that tall. For a 1080 by 1920 bitmap the box is 972 by 534, starting at 54, 693.
     */
    private Bitmap cropPassportArea(Bitmap bm) {
        if (bm.getWidth() > bm.getHeight()) {
            bm = KycState.rotateBitmap(bm, 90);
        }

        int w = (int) (bm.getWidth() * 0.9);
        int h = (int) (w * 0.55);

        int newX = (bm.getWidth() / 2) - (w / 2);
        int newY = (bm.getHeight() / 2) - (h / 2);

        return Bitmap.createBitmap(bm, newX, newY, w, h);
    }

    private void initRecognizers() {
        if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this)
                != com.huawei.hms.api.ConnectionResult.SUCCESS) {
            textRecognizer = com.google.mlkit.vision.text.TextRecognition.getClient(
                    TextRecognizerOptions.DEFAULT_OPTIONS);

            com.google.mlkit.vision.face.FaceDetectorOptions faceOption =
                    new com.google.mlkit.vision.face.FaceDetectorOptions.Builder()
                            .setPerformanceMode(com.google.mlkit.vision.face.FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                            .setClassificationMode(com.google.mlkit.vision.face.FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                            .build();
            faceDetector = com.google.mlkit.vision.face.FaceDetection.getClient(faceOption);
        }
    }

    @Override
    public void handlePictureResult(PictureResult result) {
        // The bitmap is produced asynchronously; face detection and text recognition are then
        // awaited one after the other on a new thread, so the camera callback is not blocked.
        result.toBitmap(new BitmapCallback() {
            @Override
            public void onBitmapReady(@Nullable Bitmap bitmap) {
                // Crop Bitmap
                Bitmap croppedBitmap = cropPassportArea(bitmap);

                // Passport detection using ML Kit Vision
                if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(PassportOcr.this)
                        == com.huawei.hms.api.ConnectionResult.SUCCESS) {
                    passportInfo.setFrontImage(croppedBitmap);
                    uploadPassportImage(passportInfo.getFrontImage());
                } else {
                    // Rotation 0 is passed because cropPassportArea has already turned the bitmap
                    // to portrait.
                    final InputImage image = InputImage.fromBitmap(croppedBitmap, 0);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Task<List<com.google.mlkit.vision.face.Face>> faceTask = faceDetector.process(image);
                                List<com.google.mlkit.vision.face.Face> faces = Tasks.await(faceTask);

                                Task<com.google.mlkit.vision.text.Text> textTask = textRecognizer.process(image);
                                com.google.mlkit.vision.text.Text visionText = Tasks.await(textTask);

                                boolean isPassport = false;
                                for (com.google.mlkit.vision.text.Text.TextBlock textBlock : visionText.getTextBlocks()) {
                                    // Any block containing passport in any letter case counts, but
                                    // only if at least one face was found anywhere in the crop.
                                    if (textBlock.getText().toLowerCase().contains("passport")) {
                                        if (faces.size() > 0) {
                                            isPassport = true;
                                            break;
                                        }
                                    }
                                }

                                if (isPassport) {
                                    passportInfo.setFrontImage(croppedBitmap);
                                    uploadPassportImage(passportInfo.getFrontImage());
                                } else {
                                    reportError("Passport detection error");
                                }
                            } catch (Exception ex) {
                                Log.e(tag, ex.getMessage());
                                reportError(ex.getMessage());
                            }
                        }
                    }).start();
                }
            }
        });
    }

    /**
     * Called from the detection thread or the bitmap callback; the service response string goes to
     * reportSuccess unchanged, and failures either when starting the request or in the callback go
     * to reportError.
     */
    public void uploadPassportImage(Bitmap image) {
        if (!KycState.ekycService.isSessionAlive()) {
            reportError(getResources().getString(R.string.app_session_expired));
            return;
        }

        showProgress("", "Processing Passport image. Please wait...");
        ConnectUtilCallback callback = new ConnectUtilCallback() {
            @Override
            public void onCompleted(Object result) {
                dismissProgress();
                reportSuccess((String) result);
            }

            @Override
            public void onError(Exception error) {
                reportError(error.getMessage());
            }
        };
        try {
            KycState.ekycService.idOcr(image, "FRONT", isExportFace, idType, buildDeviceInfo())
                    .setCallback(callback).execute();
        } catch (Exception ex) {
            reportError(ex.getMessage());
        }
    }

    /**
     * Unlike the card flow, the launch extras are read here, so calling bindViews again after a
     * permission grant rereads them.
     */
    @Override
    void bindViews() {
        super.bindViews();
        captionText.setText(getString(R.string.instruction_passport_capture_detail));
        frameImage.setImageResource(R.mipmap.passport_empty_frame);

        Intent intent = getIntent();
        isExportFace = intent.getBooleanExtra("EXPORT_FACE", false);
        idType = intent.getStringExtra("ID_TYPE");
        if (idType == null) {
            reportError("Missing Parameter");
        }
    }

    /**
     * Camera and views are set up directly, and the recognizers are created last.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manualCapture = true;
        setContentView(R.layout.ws_passport_ocr_natario_capture_layout);

        contentView = findViewById(R.id.topLayout);
        cameraView = findViewById(R.id.camera);

        setupCamera();
        bindViews();

        initRecognizers();
    }

    /**
     * Handles request code 10 like the card flow, with no separate extras step because bindViews
     * reads them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 10) {
            try {
                if (KycState.hasAllPermissions(context, this.permissions)) {
                    setupCamera();
                    bindViews();
                } else {
                    reportError("Missing Camera & Record Audio Permissions");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                reportError("Failed getting permissions, please try again");
            }
        }
    }
}
