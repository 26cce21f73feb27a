/*
 * Runs an automatic face-video capture for identity checks: camera frames go through ML Kit face
 * detection, and each frame is scored on where the widest face sits against two guide boxes and
 * how the head is turned. When the face is placed and facing forward, a short video snapshot is
 * recorded while a counter of good frames grows. In active mode that counter only starts after a
 * smile with both eyes-open probabilities under 0.4. A clip that ends with enough good frames is
 * uploaded to the eKYC service and the reply is returned as JSON. A clip that ends short resets
 * the capture flags so that a new clip can start.
 */
package com.obrarel.ekyc110.faceliveness;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.Image;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import com.obrarel.ekyc110.R;
import com.obrarel.ekyc110.helper.KycState;
import com.obrarel.ekyc110.root.EkycBaseActivity;
import com.obrarel.ekyc110_service.urlconnect.ConnectUtilCallback;

import java.io.File;
import java.util.List;

/**
 * Its flag fields are shared between the frame-processing callback that runs detectPosition and
 * the camera and timer callbacks; tag, context, contentView, showProgress, reportError,
 * reportSuccess and buildDeviceInfo come from EkycBaseActivity.
 */
public class FaceLivenessMatchingAuto extends EkycBaseActivity {

    /**
     * Read from the EXPORT_FACE extra and passed unchanged to the service's faceVideo call.
     */
    boolean exportFace;
    /**
     * Last accepted clip, stored by onVideoTaken and handed to finishRecording by the countdown's
     * onFinish.
     */
    VideoResult videoResult;
    /**
     * Raw service reply, inserted verbatim into the JSON built by sendResult, so it must itself be
     * JSON text.
     */
    String matchingResult;
    String livenessResult;
    boolean debugEnabled = false;
    /**
     * Set while a frame is being analysed so that later frames are dropped instead of queued; it
     * is cleared at the end of each handled frame.
     */
    Boolean frameBusy = false;
    /**
     * True from the moment startVideo asks for a clip until reset runs; keeps startVideo from
     * requesting a second clip.
     */
    Boolean takingVideo = false;
    /**
     * Set to true only in onVideoTaken on success; once true, frames are ignored, startVideo does
     * nothing and finishRecording proceeds. reset clears it.
     */
    Boolean recordFinished = false;
    Boolean countdownFinished;
    /**
     * Pre-decremented on each countdown tick before display, so the first tick shows 2 and
     * triggers the picture snapshot.
     */
    int countdownSeconds = 3;
    /**
     * nanoTime of the previous handled frame, used only for the per-frame timing log.
     */
    long lastFrameTime = System.nanoTime();
    final Paint redPaint = new Paint();
    final Paint bluePaint = new Paint();
    final Paint greenPaint = new Paint();
    final Paint yellowPaint = new Paint();
    /**
     * Frame size comes from the latest camera frame and view size from detectPosition; the scale
     * helpers divide by the frame values, which stay 0 until the first frame arrives.
     */
    int frameHeight = 0;
    int frameWidth = 0;
    int viewWidth = 0;
    int viewHeight = 0;
    /**
     * Last computed frame-to-view factors, overwritten on every conversion call.
     */
    float scaleX = 1.0f;
    float scaleY = 1.0f;
    private String cameraFacing;
    /**
     * Passed to ML Kit's setPerformanceMode, here the fast mode; onCreate also uses it to
     * pick requiredFrames.
     */
    private int performanceMode;
    /**
     * Number of consecutive good frames needed; onCreate replaces the constructor's 15 with 30
     * because performanceMode is the fast mode.
     */
    private int requiredFrames;
    /**
     * Counts frames in which the face is forward-facing and the gesture gate has passed; any
     * off-pose or out-of-box frame sets it back to 0.
     */
    private int stableFrames;
    /**
     * Direction the head is turned when it misses the forward-facing window; NORMAL when it is
     * inside it.
     */
    private enum HeadPose {NORMAL, UPWARD, DOWNWARD, LEFT, RIGHT} ;
    private HeadPose headPose;
    /**
     * Both eyes-open probabilities must fall below this, together with a smile above
     * smileThreshold, for the active gesture to count.
     */
    private final Float eyeOpenThreshold = 0.4f;
    private final Float smileThreshold = 0.3f;
    /**
     * Result of the latest frame's Euler-angle check; in the frame processor it decides between
     * turn instructions and recording.
     */
    private boolean facingCamera;
    /**
     * Gate for counting good frames; it starts true when active liveness is off, so passive
     * capture counts from the first forward-facing frame. Once detectPosition sets it, nothing
     * here clears it.
     */
    private boolean smileDetected;
    boolean activeLiveness;
    CameraView cameraView;
    FaceDetector faceDetector;
    /**
     * Outcome of detectPosition; the frame processor shows captions for NONE, NOT_IN_POSITION,
     * TOO_LARGE and TOO_SMALL, and stops recording for every value except IN_POSITION.
     */
    private enum FacePosition {NONE, IN_POSITION, NOT_IN_POSITION, TOO_LARGE, TOO_SMALL, NOT_IN_CENTER, IN_POSITION_LEFT, IN_POSITION_RIGHT, IN_POSITION_UP, IN_POSITION_DOWN};
    TextView captionView;
    TextView countDownView;
    Button captureButton;
    RelativeLayout recordLayout;
    ImageView overlayImage;
    /**
     * Both are checked before camera setup and, if any is missing, requested together under
     * request code 10.
     */
    private final String[] permissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};

    /**
     * Some defaults are overridden in onCreate: cameraFacing by the CAMERA_FACING extra,
     * requiredFrames by the performance mode and smileDetected by the active-liveness extra.
     */
    public FaceLivenessMatchingAuto() {
        this.cameraFacing = "FRONT";
        this.performanceMode = FaceDetectorOptions.PERFORMANCE_MODE_FAST;
        this.requiredFrames = 15;
        this.stableFrames = 0;
        this.headPose = HeadPose.NORMAL;
        this.facingCamera = false;
        this.smileDetected = false;
    }

    // 0 if inner is not larger than outer in either dimension, 2 if larger in both, 1 otherwise.
    private int compareSize(Rect inner, Rect outer) {
        boolean isTaller;
        boolean isWider = false;
        if (inner.bottom - inner.top > outer.bottom - outer.top) {
            isTaller = true;
        } else {
            isTaller = false;
        }
        if (inner.right - inner.left > outer.right - outer.left) {
            isWider = true;
        }
        // Example: a 300x500 face against a 400x400 box is taller but not wider, so the result is
        // 1.
        if (!isTaller && !isWider) {
            return 0;
        }
        if (isTaller && isWider) {
            return 2;
        }
        return 1;
    }

    /**
     * Classifies the widest detected face against the guide boxes. As side effects it updates
     * headPose, facingCamera, smileDetected and stableFrames, and it may stop the running clip. An
     * empty list returns NONE with no other change.
     */
    private FacePosition detectPosition(List<Face> faces, InputImage inputImage) {
        FacePosition facePosition = FacePosition.NONE;
        if (faces.size() <= 0) {
            return facePosition;
        }
        // The longer view side is taken as height and the shorter as width, so the boxes assume a
        // portrait layout however getWidth and getHeight report.
        int longSide = Math.max(this.cameraView.getHeight(), this.cameraView.getWidth());
        int shortSide = Math.min(this.cameraView.getHeight(), this.cameraView.getWidth());
        if (this.debugEnabled) {
            Log.e(this.tag, "CAMERA VIEW HEIGHT: " + longSide);
            Log.e(this.tag, "CAMERA VIEW WIDTH: " + shortSide);
        }
        this.viewHeight = longSide;
        this.viewWidth = shortSide;
        // The face must fit inside the big box and cover the small box.
        Rect bigBox = new Rect(50, (longSide * 2) / 16, shortSide - 50, (longSide * 15) / 16);
        // For a 1080x1920 view, integer division gives the big box (50, 240, 1030, 1800) and the
        // small box (202, 720, 877, 1320).
        Rect smallBox = new Rect((shortSide * 3) / 16, (longSide * 6) / 16, (shortSide * 13) / 16, (longSide * 11) / 16);
        Face face = null;
        // Keeps the face with the widest bounding box; the first face seeds the search, and on a
        // tie the earlier face stays.
        for (Face next : faces) {
            if (face == null) {
                face = next;
            }
            if (next.getBoundingBox().width() > face.getBoundingBox().width()) {
                face = next;
            }
        }
        // Forward-facing window: pitch X strictly between -10 and 20 degrees, yaw Y within plus or
        // minus 12.5, and roll Z within plus or minus 7.5.
        if (face.getHeadEulerAngleX() > -10.0f && face.getHeadEulerAngleX() < 20.0f && face.getHeadEulerAngleY() >= -12.5d && face.getHeadEulerAngleY() <= 12.5d && face.getHeadEulerAngleZ() >= -7.5d && face.getHeadEulerAngleZ() <= 7.5d) {
            this.facingCamera = true;
            this.headPose = HeadPose.NORMAL;
            // The gesture is checked only until it is first seen. Seeing it stops any running
            // clip, and onVideoTaken then discards that clip unless the frame target was already
            // met, so the next clip starts with the hold caption.
            if (!this.smileDetected && face.getSmilingProbability() > this.smileThreshold && face.getLeftEyeOpenProbability() < this.eyeOpenThreshold && face.getRightEyeOpenProbability() < this.eyeOpenThreshold) {
                this.smileDetected = true;
                stopVideo();
            }
            if (this.smileDetected) {
                this.stableFrames++;
            }
        } else {
            // Only the first failing axis in this order sets headPose; when only roll Z is out of
            // range, no branch matches and headPose keeps its previous value.
            if (face.getHeadEulerAngleX() <= -10.0f) {
                this.headPose = HeadPose.DOWNWARD;
            } else if (face.getHeadEulerAngleX() >= 20.0f) {
                this.headPose = HeadPose.UPWARD;
            } else if (face.getHeadEulerAngleY() < -12.5d) {
                this.headPose = HeadPose.LEFT;
            } else if (face.getHeadEulerAngleY() > 12.5d) {
                this.headPose = HeadPose.RIGHT;
            }
            this.stableFrames = 0;
            this.facingCamera = false;
        }
        Log.d(this.tag, "Euler X : " + face.getHeadEulerAngleX());
        Log.d(this.tag, "Euler Y : " + face.getHeadEulerAngleY());
        Log.d(this.tag, "Euler Z : " + face.getHeadEulerAngleZ());
        Log.d(this.tag, "Frame counter : " + this.stableFrames);
        // Builds the face rectangle in view coordinates from the box centre and half-sizes, so
        // that it can be compared with the guide boxes.
        float mirrorCenterX = mirrorCenterX(face.getBoundingBox().centerX());
        float screenY = toScreenY(face.getBoundingBox().centerY());
        float screenWidth = toScreenWidth(face.getBoundingBox().width() / 2.0f);
        float screenHeight = toScreenHeight(face.getBoundingBox().height() / 2.0f);
        Rect faceBox = new Rect((int) (mirrorCenterX - screenWidth), (int) (screenY - screenHeight), (int) (mirrorCenterX + screenWidth), (int) (screenY + screenHeight));
        // isWithin tests whether its first argument lies inside its second: the face must lie
        // inside the big box, and the small box must lie inside the face.
        boolean inBigBox = isWithin(faceBox, bigBox);
        boolean coversSmallBox = isWithin(smallBox, faceBox);
        int bigBoxSize = compareSize(faceBox, bigBox);
        int smallBoxSize = compareSize(faceBox, smallBox);
        if (this.debugEnabled) {
            Log.e(this.tag, "----DEBUGGING LOG START----");
            Log.e(this.tag, "BIG BOX's RECT: " + bigBox.top + " " + bigBox.bottom + " " + bigBox.left + " " + bigBox.right);
            Log.e(this.tag, "FACE's RECT: " + faceBox.top + " " + faceBox.bottom + " " + faceBox.left + " " + faceBox.right);
            Log.e(this.tag, "SMALL BOX's RECT: " + smallBox.top + " " + smallBox.bottom + " " + smallBox.left + " " + smallBox.right);
            Log.e(this.tag, "WITHIN BIG BOX ? " + (inBigBox ? "YES" : "NO"));
            Log.e(this.tag, "WITHIN SMALL BOX ? " + (!coversSmallBox ? "NO" : "YES"));
        }
        // IN_POSITION keeps stableFrames as counted above; every other result resets it.
        if (inBigBox && coversSmallBox) {
            return FacePosition.IN_POSITION;
        } else if (inBigBox || coversSmallBox) {
            this.stableFrames = 0;
            if (this.debugEnabled) {
                Log.e(this.tag, "BIG BOX INDICATOR : " + bigBoxSize);
                Log.e(this.tag, "SMALL BOX INDICATOR : " + smallBoxSize);
            }
            // The face fits the big box in both dimensions yet exceeds the small box in both, so a
            // failed containment means the face is offset rather than the wrong size.
            if (bigBoxSize == 0 && smallBoxSize == 2) {
                if (!inBigBox) {
                    findEdgeSide(faceBox, bigBox);
                } else {
                    findEdgeSide(smallBox, faceBox);
                }
                return FacePosition.NOT_IN_CENTER;
            } else if (bigBoxSize == 2 || bigBoxSize == 1) {
                return FacePosition.TOO_LARGE;
            } else {
                // At this point the face is no larger than the big box in either dimension.
                // Because the case where it is larger than the small box in both was handled
                // above, it is not, giving TOO_SMALL.
                if (smallBoxSize != 0 && smallBoxSize != 1) {
                    return facePosition;
                }
                return FacePosition.TOO_SMALL;
            }
        } else {
            this.stableFrames = 0;
            return FacePosition.NOT_IN_POSITION;
        }
    }

    /**
     * Shows a progress dialog and uploads the clip file with the exportFace flag and device info.
     * On a reply it builds both result strings and calls sendResult; service errors and exceptions
     * thrown while building or starting the request go to reportError.
     */
    private void analyzeVideo(final VideoResult videoResult) {
        if (!KycState.ekycService.isSessionAlive()) {
            this.reportError(this.getResources().getString(R.string.app_session_expired));
            return;
        }

        this.showProgress("", "Face Analyzing...");
        final ConnectUtilCallback connectUtilCallback = new ConnectUtilCallback() {
            @Override
            public void onCompleted(Object response) {
                dismissProgress();
                matchingResult = (String) response;
                // livenessResult is whatever KycState.addJsonProperty returns for the reply, a
                // videoPath key and the clip's absolute path.
                livenessResult = KycState.addJsonProperty(matchingResult, "videoPath", videoResult.getFile().getAbsolutePath());
                sendResult();
            }

            @Override
            public void onError(Exception exception) {
                dismissProgress();
                reportError(exception.getMessage());
            }
        };

        try {
            KycState.ekycService.faceVideo(videoResult.getFile(), this.exportFace, buildDeviceInfo()).setCallback(connectUtilCallback).execute();
        } catch (Exception exception) {
            reportError(exception.getMessage());
        }
    }

    // Which edge of inner lies inside outer: 4 left, 6 right, 8 top, 2 bottom, 0 none.
    private int findEdgeSide(Rect outer, Rect inner) {
        // Example: outer (0,0,100,100) and inner (50,20,150,80): the left edge 50 lies between 0
        // and 100, so the result is 4 before any other edge is checked.
        if (inner.left > outer.left && inner.left < outer.right) {
            return 4;
        }
        if (inner.right > outer.left && inner.right < outer.right) {
            return 6;
        }
        if (inner.top > outer.top && inner.top < outer.bottom) {
            return 8;
        }
        if (inner.bottom <= outer.top || inner.bottom >= outer.bottom) {
            return 0;
        }
        return 2;
    }

    /**
     * Called from onVideoTaken and from the countdown's onFinish. Only recordFinished decides
     * whether analysis starts, so the countdown path does nothing until a clip has been accepted.
     */
    private void finishRecording(VideoResult videoResult) {
        if (this.recordFinished) {
            Log.d(this.tag, "onFinishRecord");
            this.captionView.setText(R.string.face_liveness_record_done);
            this.recordLayout.setVisibility(View.INVISIBLE);
            this.analyzeVideo(videoResult);
        }
    }

    /**
     * True when inner lies entirely inside outer, edges included; (10,10,20,20) within (0,0,20,20)
     * is true because equal right and bottom edges pass.
     */
    private boolean isWithin(Rect inner, Rect outer) {
        return outer.top <= inner.top && outer.left <= inner.left && outer.right >= inner.right && outer.bottom >= inner.bottom;
    }

    /**
     * Returns the per-frame callback that drives capture. It converts the frame for ML Kit, waits
     * for detection on the calling thread, and turns the result into captions, overlay images and
     * the start or stop of recording.
     */
    private FrameProcessor frameProcessor() {
        return frame -> {
            if (this.debugEnabled) {
                Log.e(this.tag, "FRAME HEIGHT:" + frame.getSize().getHeight());
                Log.e(this.tag, "FRAME WIDTH: " + frame.getSize().getWidth());
            }

            // The frame size is stored on every frame, even skipped ones, so the scale helpers use
            // the latest size.
            this.frameWidth = frame.getSize().getWidth();
            this.frameHeight = frame.getSize().getHeight();
            // Skips frames while one is still being handled or after a clip has been accepted.
            if (!this.frameBusy && !this.recordFinished) {
                this.frameBusy = true;
                InputImage inputImage = null;

                if (frame.getDataClass() == byte[].class) {
                    inputImage = InputImage.fromByteArray(frame.getData(), frame.getSize().getWidth(), frame.getSize().getHeight(), frame.getRotationToUser(), ImageFormat.NV21);
                } else if (frame.getDataClass() == Image.class) {
                    inputImage = InputImage.fromMediaImage(frame.getData(), frame.getRotationToUser());
                }

                try {
                    assert inputImage != null;
                    // Tasks.await blocks the frame thread until detection finishes; it must not be
                    // called on the main thread.
                    FacePosition facePosition = this.detectPosition(Tasks.await(this.faceDetector.process(inputImage)), inputImage);
                    // Checked again because onVideoTaken may have accepted a clip while detection
                    // was running.
                    if (!this.recordFinished) {
                        if (facePosition == FacePosition.IN_POSITION) {
                            if (!this.facingCamera) {
                                String instruction = this.getString(R.string.instruction_liveness_mlkit_ready);

                                // UPWARD maps to the down instruction and DOWNWARD to the up
                                // instruction, while LEFT and RIGHT keep their own names; NORMAL
                                // keeps the ready text.
                                switch(this.headPose) {
                                    case LEFT:
                                        instruction = this.getString(R.string.instruction_liveness_mlkit_left);
                                        break;
                                    case RIGHT:
                                        instruction = this.getString(R.string.instruction_liveness_mlkit_right);
                                        break;
                                    case UPWARD:
                                        instruction = this.getString(R.string.instruction_liveness_mlkit_down);
                                        break;
                                    case DOWNWARD:
                                        instruction = this.getString(R.string.instruction_liveness_mlkit_up);
                                        break;
                                }
                                final String caption = instruction;
                                this.runOnUiThread(() -> this.captionView.setText(caption));
                                this.runOnUiThread(() -> {
                                    this.recordLayout.setVisibility(View.INVISIBLE);
                                    this.overlayImage.setImageResource(R.mipmap.face_frame);
                                });

                                // A turned head ends any running clip; onVideoTaken then resets
                                // for a new attempt unless the frame target was already met.
                                this.stopVideo();
                            } else {
                                // Starts one clip per attempt. The caption asks for the gesture
                                // until smileDetected is set, and after that asks the user to hold
                                // still.
                                if (!this.takingVideo) {
                                    this.startVideo();
                                    if (smileDetected) {
                                        this.runOnUiThread(() ->
                                            this.captionView.setText(R.string.instruction_liveness_mlkit_hold));
                                        this.runOnUiThread(() ->
                                            this.overlayImage.setImageResource(R.mipmap.face_frame_active));
                                    } else {
                                        this.runOnUiThread(() ->
                                            this.captionView.setText(R.string.instruction_liveness_mlkit_smile_blink));
                                        this.runOnUiThread(() ->
                                            this.overlayImage.setImageResource(R.mipmap.face_frame_active));
                                    }
                                }

                                // Target reached: stopping the clip lets onVideoTaken see the
                                // count and accept the clip.
                                if (this.stableFrames >= this.requiredFrames) {
                                    Log.d(this.tag, "CameraView - Stop Recording Video at Frame " + this.stableFrames);
                                    this.runOnUiThread(() -> this.recordLayout.setVisibility(View.INVISIBLE));
                                    this.stopVideo();
                                }
                            }
                        } else {
                            // message is only logged; the shown captions come from the string
                            // resources in each case. NOT_IN_CENTER and the other remaining values
                            // leave the caption unchanged.
                            String message = "Face Outside";
                            switch(facePosition) {
                                case NONE:
                                    message = message + "- no face";
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            captionView.setText(R.string.instruction_liveness_ready);
                                        }
                                    });
                                    break;
                                case NOT_IN_POSITION:
                                    message = message + "- both fail";
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            captionView.setText(R.string.instruction_liveness_ready);
                                        }
                                    });
                                    break;
                                case TOO_LARGE:
                                    message = message + "- big box fail";
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            captionView.setText(R.string.instruction_liveness_away);
                                        }
                                    });
                                    break;
                                case TOO_SMALL:
                                    message = message + "- small box fail";
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            captionView.setText(R.string.instruction_liveness_closer);
                                        }
                                    });
                                    break;
                            }
                            Log.d(this.tag, message);

                            // Any out-of-position frame hides the recording indicator, restores
                            // the idle overlay and stops the clip.
                            this.runOnUiThread(() -> {
                                this.recordLayout.setVisibility(View.INVISIBLE);
                                this.overlayImage.setImageResource(R.mipmap.face_frame);
                            });
                            this.stopVideo();
                        }
                    }
                } catch (Exception e) {
                    Log.e("Detector: ", String.valueOf(e.getMessage()));
                }

                Log.d(this.tag, "System Time: " + (System.nanoTime() - this.lastFrameTime) / 1000000);
                this.lastFrameTime = System.nanoTime();
                // Cleared last, including after a caught exception, so that the next frame can be
                // processed.
                this.frameBusy = false;
            }
        };
    }

    private void initDetector() {
        // Classification mode ALL turns on the smiling and eyes-open probabilities that
        // detectPosition reads.
        this.faceDetector = FaceDetection.getClient(new FaceDetectorOptions.Builder().setPerformanceMode(this.performanceMode).setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL).build());
    }

    /**
     * Scales a frame length by viewWidth / frameHeight; a view width of 1080 and a frame height of
     * 720 give 1.5, so 200 frame pixels become 300.
     */
    public float toScreenWidth(float width) {
        this.scaleX = (float) this.viewWidth / this.frameHeight;
        return width * this.scaleX;
    }

    /**
     * Vertical counterpart using viewHeight / frameWidth; for example 1920 / 1280 gives 1.5.
     */
    public float toScreenHeight(float height) {
        this.scaleY = (float) this.viewHeight / this.frameWidth;
        return height * this.scaleY;
    }

    // Maps a frame x coordinate to the view, mirrored horizontally.
    public float mirrorCenterX(float centerX) {
        return this.viewWidth - this.toScreenWidth(centerX);
    }

    /**
     * Vertical positions are scaled without mirroring.
     */
    public float toScreenY(float centerY) {
        return this.toScreenHeight(centerY);
    }

    /**
     * Inserts both strings unquoted into a JSON object; a reply {"score":1} yields
     * {"matchingResult": {"score":1}, "livenessResult": ...}, so both values must already be JSON.
     */
    void sendResult() {
        reportSuccess(String.format("{\"matchingResult\": %s, \"livenessResult\": %s}", matchingResult, livenessResult));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ws_face_liveness_mlkit_layout);
        this.contentView = this.findViewById(R.id.ws_face_liveness_display_layout_content);
        Log.d(this.tag, "onCreate");
        this.requiredFrames = this.performanceMode == FaceDetectorOptions.PERFORMANCE_MODE_FAST ? 30 : 15;

        if (!KycState.ekycService.isSessionAlive()) {
            reportError("Invalid session");
            return;
        }

        Intent intent = this.getIntent();
        this.exportFace = intent.getBooleanExtra("EXPORT_FACE", false);
        this.cameraFacing = intent.getStringExtra("CAMERA_FACING");
        activeLiveness = getIntent().getBooleanExtra("ACTIVATE_ACTIVE_LIVENESS", false);
        // When the extra is false, capture starts with the gesture already satisfied.
        smileDetected = !activeLiveness;

        // initCamera registers callbacks that use captionView and recordLayout, which bindViews
        // assigns right after.
        if (KycState.hasAllPermissions(this.context, this.permissions)) {
            this.initCamera();
            this.bindViews();
            this.startCountdown();
            this.initPaints();
        } else {
            ActivityCompat.requestPermissions(this, this.permissions, 10);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cameraView stays null until permissions are granted and initCamera runs, hence the null
        // checks in the lifecycle methods.
        if (this.cameraView != null) {
            this.cameraView.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.cameraView != null) {
            this.cameraView.close();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 10) {
            try {
                if (KycState.hasAllPermissions(this.context, this.permissions)) {
                    this.initCamera();
                    this.bindViews();
                    this.startCountdown();
                    this.initPaints();
                } else {
                    this.reportError("Missing Camera & Record Audio Permissions");
                }
            } catch (Exception e) {
                e.printStackTrace();
                this.reportError("Failed getting permissions, please try again");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.cameraView != null) {
            this.cameraView.open();
        }
    }

    /**
     * Clears the capture flags so that the next in-position frame starts a new clip; stableFrames
     * and smileDetected are left as they are.
     */
    void reset() {
        Log.d(this.tag, "reset");
        this.frameBusy = false;
        this.takingVideo = false;
        this.recordFinished = false;
        this.captionView.setText(R.string.instruction_liveness_ready);
    }

    /**
     * Sets up the camera view and attaches the frame processor and the listener that accepts or
     * restarts each finished clip, then creates the face detector.
     */
    void initCamera() {
        this.cameraView = this.findViewById(R.id.camera);
        this.cameraView.setLifecycleOwner(this);
        this.cameraView.setFacing(getCameraFacing(this.cameraFacing));
        this.cameraView.setMode(Mode.PICTURE);
        this.cameraView.addFrameProcessor(this.frameProcessor());
        this.cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onCameraError(CameraException cameraException) {
                Log.d(tag, "CameraView - onCameraError");
                reset();
            }

            @Override
            public void onPictureTaken(PictureResult pictureResult) {
            }

            @Override
            public void onVideoRecordingStart() {
                super.onVideoRecordingStart();
                Log.d(tag, "CameraView - onVideoRecordingStart");
                recordLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onVideoTaken(VideoResult videoResult) {
                Log.d(tag, "CameraView - onVideoTaken");
                super.onVideoTaken(videoResult);
                // A clip is accepted only if the good-frame count reached the target. Accepting it
                // clears the count, removes frame processing and marks the recording finished
                // before analysis starts.
                if (stableFrames >= requiredFrames) {
                    Log.d(tag, "CameraView - ggwp");
                    Log.d(tag, "CameraView - Success");
                    stableFrames = 0;
                    FaceLivenessMatchingAuto.this.videoResult = videoResult;
                    cameraView.clearFrameProcessors();
                    recordFinished = true;
                    finishRecording(videoResult);
                } else {
                    Log.d(tag, "CameraView - Restart");
                    reset();
                }
            }
        });
        this.initDetector();
    }

    /**
     * Red, blue and green get 2-pixel strokes and yellow a 4-pixel stroke, all as anti-aliased
     * outlines.
     */
    void initPaints() {
        this.redPaint.setAntiAlias(true);
        this.redPaint.setColor(Color.RED);
        this.redPaint.setStyle(Paint.Style.STROKE);
        this.redPaint.setStrokeWidth(2.0f);
        this.bluePaint.setAntiAlias(true);
        this.bluePaint.setColor(Color.BLUE);
        this.bluePaint.setStyle(Paint.Style.STROKE);
        this.bluePaint.setStrokeWidth(2.0f);
        this.greenPaint.setAntiAlias(true);
        this.greenPaint.setColor(Color.GREEN);
        this.greenPaint.setStyle(Paint.Style.STROKE);
        this.greenPaint.setStrokeWidth(2.0f);
        this.yellowPaint.setAntiAlias(true);
        this.yellowPaint.setColor(Color.YELLOW);
        this.yellowPaint.setStyle(Paint.Style.STROKE);
        this.yellowPaint.setStrokeWidth(4.0f);
    }

    /**
     * Builds a 3600 ms timer with 1200 ms ticks. Each tick shows the decremented countdownSeconds,
     * the tick that brings it to 2 takes a picture snapshot, and onFinish defers to
     * finishRecording.
     */
    void startCountdown() {
        new CountDownTimer(3600, 1200) {
            @Override
            public void onFinish() {
                Log.d(tag, "CountDownTimer - onFinish");
                countdownFinished = true;
                finishRecording(videoResult);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                Log.d(tag, "CountDownTimer - " + countdownSeconds);
                runOnUiThread(() -> countDownView.setText(getResources().getString(R.string.countdown_indicator, -- countdownSeconds)));

                if (countdownSeconds == 2) {
                    cameraView.takePictureSnapshot();
                }
            }
        };
    }

    /**
     * The capture button is hidden; recording is started by the frame processor instead.
     */
    void bindViews() {
        this.captionView = this.findViewById(R.id.tvCaption);
        this.countDownView = this.findViewById(R.id.tvCountDown);
        this.captureButton = this.findViewById(R.id.btnCapture);
        this.recordLayout = this.findViewById(R.id.rlRecord);
        this.overlayImage = this.findViewById(R.id.ivIdScanOverlay);
        this.captionView.setText(R.string.instruction_liveness_mlkit_ready);
        this.captureButton.setVisibility(View.GONE);
    }

    /**
     * Does nothing unless the camera is recording, so it may be called on every rejected frame.
     */
    void stopVideo() {
        if (this.cameraView.isTakingVideo()) {
            Log.e(this.tag, "stopVideo");
            this.cameraView.stopVideo();
        }
    }

    /**
     * Each clip goes to video.mp4 in the app's external files directory and stops after 3000 ms,
     * and a new clip writes the same path. takingVideo is set before the camera check, so one
     * attempt requests at most one clip.
     */
    void startVideo() {
        if (!this.takingVideo && !this.recordFinished) {
            Log.d(this.tag, "takeVideo");
            this.takingVideo = true;
            if (!this.cameraView.isTakingVideo()) {
                cameraView.takeVideoSnapshot(new File(this.getExternalFilesDir(null), "video.mp4"), 3000);
            }
        }
    }
}
