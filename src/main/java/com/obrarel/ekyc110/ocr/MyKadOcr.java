/*
 * Captures MyKad or other ID card images with the camera, sends them to the eKYC service for OCR
 * and reports the JSON result through reportSuccess or reportError. readIntentExtras picks the
 * mode: single-shot uploads one side, otherwise the front is taken, then the back, and both
 * results are combined. With auto-capture, the frame processor runs on-device text recognition and
 * takes the picture once the number block stays inside the guide for enough consecutive frames.
 * handlePictureResult routes each picture to processSingleImage or processFrontAndBack, which
 * upload on a new thread.
 */
package com.obrarel.ekyc110.ocr;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions;
import com.google.firebase.ml.vision.text.FirebaseVisionText;
import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import com.obrarel.ekyc110.R;
import com.obrarel.ekyc110.ObraRelApp;
import com.obrarel.ekyc110.helper.BitmapStore;
import com.obrarel.ekyc110.helper.KycState;
import com.obrarel.ekyc110_service.urlconnect.ConnectUtilCallback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyKadOcr extends OcrCaptureActivity {
    /**
     * When set, only one side is captured and its result is reported alone; readIntentExtras turns
     * it off for any idType other than mykad.
     */
    boolean isSingleShot;
    boolean isAutoCapture;
    boolean isFront;
    boolean isRunInBackground;
    /**
     * Starts true; readIntentExtras may replace it with the service's rule for this idType.
     */
    boolean isBackIDRequired = true;
    Bitmap frontBitmap, backBitmap;
    /**
     * Either mykad or a value with at least one underscore, since the first two
     * underscore-separated parts are shown upper-cased in the captions.
     */
    String idType;
    boolean isExportFace;
    String frontResult, backResult;
    int captureDuration;
    /**
     * Counts consecutive frames whose number block sits inside the guide; the frame processor
     * replaces it with a fresh captureDuration count on any miss, and capture fires only once it
     * has reached zero.
     */
    CountDownLatch stableFrameLatch = new CountDownLatch(captureDuration);
    /**
     * One-shot gate opened just before capture is called, so no more frames are matched on this
     * side until resetForBack renews it.
     */
    CountDownLatch captureLatch = new CountDownLatch(1);
    /**
     * Checked again under request code 10 in onRequestPermissionsResult.
     */
    private final String[] permissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};

    /**
     * Created only in auto-capture mode by initDetectors; the frame processor reads each preview
     * frame with it.
     */
    FirebaseVisionTextRecognizer textRecognizer;

    /**
     * Shows the front caption and guide for the id type, for example an idType of abc_def gives
     * the front instruction followed by ABC DEF. Runs after readIntentExtras, whose flags decide
     * whether to start on the back and whether to hide the manual capture button.
     */
    @Override
    void bindViews() {
        super.bindViews();
        if (idType.equalsIgnoreCase("mykad")) {
            captionText.setText(R.string.instruction_mykad_front);
            frameImage.setImageResource(R.mipmap.front_frame);
        } else {
            captionText.setText(getString(R.string.instruction_front) + " " + idType.split("_")[0].toUpperCase() + " " + idType.split("_")[1].toUpperCase());
            frameImage.setImageResource(R.mipmap.empty_id_frame);
        }

        if (isSingleShot && !isFront) {
            resetForBack();
        }

        if (isAutoCapture) {
            // Number of consecutive in-guide frames needed before auto-capture fires.
            captureDuration = getResources().getInteger(R.integer.mykad_auto_capturing_duration);
            stableFrameLatch = new CountDownLatch(captureDuration);
            captureButton.setVisibility(View.GONE);
        }
    }

    /**
     * Copies launch options from the intent, then normalises them: non-mykad types always use
     * manual two-sided capture, and outside single-shot mode capture starts on the front and never
     * runs in the background.
     */
    void readIntentExtras() {
        Intent intent = getIntent();
        isSingleShot = intent.getBooleanExtra("SINGLE_SHOT", false);
        isAutoCapture = intent.getBooleanExtra("AUTO_CAPTURE", false);
        isFront = intent.getBooleanExtra("IS_FRONT", true);
        isRunInBackground = intent.getBooleanExtra("RUN_IN_BACKGROUND", false);
        isExportFace = intent.getBooleanExtra("EXPORT_FACE", false);
        idType = intent.getStringExtra("ID_TYPE");

        // Get Back ID Rules if required, else default to true
        JsonObject backIDRule = KycState.ekycService.isBackIDRequired;
        if (backIDRule == null) {
            isBackIDRequired = true;
        } else {
            try {
                // Gson returns null for a missing key, so the caught exception from a type absent
                // in the rule leaves isBackIDRequired at true.
                isBackIDRequired = backIDRule.get(idType).getAsBoolean();
            } catch (Exception ig) {
                ig.printStackTrace();
            }
        }

        if (idType == null) {
            reportError("Missing Parameter");
            return;
        }

        if (!idType.equalsIgnoreCase("mykad")) {
            isSingleShot = false;
            isAutoCapture = false;
        }

        if (!isSingleShot) {
            isFront = true;
            isRunInBackground = false;
        }

        // Text recognition is only needed when frames are scanned for the card number.
        if (isAutoCapture) {
            initDetectors();
        }
    }

    /**
     * Builds the on-device Firebase text recognizer that the frame processor uses.
     */
    void initDetectors() {
        textRecognizer = FirebaseVision.getInstance()
                .getOnDeviceTextRecognizer();

        FirebaseVisionFaceDetectorOptions faceOption =
                new FirebaseVisionFaceDetectorOptions.Builder()
                        .setPerformanceMode(FirebaseVisionFaceDetectorOptions.FAST)
                        .setClassificationMode(FirebaseVisionFaceDetectorOptions.ALL_CLASSIFICATIONS)
                        .build();
        FirebaseVision.getInstance()
                .getVisionFaceDetector(faceOption);
    }

    /**
     * Views are bound first; setup goes on here only if both permissions are already granted,
     * otherwise it resumes in onRequestPermissionsResult under request code 10, in the same order
     * of extras, camera, then views.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ws_ocr_natario_capture_layout);

        contentView = findViewById(R.id.topLayout);
        cameraView = findViewById(R.id.camera);

        if (KycState.hasAllPermissions(context, permissions)) {
            readIntentExtras();
            if (isFinishing()) return;
            setupCamera();
            bindViews();
        } else {
            ActivityCompat.requestPermissions(this, permissions, 10);
        }

    }

    /**
     * Repeats the onCreate setup once the user answers the request; a denial or any exception
     * during setup is passed to reportError.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 10) {
            try {
                if (KycState.hasAllPermissions(context, this.permissions)) {
                    readIntentExtras();
                    if (isFinishing()) return;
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

    /**
     * Decides whether a recognised block is the card number in the right place. The guide is a
     * centred rectangle 95% of the width and 45% of the height of the camera view in portrait; for
     * a 1080 by 1920 view it spans top 528 to bottom 1392. Only the block's top and bottom are
     * compared with it, and the box is in the frame bitmap's coordinates.
     */
    private boolean isIdentityBlock(FirebaseVisionText.TextBlock textBlock, Bitmap frame, boolean isFrontBlock) {
        String text = textBlock.getText();

        // Portrait is assumed, so the larger side counts as height whatever the view's current
        // orientation.
        int frameHeight = Math.max(cameraView.getHeight(), cameraView.getWidth());
        int frameWidth = Math.min(cameraView.getHeight(), cameraView.getWidth());

        Point frameCenter = new Point(frameWidth / 2, frameHeight / 2);
        int frameInnerHeight = frameHeight * 45 / 100;
        int frameInnerWidth = frameWidth * 95 / 100;

        Rect frameInner = new Rect(frameCenter.x - frameInnerWidth / 2,
                frameCenter.y - frameInnerHeight / 2,
                frameCenter.x + frameInnerWidth / 2,
                frameCenter.y + frameInnerHeight / 2);

        if (isFrontBlock) {
            // The pattern needs 12 to 14 characters, so the length check rejects other blocks
            // before the regex runs; 123456-78-9012, for example, has 14.
            if (text.length() >= 12 && text.length() <= 14) {
                Pattern p = Pattern.compile("\\d{6}-\\d{2}-\\d{2,4}");
                Matcher m = p.matcher(text);
                if (m.matches()) {
                    if (textBlock.getBoundingBox().top > frameInner.top &&
                            textBlock.getBoundingBox().bottom < frameInner.bottom) {
                        Log.d(tag, textBlock.getBoundingBox().left + " --- " + textBlock.getBoundingBox().top + " --- " + frame.getHeight());
                        return true;
                    }
                }
            }
        } else {
            // The back block must begin with six, two and four digits and a dash, followed by
            // anything; because the dot does not match line breaks, a multi-line block fails.
            if (text.length() > 14) {
                Pattern p = Pattern.compile("(\\d{6}-\\d{2}-\\d{4}-.*)");
                Matcher m = p.matcher(text);
                if (m.matches()) {
                    if (textBlock.getBoundingBox().top > frameInner.top &&
                            textBlock.getBoundingBox().bottom < frameInner.bottom) {
                        Log.d(tag, textBlock.getBoundingBox().left + " --- " + textBlock.getBoundingBox().top);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Switches the screen to the back side after the front picture is kept; in auto-capture both
     * latches are renewed so the back needs its own run of in-guide frames.
     */
    private void resetForBack() {
        isFront = false;

        if (idType.equalsIgnoreCase("mykad")) {
            captionText.setText(getResources().getString(R.string.instruction_mykad_back));
            frameImage.setImageResource(R.mipmap.back_frame);
        } else {
            frameImage.setImageResource(R.mipmap.empty_id_frame);
            String text = getString(R.string.instruction_back) + " " + idType.split("_")[0].toUpperCase() + " " + idType.split("_")[1].toUpperCase();
            captionText.setText(text);
        }

        dismissProgress();

        if (isAutoCapture) {
            stableFrameLatch = new CountDownLatch(captureDuration);
            captureLatch = new CountDownLatch(1);
        }
    }

    /**
     * Uploads one side. The image is always rotated 90 degrees and scaled through the shared temp
     * file before the request starts on a new thread. In two-sided mykad mode the front callback
     * chains a second call for backBitmap, so backBitmap must be set before the front is sent.
     */
    public void processSingleImage(Bitmap image, final boolean isFront) {
        image = KycState.rotateBitmap(image, 90);
        if (!KycState.ekycService.isSessionAlive()) {
            reportError(getResources().getString(R.string.app_session_expired));
            return;
        }

        String page;
        if (isFront) {
            showProgress("", "Processing Front ID image. Please wait...");
            page = "FRONT";
        } else {
            showProgress("", "Processing Back ID image. Please wait...");
            page = "BACK";
        }

        final Bitmap finalImage = new BitmapStore().saveAndDecodeScaled(KycState.tempDir, image);

        // Single-shot background runs store the front with setTempResult and the back with
        // setTempResult2, single-shot foreground runs report directly, and two-sided runs wrap
        // results as {idFront: ..., idBack: ...} with unquoted keys, each value being the
        // service's response string.
        final ConnectUtilCallback callback = new ConnectUtilCallback() {
            @Override
            public void onCompleted(Object result) {
                dismissProgress();
                String stringResult = (String) result;
                if (isSingleShot) {
                    if (isRunInBackground) {
                        if (isFront) {
                            ObraRelApp.setTempResult(stringResult);
                        } else {
                            ObraRelApp.setTempResult2(stringResult);
                        }
                    } else {
                        reportSuccess(stringResult);
                    }
                } else {
                    if (isFront) {
                        frontResult = stringResult;
                        if (isBackIDRequired) {
                            // Calling again with isFront false sends the back as a second request,
                            // whose callback reports both results.
                            processSingleImage(backBitmap, false);
                        } else {
                            // Back ID not required, return only Front as result
                            if (idType.equalsIgnoreCase("mykad")) {
                                // Yields {idFront: R}, where R is the front response unchanged.
                                reportSuccess(String.format("{%s: %s}", "idFront",
                                        frontResult));
                            } else {
                                reportSuccess(String.format("{%s: %s}", "idFront",
                                        frontResult));
                            }
                        }
                    } else {
                        backResult = stringResult;
                        if (idType.equalsIgnoreCase("mykad")) {
                            reportSuccess(String.format("{%s: %s, %s: %s}",
                                    "idFront", frontResult, "idBack", backResult));
                        } else {
                            reportSuccess(String.format("{%s: %s, %s: %s}",
                                    "idFront", frontResult, "idBack", backResult));
                        }
                    }
                }
            }

            @Override
            public void onError(Exception error) {
                reportError(error.getMessage());
            }
        };

        // A final copy lets the anonymous Runnable capture the page.
        final String finalPage = page;

        Runnable readMyData = new Runnable() {
            @Override
            public void run() {
                try {
                    KycState.ekycService.idOcr(finalImage, finalPage, isExportFace, idType, buildDeviceInfo())
                            .setCallback(callback).execute();
                } catch (Exception ex) {
                    reportError(ex.getMessage());
                }
            }
        };
        new Thread(readMyData).start();

        // The caller is told at once and the upload finishes later, its result stored in
        // ObraRelApp.
        if (isRunInBackground) {
            reportSuccess("RUNNING_IN_BACKGROUND");
        }
    }

    /**
     * Sends both sides in one request, used for non-mykad two-sided capture. Only landscape images
     * are turned to portrait, and both are scaled through the same temp file path.
     */
    public void processFrontAndBack(Bitmap frontImage, Bitmap backImage) {
        if (!KycState.ekycService.isSessionAlive()) {
            reportError(getResources().getString(R.string.app_session_expired));
            return;
        }

        if (frontImage.getWidth() > frontImage.getHeight()) {
            frontImage = KycState.rotateBitmap(frontImage, 90);
        }

        if (backImage.getWidth() > backImage.getHeight()) {
            backImage = KycState.rotateBitmap(backImage, 90);
        }

        BitmapStore store = new BitmapStore();
        final Bitmap scaledFront = store.saveAndDecodeScaled(KycState.tempDir, frontImage);
        final Bitmap scaledBack = store.saveAndDecodeScaled(KycState.tempDir, backImage);

        final ConnectUtilCallback callback = new ConnectUtilCallback() {
            @Override
            public void onCompleted(Object result) {
                dismissProgress();

                // Splits the combined reply so each side looks like a single-side response: a
                // success with data gives copies of the parent whose data is frontID or backID,
                // while any other reply drops data and both sides get the same copy. For example
                // {status: success, data: {frontID: F}} gives idFront {status: success, data: F}
                // and, with no backID, the fixed success object for idBack.
                JsonObject parent = JsonParser.parseString((String) result).getAsJsonObject();

                JsonObject frontObj = null, backObj = null;
                boolean isSuccess = parent.get("status").getAsString().equalsIgnoreCase("success");

                if (isSuccess && parent.has("data")) {
                    JsonObject childObj = parent.get("data").getAsJsonObject();
                    if (childObj.has("frontID")) {
                        JsonObject frontData = childObj.get("frontID").getAsJsonObject();
                        frontObj = parent.deepCopy();
                        frontObj.add("data", frontData);
                    }
                    if (childObj.has("backID")) {
                        JsonObject backData = childObj.get("backID").getAsJsonObject();
                        backObj = parent.deepCopy();
                        backObj.add("data", backData);
                    }
                } else {
                    parent.remove("data");
                    frontObj = parent.deepCopy();
                    backObj = parent.deepCopy();
                }

                frontResult = frontObj.toString();
                backResult = backObj != null ? backObj.toString() : "{\"status\":\"success\"}";

                String value = String.format("{%s: %s, %s: %s}",
                        "idFront", frontResult, "idBack", backResult);
                reportSuccess(value);
            }

            @Override
            public void onError(Exception error) {
                reportError(error.getMessage());
            }
        };
        Runnable readMyData = new Runnable() {
            @Override
            public void run() {
                try {
                    KycState.ekycService.idOcr(scaledFront, scaledBack, "", isExportFace, idType, buildDeviceInfo())
                            .setCallback(callback).execute();
                } catch (Exception ex) {
                    reportError(ex.getMessage());
                }
            }
        };
        new Thread(readMyData).start();

        if (isRunInBackground) {
            reportSuccess("RUNNING_IN_BACKGROUND");
        }
    }

    /**
     * Auto-capture loop for each preview frame. Tasks.await blocks the processor thread until
     * recognition ends, so frames are handled one at a time, while the success listener, run on
     * the main thread, updates the caption and guide.
     */
    @Override
    protected FrameProcessor createFrameProcessor() {
        return new FrameProcessor() {
            @Override
            public void process(@NonNull Frame frame) {
                Bitmap frameBM = getBitmapFromFrame(frame);
                final FirebaseVisionImage fvImage = FirebaseVisionImage.fromBitmap(frameBM);
                OnSuccessListener<FirebaseVisionText> onSuccessListener = new OnSuccessListener<FirebaseVisionText>() {
                    @Override
                    public void onSuccess(FirebaseVisionText firebaseVisionText) {
                        // If document is not detected.
                        if (firebaseVisionText.getTextBlocks().size() <= 0) {
                            // An empty frame breaks any run of in-guide frames, so the counter
                            // restarts at captureDuration and the idle guide for the current side
                            // is shown.
                            stableFrameLatch = new CountDownLatch(captureDuration);
                            if (isFront) {
                                if (idType.equalsIgnoreCase("mykad")) {
                                    captionText.setText(R.string.instruction_mykad_front);
                                    frameImage.setImageResource(R.mipmap.front_frame);
                                } else {
                                    String text = getString(R.string.instruction_front) + " " + idType.split("_")[0].toUpperCase() + " " + idType.split("_")[1].toUpperCase();
                                    captionText.setText(text);
                                    frameImage.setImageResource(R.mipmap.empty_id_frame);
                                }
                            } else {
                                if (idType.equalsIgnoreCase("mykad")) {
                                    captionText.setText(R.string.instruction_mykad_back);
                                    frameImage.setImageResource(R.mipmap.back_frame);
                                } else {
                                    String text = getString(R.string.instruction_back) + " " + idType.split("_")[0].toUpperCase() + " " + idType.split("_")[1].toUpperCase();
                                    captionText.setText(text);
                                    frameImage.setImageResource(R.mipmap.empty_id_frame);
                                }
                            }

                            return;
                        }

                        // Check if identity block is in the correct position
                        boolean isArrangedCorrectly = false;
                        // Once capture has fired on this side no block is checked, so each frame
                        // falls into the miss branch and resets the counter until resetForBack.
                        if (captureLatch.getCount() > 0) {
                            for (FirebaseVisionText.TextBlock block : firebaseVisionText.getTextBlocks()) {
                                if (isIdentityBlock(block, fvImage.getBitmap(), isFront)) {
                                    isArrangedCorrectly = true;
                                    Log.d(tag, "Frame - Take Picture");
                                    // With captureDuration 5, five consecutive matches count the
                                    // latch from 5 to 0 and the sixth match fires capture, because
                                    // the count is lowered only after this check.
                                    if (stableFrameLatch.getCount() <= 0) {
                                        // Activate Capture
                                        captureLatch.countDown();
                                        capture();
                                    }
                                    break;
                                }
                            }
                        }

                        if (!isArrangedCorrectly) {
                            stableFrameLatch = new CountDownLatch(captureDuration);
                            if (isFront) {
                                if (idType.equalsIgnoreCase("mykad")) {
                                    frameImage.setImageResource(R.mipmap.front_frame);
                                    captionText.setText(R.string.instruction_mykad_front);
                                } else {
                                    frameImage.setImageResource(R.mipmap.empty_id_frame);
                                    String text = getString(R.string.instruction_front) + " " + idType.split("_")[0].toUpperCase() + " " + idType.split("_")[1].toUpperCase();
                                    captionText.setText(text);
                                }
                            } else {
                                if (idType.equalsIgnoreCase("mykad")) {
                                    frameImage.setImageResource(R.mipmap.back_frame);
                                    captionText.setText(R.string.instruction_mykad_back);
                                } else {
                                    frameImage.setImageResource(R.mipmap.empty_id_frame);
                                    String text = getString(R.string.instruction_back) + " " + idType.split("_")[0].toUpperCase() + " " + idType.split("_")[1].toUpperCase();
                                    captionText.setText(text);
                                }
                            }
                        } else {
                            // Each matching frame lowers the count and shows the active guide with
                            // the hold-on caption.
                            stableFrameLatch.countDown();
                            if (isFront) {
                                if (idType.equalsIgnoreCase("mykad")) {
                                    frameImage.setImageResource(R.mipmap.front_frame_active);
                                } else {
                                    frameImage.setImageResource(R.mipmap.empty_frame_id_active);
                                }
                            } else {
                                if (idType.equalsIgnoreCase("mykad")) {
                                    frameImage.setImageResource(R.mipmap.back_frame_active);
                                } else {
                                    frameImage.setImageResource(R.mipmap.empty_frame_id_active);
                                }
                            }
                            captionText.setText(R.string.instruction_hold_on);
                        }
                    }
                };
                try {
                    Task<FirebaseVisionText> result = textRecognizer.processImage(fvImage).addOnSuccessListener(onSuccessListener);
                    // A failed or interrupted recognition is passed to reportError instead of
                    // being skipped.
                    Tasks.await(result);
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                    reportError(e.getMessage());
                }
            }
        };
    }

    /**
     * Decodes the JPEG bytes and advances the sequence. A front picture is uploaded at once in
     * single-shot mode or when no back is needed, otherwise the screen switches to the back. A
     * back picture resets isFront to true for the next run, then is uploaded alone in single-shot
     * mode, sent with the front in one request for non-mykad types, or for mykad starts the front
     * upload whose callback sends the back.
     */
    @Override
    public void handlePictureResult(PictureResult result) {
        Bitmap bm = BitmapFactory.decodeByteArray(result.getData(), 0, result.getData().length);
        if (isFront) {
            frontBitmap = bm;

            if (isSingleShot || !isBackIDRequired) {
                processSingleImage(frontBitmap, true);
            } else {
                resetForBack();
            }
        } else {
            isFront = true;
            backBitmap = bm;

            if (isSingleShot) {
                processSingleImage(bm, false);
            } else {
                if (idType.equalsIgnoreCase("mykad")) {
                    processSingleImage(frontBitmap, true);
                } else {
                    processFrontAndBack(frontBitmap, backBitmap);
                }
            }
        }
    }
}
