/*
 * Runs a face liveness check on a camera preview, records a short clip once a frontal, smiling
 * face is held in place, and uploads that clip. After permissions are granted, initViews picks one
 * frame processor and one detector: HMS when Huawei Mobile Services report success (0), ML Kit
 * otherwise. Each analysed frame goes from the processor to an analyze method, which sets
 * faceFrontal, faceDirection, smileDetected and stableFrameCount and returns a FaceStatus. The
 * processor then updates the caption and overlay and starts or stops recording. The camera
 * listener's onVideoTaken either moves on to onVideoFinished and the upload or calls resetState so
 * recording can start again.
 */
package com.obrarel.ekyc110.faceliveness;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.Image;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.mlsdk.MLAnalyzerFactory;
import com.huawei.hms.mlsdk.common.MLFrame;
import com.huawei.hms.mlsdk.face.MLFace;
import com.huawei.hms.mlsdk.face.MLFaceAnalyzer;
import com.huawei.hms.mlsdk.face.MLFaceAnalyzerSetting;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import com.obrarel.ekyc110.R;
import com.obrarel.ekyc110.helper.KycState;
import com.obrarel.ekyc110.root.EkycBaseActivity;
import com.obrarel.ekyc110_service.urlconnect.ConnectUtilCallback;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Activity that owns the camera, the detector state and the upload, with flags shared between the
 * frame processor and the camera listener callbacks.
 */
public class FaceLiveness extends EkycBaseActivity {

    protected CameraView cameraView;
    /**
     * When true, analyzeHuaweiFaces draws the face, guide and center rectangles onto
     * cameraOverlay; the ML Kit path never reads it.
     */
    private boolean debugEnabled = false;
    Button captureButton;
    TextView captionText;
    RelativeLayout recordLayout;
    ImageView cameraOverlay;
    ImageView idScanOverlay;
    /**
     * Length of each clip: startVideoIfIdle and startVideoRecording pass 1000 * recordSeconds as
     * the snapshot duration in milliseconds, so 3 gives 3000 ms.
     */
    int recordSeconds = 3;
    /**
     * Timestamp in nanoseconds of the last finished frame, used only to log the time between
     * processed frames.
     */
    long lastFrameTime = System.nanoTime();

    /**
     * Frame size from the camera, refreshed on every frame before the skip check; scaleX divides
     * by frameHeight and scaleY divides by frameWidth.
     */
    private int frameHeight = 0;
    private int frameWidth = 0;
    /**
     * Shorter and longer side of the camera view, set by the analyze methods before mirrorX,
     * scaleX and scaleY read them.
     */
    private int viewMin = 0;
    private int viewMax = 0;

    /**
     * Recomputed on every scaleX or scaleY call, so the stored value only reflects the latest
     * frame and view size.
     */
    private float scaleXFactor = 1.0f;
    private float scaleYFactor = 1.0f;

    /**
     * Lets one frame be analysed at a time: a processor sets it before detection and clears it at
     * the end, and frames that arrive in between are dropped. isRecording marks an active clip,
     * and isVideoDone stops all further frame work once an accepted clip has been handed off.
     */
    private boolean isProcessing = false;
    private boolean isRecording = false;
    private boolean isVideoDone = false;
    /**
     * Number of counted frames needed before a clip is accepted; onCreate raises the initial 15 to
     * 30.
     */
    private int requiredFrameCount = 15;
    /**
     * Counts frontal frames after a smile has been seen. Non-frontal faces reset it, and so do
     * out-of-position faces on the ML Kit path. onVideoTaken compares it with requiredFrameCount
     * to accept or restart, and zeroes it on success.
     */
    private int stableFrameCount = 0;
    /**
     * Written by the analyze methods for the chosen largest face and read by the processor right
     * after to choose between recording and a turn-your-head caption.
     */
    private boolean faceFrontal;
    private FaceDetector faceDetector;
    private MLFaceAnalyzer huaweiAnalyzer;
    /**
     * Result of one analysis. NONE is returned for an empty face list and also when no position
     * branch matches. The IN_POSITION_ direction values are never assigned here.
     */
    private enum FaceStatus { NONE, IN_POSITION, NOT_IN_POSITION, TOO_LARGE, TOO_SMALL, NOT_IN_CENTER, IN_POSITION_LEFT, IN_POSITION_RIGHT, IN_POSITION_UP, IN_POSITION_DOWN }
    /**
     * Head direction kept from the last non-frontal face; the processors map it to a caption, and
     * NORMAL leaves the ready caption.
     */
    private enum FaceDirection {NORMAL, UPWARD, DOWNWARD, LEFT, RIGHT }
    private FaceDirection faceDirection = FaceDirection.NORMAL;
    private int performanceMode = FaceDetectorOptions.PERFORMANCE_MODE_FAST;
    /**
     * Audio and camera, checked in onCreate and again in onRequestPermissionsResult under request
     * code 10.
     */
    private final String[] requiredPermissions = new String[] { "android.permission.RECORD_AUDIO", "android.permission.CAMERA" };
    /**
     * Overwritten in onCreate by the CAMERA_FACING intent extra and passed to getCameraFacing when
     * the view is set up.
     */
    private String cameraFacing = "FRONT";
    private VideoResult videoResult;
    /**
     * Stroke paints for the debug overlay only: green or blue for the face box, red for the guide
     * and center boxes, and a thicker yellow for the central mask rectangle.
     */
    final Paint redPaint = new Paint();
    final Paint bluePaint = new Paint();
    final Paint greenPaint = new Paint();
    final Paint yellowPaint = new Paint();
    /**
     * Probability limits: the ML Kit path needs a smile above 0.3 with both eyes open below 0.4,
     * while the HMS path only checks the smile.
     */
    private final Float eyeOpenThreshold = 0.4f;
    private final Float smileThreshold = 0.3f;
    /**
     * Latches true the first time the smile condition holds; nothing in this class sets it back to
     * false, so later frames only need to stay frontal.
     */
    private boolean smileDetected = false;

    /**
     * Sets the layout and reads the facing extra. It then sets up the views and paints right away
     * if both permissions are held, or asks for them with request code 10 and lets
     * onRequestPermissionsResult finish setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag, "onCreate");
        // Set up content view
        setContentView(R.layout.ws_face_liveness_mlkit_layout);
        contentView = findViewById(R.id.ws_face_liveness_display_layout_content);
        performanceMode = FaceDetectorOptions.PERFORMANCE_MODE_FAST;
        // Overrides the field default, so a clip needs 30 counted frames after the smile before it
        // is accepted.
        requiredFrameCount = 30;
        //Get Parameter From Intent
        cameraFacing = getIntent().getStringExtra("CAMERA_FACING");
        Log.d(tag, "Maximum number of Frame : " + requiredFrameCount);

        if (KycState.hasAllPermissions(this.context, requiredPermissions)) {
            initViews();
            initPaints();
        } else ActivityCompat.requestPermissions(this, requiredPermissions, 10);
    }

    /**
     * Releases the camera view when the activity goes away; the null check covers the case where
     * permissions were never granted and initViews never ran.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cameraView != null) {
            cameraView.destroy();
        }
    }

    /**
     * Closes the camera while paused; onResume reopens it, and both are no-ops before initViews
     * has created cameraView.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (cameraView != null) cameraView.close();
    }

    /**
     * Finishes setup after the permission dialog for request code 10: initViews on success,
     * otherwise an error through reportError. initPaints is not called on this path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 10) {
            try {
                if (KycState.hasAllPermissions(this.context, requiredPermissions)) {
                    initViews();
                } else {
                    reportError("Missing Camera & Record Audio Permissions");
                }
            } catch (Exception e) {
                e.printStackTrace();
                reportError("Failed getting permissions, please try again");
            }
        }
    }

    /**
     * Reopens the camera closed in onPause, once cameraView exists.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (cameraView != null) cameraView.open();

    }

    /**
     * Configures the four stroke paints read by the debug drawing in analyzeHuaweiFaces.
     */
    void initPaints() {
        // Debug rendering paints for the face and guide rectangles.
        redPaint.setAntiAlias(true);
        redPaint.setColor(Color.RED);
        redPaint.setStyle(Paint.Style.STROKE);
        redPaint.setStrokeWidth(2.0f);

        bluePaint.setAntiAlias(true);
        bluePaint.setColor(Color.BLUE);
        bluePaint.setStyle(Paint.Style.STROKE);
        bluePaint.setStrokeWidth(2.0f);

        greenPaint.setAntiAlias(true);
        greenPaint.setColor(Color.GREEN);
        greenPaint.setStyle(Paint.Style.STROKE);
        greenPaint.setStrokeWidth(2.0f);

        yellowPaint.setAntiAlias(true);
        yellowPaint.setColor(Color.YELLOW);
        yellowPaint.setStyle(Paint.Style.STROKE);
        yellowPaint.setStrokeWidth(4.0f);

    }

    /**
     * Finds the views, configures the camera in picture mode and installs exactly one frame
     * processor, HMS or ML Kit by the same availability test used in initFaceAnalyzer. It then
     * registers the listener that decides what happens to each finished clip and creates the
     * matching detector. The detector is created last, so it must exist before the first frame
     * reaches the processor.
     */
    @SuppressLint({"WrongViewCast", "WrongConstant"})
    protected void initViews() {


        recordLayout = findViewById(R.id.rlRecord);
        captureButton = findViewById(R.id.btnCapture);
        // Capture is automatic, driven by the frame processor, so the button stays hidden.
        captureButton.setVisibility(View.GONE);
        captionText = findViewById(R.id.tvCaption);
        cameraOverlay = findViewById(R.id.cameraOverlay);
        captionText.setText(R.string.instruction_liveness_mlkit_ready);
        cameraView = findViewById(R.id.camera);
        cameraView.setLifecycleOwner(this);
        // Facing comes from the intent extra read in onCreate.
        cameraView.setFacing(getCameraFacing(cameraFacing));
        cameraView.setMode(Mode.PICTURE);
        if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == 0) {
            // Huawei path: HMS availability returned 0, the success code.
            cameraView.addFrameProcessor(createHuaweiProcessor());
        }
        else {
            cameraView.addFrameProcessor(createMlKitProcessor());
        }

        // Camera events drive the clip outcome: a camera error resets the flags so the processor
        // can start a new clip, and recording start shows the recording layout.
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onCameraError(@NonNull final CameraException exception) {
                Log.d(tag, "CameraView - onCameraError");
                resetState();
            }

            @Override
            public void onVideoRecordingStart() {
                super.onVideoRecordingStart();
                recordLayout.setVisibility(View.VISIBLE);
            }

            // Called when a clip ends, whether by its time limit or by stopVideo. If enough frames
            // were counted, it keeps the result, removes all frame processors, sets isVideoDone
            // and goes on to onVideoFinished. Otherwise resetState clears the flags so the next
            // good frame records again. Example: with a target of 30 and only 12 counted frames
            // when the 3 s limit hits, the clip is dropped.
            @Override
            public void onVideoTaken(@NonNull final VideoResult result) {
                super.onVideoTaken(result);
                if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == 0) {
                    if (stableFrameCount >= requiredFrameCount) {
                        Log.d(tag, "CameraView - Success");
                        stableFrameCount = 0;
                        videoResult = result;
                        // Removing the processors and setting isVideoDone together stops all
                        // further analysis; onVideoFinished only continues when isVideoDone is
                        // true.
                        cameraView.clearFrameProcessors();
                        isVideoDone = true;

                        // The file video.mp4 is now written and can be read.
                        onVideoFinished(result);
                    } else {
                        Log.d(tag, "CameraView - Restart");
                        resetState();
                    }
                    // The HMS branch clears the recording flag here after either outcome; the ML
                    // Kit branch relies on resetState or on isVideoDone.
                    isRecording = false;
                }
                else {
                    if (stableFrameCount >= requiredFrameCount) {
                        Log.d(tag, "CameraView - Success");
                        stableFrameCount = 0;
                        videoResult = result;
                        cameraView.clearFrameProcessors();
                        isVideoDone = true;

                        // The file video.mp4 is now written and can be read.
                        onVideoFinished(result);
                    } else {
                        Log.d(tag, "CameraView - Restart");
                        resetState();
                    }
                }
            }
        });

        idScanOverlay = findViewById(R.id.ivIdScanOverlay);
        initFaceAnalyzer();
    }

    /**
     * ML Kit processor. It turns a camera frame into an InputImage and runs detection
     * synchronously. It then acts on the returned FaceStatus: recording while the face is in
     * position and frontal, and stopping with a corrective caption otherwise.
     */
    private FrameProcessor createMlKitProcessor() {
        return frm -> {

            // Size is stored before the skip check, so the scaling helpers always see the latest
            // frame dimensions.
            frameHeight = frm.getSize().getHeight();
            frameWidth = frm.getSize().getWidth();

            // Skip while a frame is being processed or once the video is done
            if (isProcessing || isVideoDone) return;
            isProcessing = true;
            InputImage inputImage = null;

            // Frames arrive either as NV21 byte arrays or as media Images, depending on the camera
            // engine, and each needs a different InputImage factory; the rotation is passed so
            // faces are detected upright.
            if (frm.getDataClass() == byte[].class) {
                inputImage = InputImage.fromByteArray(
                        frm.getData(),
                        frm.getSize().getWidth(),
                        frm.getSize().getHeight(),
                        frm.getRotationToUser(),
                        ImageFormat.NV21
                );

            } else if (frm.getDataClass() == Image.class) {
                Image data = frm.getData();
                if (data != null) {
                    inputImage = InputImage.fromMediaImage(data, frm.getRotationToUser());
                }
            }
            try {
                assert inputImage != null;
                // Tasks.await blocks this processor call until detection finishes; a detection
                // failure surfaces as an exception handled by the catch below.
                List<Face> myFaces = Tasks.await(faceDetector.process(inputImage));
                final FaceStatus faceStatus = analyzeMlKitFaces(myFaces, inputImage);
                // Only if video is not finished
                if(!isVideoDone) {
                    // Only an in-position, frontal face can start or continue a clip; any other
                    // state stops a running clip so it ends short of the target and onVideoTaken
                    // restarts.
                    if(faceStatus == FaceStatus.IN_POSITION) {
                        //check Face Frontal
                        if (faceFrontal) {
                            // Start recording if not yet recording
                            if (!isRecording) {
                                // Starts a clip the first time the face is frontal and in
                                // position. The caption asks for a smile with closed eyes until
                                // smileDetected is set, then asks the user to hold still.
                                startVideoIfIdle();
                                if(smileDetected) {
                                    runOnUiThread(() -> captionText.setText(R.string.instruction_liveness_mlkit_hold));
                                    runOnUiThread(() -> idScanOverlay.setImageResource(R.mipmap.face_frame_active));
                                } else {
                                    runOnUiThread(() -> captionText.setText(R.string.instruction_liveness_mlkit_smile_blink));
                                    runOnUiThread(() -> idScanOverlay.setImageResource(R.mipmap.face_frame_active));
                                }

                            }
                            // Target reached: stop the clip now. onVideoTaken will see
                            // stableFrameCount at or above requiredFrameCount and accept it.
                            if (stableFrameCount >= requiredFrameCount) {
                                Log.d(tag, "CameraView - Stop Recording Video at Frame " + stableFrameCount);
                                runOnUiThread(() -> recordLayout.setVisibility(View.INVISIBLE));
                                stopVideoIfRecording();
                            }
                        } else {
                            // check headEulerAngle
                            String instruction = getString(R.string.instruction_liveness_mlkit_ready);
                            // The caption asks for the opposite movement of the detected tilt, for
                            // example UPWARD shows the down instruction. NORMAL keeps the ready
                            // text.
                            switch (faceDirection) {
                                case LEFT:
                                    instruction = getString(R.string.instruction_liveness_mlkit_left);
                                    break;
                                case RIGHT:
                                    instruction = getString(R.string.instruction_liveness_mlkit_right);
                                    break;
                                case UPWARD:
                                    instruction = getString(R.string.instruction_liveness_mlkit_down);
                                    break;
                                case DOWNWARD:
                                    instruction = getString(R.string.instruction_liveness_mlkit_up);
                                    break;
                            }
                            final String caption = instruction;
                            runOnUiThread(() -> captionText.setText(caption));
                            runOnUiThread(() -> {
                                recordLayout.setVisibility(View.INVISIBLE);
                                idScanOverlay.setImageResource(R.mipmap.face_frame);
                            });
                            stopVideoIfRecording();

                        }
                    } else {
                        //Face Not Inposition
                        String message = "Face Outside";
                        // NOT_IN_CENTER and NONE after a failed match have no special caption
                        // here: NOT_IN_CENTER leaves the caption as it was and only logs the plain
                        // prefix.
                        switch (faceStatus) {
                            case NONE:
                                message += "- no face";
                                runOnUiThread(() -> captionText.setText(R.string.instruction_liveness_mlkit_ready));
                                break;
                            case NOT_IN_POSITION:
                                message += "- both fail";
                                runOnUiThread(() -> captionText.setText(R.string.instruction_liveness_mlkit_ready));
                                break;
                            case TOO_LARGE:
                                message += "- big box fail";
                                runOnUiThread(() -> captionText.setText(R.string.instruction_liveness_mlkit_away));
                                break;
                            case TOO_SMALL:
                                message += "- small box fail";
                                runOnUiThread(() -> captionText.setText(R.string.instruction_liveness_mlkit_closer));
                                break;
                        }
                        Log.d(tag, message);
                        runOnUiThread(() -> {
                            recordLayout.setVisibility(View.INVISIBLE);
                            idScanOverlay.setImageResource(R.mipmap.face_frame);
                        });
                        stopVideoIfRecording();
                    }
                }
            } catch (Exception e) {
                Log.e("Detector: ", String.valueOf(e.getMessage()));
            }
            // Default Continuous Processing
            long responseTime = (System.nanoTime() - lastFrameTime) / 1000000;
            Log.d(tag, "System Time: " + responseTime);
            lastFrameTime = System.nanoTime();
            // Cleared after the try block, so a failed detection still lets the next frame be
            // processed.
            isProcessing=false;

        };
    }

    /**
     * HMS counterpart of the ML Kit processor. It builds an MLFrame, waits for the analyzer's
     * result and applies the same position and frontal logic. Stopping here goes through
     * stopHwVideo, and the captions use the non-mlkit string resources.
     */
    private FrameProcessor createHuaweiProcessor() {
        return frm -> {

            frameHeight = frm.getSize().getHeight();
            frameWidth = frm.getSize().getWidth();

            // Skip while a frame is being processed or once the video is done
            if (isProcessing || isVideoDone) return;
            isProcessing = true;
            MLFrame mlFrame = null;
            if (frm.getDataClass() == byte[].class) {
                // Byte-array frames are wrapped as NV21 with an explicit size and quadrant; media
                // Images go through fromMediaImage with the same quadrant.
                mlFrame = MLFrame.fromByteBuffer(ByteBuffer.wrap(frm.getData()), new MLFrame.Property.Creator()
                        .setFormatType(ImageFormat.NV21)
                        .setWidth(frm.getSize().getWidth())
                        .setHeight(frm.getSize().getHeight())
                        .setQuadrant(rotationToQuadrant(frm.getRotationToUser()))
                        .create());

            } else if (frm.getDataClass() == Image.class) {
                Image data = frm.getData();
                mlFrame = MLFrame.fromMediaImage(data, rotationToQuadrant(frm.getRotationToUser()));
            }
            try {
                assert mlFrame != null;
                // Blocks until the HMS analyzer returns; a failure is caught below and only
                // logged.
                List<MLFace> myFaces = com.huawei.hmf.tasks.Tasks.await(huaweiAnalyzer.asyncAnalyseFrame(mlFrame));
                final FaceStatus faceStatus = analyzeHuaweiFaces(myFaces);
                // Only if video is not finished
                if(!isVideoDone) {
                    if(faceStatus == FaceStatus.IN_POSITION) {
                        //check Face Frontal
                        if (faceFrontal) {
                            // Start recording if not yet recording
                            if (!isRecording) {
                                // Starts a clip without checking isTakingVideo; the isRecording
                                // and isVideoDone checks inside startVideoRecording are the only
                                // guard.
                                startVideoRecording();
                                if(smileDetected) {
                                    runOnUiThread(() -> captionText.setText(R.string.instruction_liveness_mlkit_hold));
                                    runOnUiThread(() -> idScanOverlay.setImageResource(R.mipmap.face_frame_active));
                                } else {
                                    runOnUiThread(() -> captionText.setText(R.string.instruction_liveness_mlkit_smile));
                                    runOnUiThread(() -> idScanOverlay.setImageResource(R.mipmap.face_frame_active));
                                }

                            }
                            // Same stop rule as the ML Kit path: once the count reaches the
                            // target, the clip is ended and onVideoTaken accepts it.
                            if (stableFrameCount >= requiredFrameCount) {
                                Log.d(tag, "CameraView - Stop Recording Video at Frame " + stableFrameCount);
                                runOnUiThread(() -> recordLayout.setVisibility(View.INVISIBLE));
                                stopHwVideo();
                            }
                        } else {
                            // check headEulerAngle
                            String instruction = getString(R.string.instruction_liveness_mlkit_ready);
                            switch (faceDirection) {
                                case LEFT:
                                    instruction = getString(R.string.instruction_liveness_mlkit_left);
                                    break;
                                case RIGHT:
                                    instruction = getString(R.string.instruction_liveness_mlkit_right);
                                    break;
                                case UPWARD:
                                    instruction = getString(R.string.instruction_liveness_mlkit_down);
                                    break;
                                case DOWNWARD:
                                    instruction = getString(R.string.instruction_liveness_mlkit_up);
                                    break;
                            }
                            final String caption = instruction;
                            runOnUiThread(() -> captionText.setText(caption));
                            runOnUiThread(() -> {
                                recordLayout.setVisibility(View.INVISIBLE);
                                idScanOverlay.setImageResource(R.mipmap.face_frame);
                            });
                            // stopHwVideo calls stopVideo whether or not a clip is running.
                            stopHwVideo();

                        }
                    } else {
                        //Face Not Inposition
                        String message = "Face Outside";
                        // Caption changes here are posted to the UI thread, one Runnable per
                        // status; NOT_IN_CENTER has no case and keeps the current caption.
                        switch (faceStatus) {
                            case NONE:
                                message += "- no face";
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        captionText.setText(R.string.instruction_liveness_ready);
                                        }
                                });
                                break;
                            case NOT_IN_POSITION:
                                message += "- both fail";
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        captionText.setText(R.string.instruction_liveness_ready);
                                        }
                                        });
                                break;
                            case TOO_LARGE:
                                message += "- big box fail";
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        captionText.setText(R.string.instruction_liveness_away);
                                        }
                                        });
                                break;
                            case TOO_SMALL:
                                message += "- small box fail";
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        captionText.setText(R.string.instruction_liveness_closer);
                                        }
                                        });
                                break;
                        }
                        Log.d(tag, message);
                        runOnUiThread(() -> {
                            recordLayout.setVisibility(View.INVISIBLE);
                            idScanOverlay.setImageResource(R.mipmap.face_frame);
                        });
                        stopHwVideo();
                    }
                }
            } catch (Exception e) {
                Log.e("ML Frame: ", String.valueOf(e.getMessage()));
            }
            // Default Continuous Processing
            long responseTime = (System.nanoTime() - lastFrameTime) / 1000000;
            Log.d(tag, "System Time: " + responseTime);
            lastFrameTime = System.nanoTime();
            isProcessing=false;

        };
    }

    /**
     * Picks the widest detected face and classifies its head pose, which updates faceFrontal,
     * faceDirection, smileDetected and stableFrameCount. It then maps its box into view
     * coordinates and tests it against two rectangles. The face must fit inside the guide
     * rectangle and must itself cover the center rectangle to be IN_POSITION. Example in a 1080 x
     * 1920 view: the guide is (50, 240, 1030, 1800) and the center is (202, 720, 877, 1320), so a
     * face box of (150, 500, 930, 1500) passes both tests.
     */
    private FaceStatus analyzeMlKitFaces(List<Face> faces, InputImage frm) {
        FaceStatus status = FaceStatus.NONE;
        if(faces.size() > 0) {
            // The longer side is treated as height and the shorter as width, so the rectangles
            // assume a portrait layout whatever the view's actual orientation.
            int screenHeight = Math.max(cameraView.getHeight(), cameraView.getWidth());
            int screenWidth = Math.min(cameraView.getHeight(), cameraView.getWidth());
            viewMax = screenHeight;
            viewMin = screenWidth;
            Rect guideRect = new Rect(50,screenHeight*2/16,screenWidth-50,screenHeight*15/16);
            Rect centerRect = new Rect(screenWidth *3/16,screenHeight*6/16,screenWidth*13/16,screenHeight*11/16);

            Face largestFace = null;

            // Widest bounding box wins; on equal widths the earlier face in the list is kept.
            for (Face face: faces) {
                if(largestFace == null) largestFace = face;
                if (face.getBoundingBox().width() > largestFace.getBoundingBox().width()) {
                    largestFace = face;
                }
            }

            // Check for Frontal Face
                if(largestFace.getHeadEulerAngleX() > -10 && largestFace.getHeadEulerAngleX() < 20
                        && (largestFace.getHeadEulerAngleY() >= -12.5 && largestFace.getHeadEulerAngleY() <= 12.5)
                        && (largestFace.getHeadEulerAngleZ() >= -7.5 && largestFace.getHeadEulerAngleZ() <= 7.5)
                ) {
                    // Frontal means X strictly between -10 and 20, and Y and Z within ±12.5 and
                    // ±7.5 inclusive. Example: X 15, Y -5, Z 3 is frontal, while X -12 is not.
                    faceFrontal = true;
                    faceDirection = FaceDirection.NORMAL;
                    // Check for Smiling Face with closed eyes
                    if (!smileDetected && largestFace.getSmilingProbability() > smileThreshold
                            && largestFace.getLeftEyeOpenProbability() < eyeOpenThreshold
                            && largestFace.getRightEyeOpenProbability() < eyeOpenThreshold) {
                        // On the first smile with both eyes closed, the clip already running is
                        // stopped. Its count is still below the target, so onVideoTaken resets and
                        // the next in-position frame starts a fresh clip that counts only
                        // post-smile frames.
                        smileDetected = true;
                        stopVideoIfRecording();
                    }
                    if (smileDetected) {
                        stableFrameCount += 1;
                    }
                } else {
                    // Remember the head direction and reset stableFrameCount
                    if(largestFace.getHeadEulerAngleX() <= -10) faceDirection = FaceDirection.DOWNWARD;
                    else if(largestFace.getHeadEulerAngleX() >= 20) faceDirection = FaceDirection.UPWARD;
                    else if(largestFace.getHeadEulerAngleY() < -12.5) faceDirection = FaceDirection.LEFT;
                    else if(largestFace.getHeadEulerAngleY() > 12.5) faceDirection = FaceDirection.RIGHT;
                    stableFrameCount = 0;
                    faceFrontal = false;
                }
                Log.d(tag, "Euler X : "+ largestFace.getHeadEulerAngleX());
                Log.d(tag, "Euler Y : "+ largestFace.getHeadEulerAngleY());
                Log.d(tag, "Euler Z : "+ largestFace.getHeadEulerAngleZ());
                Log.d(tag, "Frame counter : "+ stableFrameCount);
                // Map the bounding box into view coordinates.
                float x = mirrorX(largestFace.getBoundingBox().centerX());
                float y = scaleCenterY(largestFace.getBoundingBox().centerY());
                float left = x - scaleX(largestFace.getBoundingBox().width() / 2.0f);
                float top = y - scaleY(largestFace.getBoundingBox().height() / 2.0f);
                float right = x + scaleX(largestFace.getBoundingBox().width() / 2.0f);
                float bottom = y + scaleY(largestFace.getBoundingBox().height() / 2.0f);
            Rect faceRect = new Rect((int)left, (int) top, (int) right,(int) bottom);
            boolean isInside = isRectInside(faceRect,guideRect);
            // Arguments are in the order (center, face), so this is true when the center rectangle
            // lies within the face box.
            boolean isInCenter = isRectInside(centerRect,faceRect);
            int guideBigFlag = sizeComparison(faceRect,guideRect);
            int centerBigFlag = sizeComparison(faceRect, centerRect);
            // Any case other than IN_POSITION also resets stableFrameCount below, so counting
            // restarts whenever the face leaves position. If no branch matches, status stays NONE.
            if( (isInside && isInCenter) )
                status = FaceStatus.IN_POSITION;
            else {
                if(!isInside && !isInCenter)
                    status = FaceStatus.NOT_IN_POSITION;
                else if ((guideBigFlag == 0) && (centerBigFlag == 2)) {
                    status = FaceStatus.NOT_IN_CENTER;
                    if(!isInside) {
                        edgeOverlap(faceRect,guideRect);
                    } else {
                        edgeOverlap(centerRect,faceRect);
                    }

                } else if(guideBigFlag == 1 || guideBigFlag == 2)
                    status = FaceStatus.TOO_LARGE;
                else if(centerBigFlag == 0 || centerBigFlag == 1)
                    status = FaceStatus.TOO_SMALL;

                stableFrameCount = 0;
            }
        }
        return status;
    }

    /**
     * Reports which edge of the second rectangle falls strictly between the matching edges of the
     * first: 4 for left, 6 for right, 8 for top, 2 for bottom, 0 for none. Left and right are
     * tested before top and bottom, so the first match wins.
     */
    private int edgeOverlap(Rect smallRect, Rect largeRect) {
        // Which edge of the second rect lies within the first one
        if(largeRect.left > smallRect.left && largeRect.left < smallRect.right) {
            // left side
            return 4;
        } else if (largeRect.right > smallRect.left && largeRect.right < smallRect.right)
        {
            //right side
            return 6;
        } else if (largeRect.top > smallRect.top && largeRect.top < smallRect.bottom) {
            //top side
            return 8;
        } else if (largeRect.bottom > smallRect.top && largeRect.bottom < smallRect.bottom) {
            //bottom side
            return 2;
        } else return 0;
    }

    /**
     * True when every edge of the first rectangle is on or inside the matching edge of the second;
     * equal edges count as inside.
     */
    private boolean isRectInside(Rect smallRect, Rect largeRect) {
        return smallRect.top >= largeRect.top &&
                smallRect.left >= largeRect.left &&
                smallRect.right <= largeRect.right &&
                smallRect.bottom <= largeRect.bottom;
    }

    /**
     * Compares heights and widths only, not position. Example: a 600 x 700 face against a 675 x
     * 600 center box is taller but not wider, so the result is 1.
     */
    private int sizeComparison(Rect smallRect, Rect largeRect) {
        // Compare height and width
        boolean isTaller = (smallRect.bottom - smallRect.top) > (largeRect.bottom - largeRect.top);
        boolean isWider = (smallRect.right - smallRect.left) > (largeRect.right - largeRect.left);

        // 0: neither bigger, 2: both bigger, 1: one of them bigger
        if (!isTaller && !isWider) {
            return 0;
        } else if (isTaller && isWider) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Maps a rotation in degrees to HMS quadrants: 0 to 0, 90 to 1, 180 to 2, 270 to 3. Any other
     * value falls back to 0.
     */
    private int rotationToQuadrant(int rotationToUser) {
        int res = 0;
        if(rotationToUser==0) res = 0;
        else if(rotationToUser==90) res = 1;
        else if(rotationToUser==180) res = 2;
        else if(rotationToUser==270) res = 3;
        return res;
    }

    /**
     * Shows a progress dialog and sends the clip file with buildDeviceInfo to the eKYC service's
     * faceLiveness call. On completion, the response string and the clip's absolute path under the
     * key videoPath go to KycState.addJsonProperty, and the result is passed to reportSuccess. A
     * service error or a thrown exception becomes reportError. An expired session is reported
     * as an error instead of uploading.
     */
    private void uploadVideo(VideoResult result) {
        if(!KycState.ekycService.isSessionAlive()) {
            reportError(getResources().getString(R.string.app_session_expired));
            return;
        }
        showProgress("", "Face Analyzing...");
        ConnectUtilCallback callback = new ConnectUtilCallback() {
            @Override
            public void onCompleted(Object data) {
                dismissProgress();
                String resultWithVideoPath = KycState.addJsonProperty((String)data, "videoPath", result.getFile().getAbsolutePath());
                reportSuccess(resultWithVideoPath);
            }

            @Override
            public void onError(Exception ex) {
                dismissProgress();
                reportError(ex.getMessage());
            }
        };
        try {
            KycState.ekycService
                    .faceLiveness(result.getFile(), buildDeviceInfo())
                    .setCallback(callback).execute();
        } catch (Exception ex){
            reportError(ex.getMessage());
        }
    }

    /**
     * Mirrors horizontally across the view's short side after scaling. Example: with a 1080-wide
     * view and a 720-high frame, the factor is 1.5, so a box center at 360 maps to 1080 - 540 =
     * 540.
     */
    private float mirrorX(float rx) {
        return viewMin - scaleX(rx);
    }

    /**
     * Scales the box center Y into view pixels without mirroring.
     */
    private float scaleCenterY(float ry) {
        return scaleY(ry);
    }

    /**
     * Scales by the view's short side over the frame's height. The frame is treated as rotated
     * relative to the view, so frame height pairs with view width.
     */
    private float scaleX(float xdat) {
        scaleXFactor = (float)viewMin / frameHeight;
        return xdat * scaleXFactor;
    }

    /**
     * Scales by the view's long side over the frame's width. Example: a 1920-tall view and a
     * 1280-wide frame give 1.5.
     */
    private float scaleY(float ydat) {
        scaleYFactor = (float)viewMax / frameWidth;
        return ydat * scaleYFactor;
    }

    /**
     * ML Kit path's clip start. It returns early if a clip is active or already accepted, and only
     * calls takeVideoSnapshot when the camera reports no clip in progress. Each clip writes to the
     * same video.mp4 in the app's external files directory.
     */
    private void startVideoIfIdle() {
        if(isRecording || isVideoDone) return;
        Log.d(tag, "takeVideo");
        isRecording = true;
        if(!cameraView.isTakingVideo())
            cameraView.takeVideoSnapshot(new File(getExternalFilesDir(null), "video.mp4"), 1000 * recordSeconds);
    }

    /**
     * HMS path's clip start. It has the same guards on isRecording and isVideoDone, and the same
     * file and duration, but calls takeVideoSnapshot without asking the camera whether a clip is
     * in progress.
     */
    void startVideoRecording() {
        if(isRecording || isVideoDone) return;
        Log.d(tag, "takeVideo");
        isRecording = true;
        cameraView.takeVideoSnapshot(
                new File(getExternalFilesDir(null), "video.mp4"),
                1000 * this.recordSeconds
        );
    }


    /**
     * Continues only when onVideoTaken has accepted the clip: it shows the done caption, hides the
     * recording layout and starts the upload.
     */
    private void onVideoFinished(VideoResult result) {
        if(isVideoDone) {
            Log.d(tag, "onFinishRecord");
            captionText.setText(R.string.face_liveness_record_done);
            recordLayout.setVisibility(View.INVISIBLE);
            uploadVideo(result);
        }
    }

    /**
     * Clears the three flags so the processors resume and can start a new clip. stableFrameCount
     * and smileDetected are left as they are.
     */
    private void resetState() {
        this.isProcessing = false;
        this.isRecording = false;
        this.isVideoDone = false;
        captionText.setText(R.string.instruction_liveness_mlkit_ready);
    }

    private void stopHwVideo() {
        Log.e(tag, "stopHWVideo");
        cameraView.stopVideo();
    }

    /**
     * Stops the camera's video only if it reports one in progress; used on the ML Kit path and
     * whenever a first smile is detected.
     */
    private void stopVideoIfRecording() {
        if(cameraView.isTakingVideo()) {
            Log.e(tag, "stopVideo");
            cameraView.stopVideo();
        }
    }

    // Use the HMS face analyzer when Huawei Mobile Services are available, ML Kit otherwise
    private void initFaceAnalyzer() {
        // Must match the processor chosen in initViews, since each processor reads only its own
        // analyzer field.
        if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == 0) {
        MLFaceAnalyzerSetting setting = new MLFaceAnalyzerSetting.Factory()
                .setKeyPointType(1)
                .setFeatureType(1)
                .setFeatureType(132)
                .setShapeType(2)
                .setTracingAllowed(true, 1)
                .setPerformanceType(2)
                .setPoseDisabled(true)
                .create();
            huaweiAnalyzer = MLAnalyzerFactory.getInstance().getFaceAnalyzer(setting);
        }
        else {
            // Classification mode ALL is what makes ML Kit fill in the smiling and eye-open
            // probabilities that analyzeMlKitFaces compares with the thresholds.
            FaceDetectorOptions options = new FaceDetectorOptions.Builder()
                    .setPerformanceMode(performanceMode)
                    .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                    .build();
            faceDetector = FaceDetection.getClient(options);
        }
    }

    /**
     * HMS version of the face analysis: it picks the widest face, classifies pose and smile, and
     * scales the box into view coordinates. Here the face box must lie inside both the guide
     * rectangle and the center rectangle, which is (202, 480, 877, 1560) in a 1080 x 1920 view.
     * Unlike the ML Kit version, a status other than IN_POSITION does not reset stableFrameCount.
     * It returns NONE at once for an empty list.
     */
    private FaceStatus analyzeHuaweiFaces(List<MLFace> faces) {
        FaceStatus status = FaceStatus.NONE;
        if (faces.size() <= 0) return status;

        int screenHeight = Math.max(cameraView.getHeight(), cameraView.getWidth());
        int screenWidth = Math.min(cameraView.getHeight(), cameraView.getWidth());
        viewMax = screenHeight;
        viewMin = screenWidth;

        // Guide and center rectangles for the position check
        Rect guideRect = new Rect(50, screenHeight * 2 / 16, screenWidth - 50, screenHeight * 15 / 16);
        Rect centerRect = new Rect(screenWidth * 3 / 16, screenHeight * 4 / 16, screenWidth * 13 / 16, screenHeight * 13 / 16);

        // Create a bitmap for debugging
        Bitmap debugBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        Canvas debugCanvas = new Canvas(debugBitmap);

        // Find the largest face in the frame
        MLFace largestFace = null;
        for (MLFace face : faces) {
            if (largestFace == null) {
                largestFace = face;
            }
            if (face.getBorder().width() > largestFace.getBorder().width()) {
                largestFace = face;
            }
        }

        Log.d(tag,"Face Smiling Prob" + largestFace.possibilityOfSmiling());
        Log.d(tag, "Blink with left " + largestFace.opennessOfLeftEye());
        Log.d(tag, "Blink with right " + largestFace.opennessOfRightEye());

        if (largestFace.getRotationAngleX() > -10 && largestFace.getRotationAngleX() < 20
                && (largestFace.getRotationAngleY() >= -12.5 && largestFace.getRotationAngleY() <= 12.5)
                && (largestFace.getRotationAngleZ() >= -7.5 && largestFace.getRotationAngleZ() <= 7.5)) {

            faceFrontal = true;
            faceDirection = FaceDirection.NORMAL;

            // Only the smile probability is checked here, with no eye condition. The first smile
            // stops any running clip so the next clip starts counting from the smile.
            if (!smileDetected && largestFace.possibilityOfSmiling() > smileThreshold) {
                smileDetected = true;
                stopVideoIfRecording();
            }
            if (smileDetected) {
                stableFrameCount += 1;
            }
        } else {
            // On this path an X angle at or below -10 is recorded as UPWARD and at or above 20 as
            // DOWNWARD. Y is only tested when X is within range.
            if (largestFace.getRotationAngleX() <= -10) faceDirection = FaceDirection.UPWARD;
            else if (largestFace.getRotationAngleX() >= 20) faceDirection = FaceDirection.DOWNWARD;
            else if (largestFace.getRotationAngleY() < -12.5) faceDirection = FaceDirection.LEFT;
            else if (largestFace.getRotationAngleY() > 12.5) faceDirection = FaceDirection.RIGHT;
            stableFrameCount = 0;
            faceFrontal = false;
        }

        Log.d(tag, "Euler X : " + largestFace.getRotationAngleX());
        Log.d(tag, "Euler Y : " + largestFace.getRotationAngleY());
        Log.d(tag, "Euler Z : " + largestFace.getRotationAngleZ());
        Log.d(tag, "Frame counter : " + stableFrameCount);

        float x = mirrorX(largestFace.getBorder().centerX());
        float y = scaleCenterY(largestFace.getBorder().centerY());
        float left = x - scaleX(largestFace.getBorder().width() / 2.0f);
        float top = y - scaleY(largestFace.getBorder().height() / 2.0f);
        float right = x + scaleX(largestFace.getBorder().width() / 2.0f);
        float bottom = y + scaleY(largestFace.getBorder().height() / 2.0f);
        Rect faceRect = new Rect((int) left, (int) top, (int) right, (int) bottom);

        boolean isInsideGuide = isRectInside(faceRect, guideRect);
        boolean isInsideCenter = isRectInside(faceRect, centerRect);
        int guideSizeFlag = sizeComparison(faceRect, guideRect);
        int centerSizeFlag = sizeComparison(faceRect, centerRect);

        // Branches are tried in order and the first match wins. With one containment test true and
        // the other false, the size flags decide, and if none of them fit, the status stays NONE.
        if (isInsideGuide && isInsideCenter) {
            status = FaceStatus.IN_POSITION;
        } else if (!isInsideGuide && !isInsideCenter) {
            status = FaceStatus.NOT_IN_POSITION;
        } else if (guideSizeFlag == 0 && centerSizeFlag == 2) {
            status = FaceStatus.NOT_IN_CENTER;
        } else if (guideSizeFlag == 1 || guideSizeFlag == 2) {
            status = FaceStatus.TOO_LARGE;
        } else if (centerSizeFlag == 0 || centerSizeFlag == 1) {
            status = FaceStatus.TOO_SMALL;
        }

        if(debugEnabled) {
            // Draw the face rectangle on the debug canvas
            debugCanvas.drawRect(faceRect, status == FaceStatus.IN_POSITION ? greenPaint : bluePaint);
            // Draw the guide rectangles on the debug canvas
            debugCanvas.drawRect(guideRect, redPaint);
            debugCanvas.drawRect(centerRect, redPaint);

            // Show the bitmap in the camera view for debugging
            activity.runOnUiThread(() -> cameraOverlay.setImageBitmap(debugBitmap));

            // Draw in Center of view
            Point center = new Point( screenWidth / 2, screenHeight / 2);
            // The debug mask is centered in the view at 85% of its width and 30% of its height.
            // Example: in 1080 x 1920 that is 918 x 576, giving (81, 672, 999, 1248).
            int maskWidth = screenWidth * 85 / 100;  // 85% of width
            int maskHeight = screenHeight * 30 / 100; // 30% of height

            Rect maskRect = new Rect(
                    center.x - (maskWidth / 2),
                    center.y - (maskHeight / 2),
                    center.x + (maskWidth /2),
                    center.y + (maskHeight /2)
            );
            debugCanvas.drawRect(maskRect, yellowPaint);
            Log.e(tag, "----DEBUGGING LOG END----");
        }
        return status;
    }
}
