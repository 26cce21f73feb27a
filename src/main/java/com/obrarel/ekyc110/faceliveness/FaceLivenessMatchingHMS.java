/*
 * Runs an on-device face liveness check and uploads a short video for face matching. Each camera
 * frame goes to the HMS face analyzer. checkFacePosition then picks the widest face, checks its
 * head angles and smile, and places it against two guide boxes. The frame processor uses that
 * result to start a five-second video snapshot while the face is in position and to stop it when
 * it is not. The processor and the camera listener share the analyzing, recording, recordDone,
 * smiling and frameCounter state. When a recording ends with at least frameThreshold counted
 * frames, the video is uploaded through the eKYC service and both results are reported as JSON.
 */
package com.obrarel.ekyc110.faceliveness;

import android.Manifest;
import android.content.Intent;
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

import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.mlsdk.MLAnalyzerFactory;
import com.huawei.hms.mlsdk.common.MLFrame;
import com.huawei.hms.mlsdk.face.MLFace;
import com.huawei.hms.mlsdk.face.MLFaceAnalyzer;
import com.huawei.hms.mlsdk.face.MLFaceAnalyzerSetting;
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
import java.nio.ByteBuffer;
import java.util.List;

public class FaceLivenessMatchingHMS extends EkycBaseActivity {
    /**
     * When true, checkFacePosition logs the box geometry and draws the boxes onto a bitmap shown
     * in debugImage, and the frame processor logs each frame size.
     */
    boolean isDebug = false;
    boolean exportFace;
    boolean activeLiveness;
    CameraView cameraView;
    /**
     * Set while a frame is being analysed; the frame processor drops any frame that arrives while
     * it is true, so only one analysis runs at a time.
     */
    boolean analyzing = false;
    /**
     * True from takeVideo until onVideoTaken, so takeVideo does not start a second snapshot while
     * one is running.
     */
    boolean recording = false;
    /**
     * Once true, the frame processor returns at once and finishRecording goes on to upload; it is
     * set only for an accepted video and cleared by resetState.
     */
    boolean recordDone = false;
    VideoResult videoResult;
    MLFaceAnalyzer faceAnalyzer;
    ImageView frameOverlay;
    TextView captionView;
    Button captureButton;
    RelativeLayout recordLayout;
    String livenessResult;
    String matchingResult;
    /**
     * End time of the last processed frame in nanoseconds, used only for the per-frame
     * elapsed-time log.
     */
    long lastFrameTime = System.nanoTime();

    final Paint redPaint = new Paint();
    final Paint bluePaint = new Paint();
    final Paint greenPaint = new Paint();
    final Paint yellowPaint = new Paint();

    /**
     * Size of the latest camera frame, written on every frame before any skip; the scale helpers
     * pair the frame height with the view width and the frame width with the view height.
     */
    int frameHeight = 0;
    int frameWidth = 0;
    /**
     * Portrait-ordered view size stored by checkFacePosition: the height is the larger view side
     * and the width the smaller.
     */
    int viewWidth = 0;
    int viewHeight = 0;
    /**
     * Last factors computed by scaleWidth and scaleHeight, overwritten on every call.
     */
    float scaleX = 1;
    float scaleY = 1;

    ImageView debugImage;

    /**
     * Both must already be granted for onCreate to set up the camera; otherwise they are requested
     * with request code 10.
     */
    private final String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
    private String cameraFacing = "FRONT";

    // Number of aligned, smiling frames needed before a recording counts as successful
    private int frameThreshold = 30;
    /**
     * Counts aligned frames while smiling is true; any analysed frame with the head outside the
     * angle ranges sets it back to zero.
     */
    private int frameCounter = 0;

    // For checking a smile on face
    private final Float smileThreshold = 0.3f;
    /**
     * Starts true when active liveness is off, so aligned frames are counted at once. With active
     * liveness it turns true at the first aligned frame whose smile probability is above
     * smileThreshold. resetState leaves it unchanged.
     */
    private boolean smiling = false;

    // To track head's movement
    private enum HeadPose {NORMAL, UPWARD, DOWNWARD, LEFT, RIGHT}
    private HeadPose headPose = HeadPose.NORMAL;
    /**
     * True only when the last analysed face had all three rotation angles inside the ranges
     * checked in checkFacePosition.
     */
    private boolean faceAligned;

    /**
     * Result of checkFacePosition: IN_POSITION means the face box lies inside both guide boxes,
     * NOT_IN_POSITION inside neither, and NONE that no face was found; NOT_IN_CENTER, TOO_LARGE
     * and TOO_SMALL cover the case where only one box holds it.
     */
    private enum FacePosition { NONE, IN_POSITION, NOT_IN_POSITION, TOO_LARGE, TOO_SMALL, NOT_IN_CENTER, IN_POSITION_LEFT, IN_POSITION_RIGHT, IN_POSITION_UP, IN_POSITION_DOWN }

    /**
     * Sets up the layout, reads the intent options and, once the permissions are granted,
     * prepares the camera, the views and the debug paints.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ws_face_liveness_mlkit_layout);
        contentView = findViewById(R.id.ws_face_liveness_display_layout_content);

        // The session check comes first; reportError is called with a fixed message when the
        // service reports no live session.
        if(!KycState.ekycService.isSessionAlive()) {
            this.reportError("Invalid session");
            return;
        }

        Intent intent = getIntent();
        exportFace = intent.getBooleanExtra("EXPORT_FACE", false);
        cameraFacing = intent.getStringExtra("CAMERA_FACING");
        activeLiveness = getIntent().getBooleanExtra("ACTIVATE_ACTIVE_LIVENESS", false);
        // Without active liveness the smile step counts as passed, so aligned frames are counted
        // from the first one; with it, counting waits for a smile.
        smiling = !activeLiveness;

        // Camera, views and paints are set up here only when both permissions are already granted;
        // otherwise only the request is made.
        if(KycState.hasAllPermissions(context, permissions)){
            setupCamera();
            bindViews();
            setupPaints();
        } else {
            ActivityCompat.requestPermissions(this, permissions, 10);
        }
    }

    /**
     * Converts the frame rotation in degrees to the quadrant number MLFrame takes: 0, 90, 180 and
     * 270 give 0 to 3, and any other value falls back to 0.
     */
    private int rotationToQuadrant(int rotation) {
        if (rotation == 0) return 0;
        if (rotation == 90) return 1;
        if (rotation == 180) return 2;
        if (rotation == 270) return 3;
        return 0;
    }

    /**
     * Compares the size of two boxes.
     *
     *  - 0 if neither side of inner is larger, 2 if both are, 1 if only one is.
     */
    private int compareBoxSize(Rect inner, Rect outer) {
        // The comparisons are strict. A 300x400 inner box against a 300x300 outer box gives
        // isTaller true and isWider false, because equal widths do not count as larger, so the
        // result is 1.
        boolean isTaller = (inner.bottom - inner.top) > (outer.bottom - outer.top);
        boolean isWider = (inner.right - inner.left) > (outer.right - outer.left);
        if (!isTaller && !isWider) return 0; // Neither side larger
        else if (isTaller && isWider) return 2; // Both sides larger
        else return 1; // Only one side larger
    }

    /**
     * Classifies the widest detected face against two guide boxes in view coordinates. Along the
     * way it updates the alignment, pose, smile and frame-count state that the frame processor
     * reads next.
     */
    private FacePosition checkFacePosition(List<MLFace> faceList){
        FacePosition result = FacePosition.NONE;
        // An empty list returns NONE before any counter, pose or alignment field is touched, so
        // frameCounter keeps its value over frames without a face.
        if (faceList.size() <= 0) return result;

        // The larger side is taken as the height whatever the orientation, so the guide boxes are
        // always laid out for portrait.
        int viewHeight = Math.max(cameraView.getHeight(), cameraView.getWidth());
        int viewWidth = Math.min(cameraView.getHeight(), cameraView.getWidth());

        if (isDebug){
            Log.e(tag, "CAMERA VIEW HEIGHT: " + viewHeight);
            Log.e(tag, "CAMERA VIEW WIDTH: " + viewWidth);
        }

        this.viewHeight = viewHeight;
        this.viewWidth = viewWidth;

        // For a 1080x1920 view, bigBox is (50, 240, 1030, 1800) and smallBox is (202, 480, 877,
        // 1560), after integer division drops the halves.
        Rect bigBox = new Rect(50, 2*viewHeight/16, viewWidth-50, 15*viewHeight/16);
        Rect smallBox = new Rect(3*viewWidth/16, 4*viewHeight/16, 13*viewWidth/16, 13*viewHeight/16);


        Bitmap bmp = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        MLFace topFace = null;
        // Keeps the face with the widest border; on equal widths the earlier face in the list
        // stays.
        for(MLFace face: faceList){
            if(topFace == null) topFace = face;
            if(face.getBorder().width() > topFace.getBorder().width())
                topFace = face;
        }

        // Aligned means X strictly between -10 and 20, Y within -12.5 to 12.5 and Z within -7.5 to
        // 7.5, with those two ranges inclusive.
        if(topFace.getRotationAngleX() > -10 && topFace.getRotationAngleX() < 20 && topFace.getRotationAngleY() >= -12.5 && topFace.getRotationAngleY() <= 12.5  && topFace.getRotationAngleZ() >= -7.5 && topFace.getRotationAngleZ() <= 7.5){

            faceAligned = true;
            headPose = HeadPose.NORMAL;

            // Make sure it is smiling ...
            if (!smiling && topFace.possibilityOfSmiling() > smileThreshold){
                smiling = true;
                stopVideo();
            }

            if(this.smiling) frameCounter ++;

        } else {
            // X is tested before Y, so a face that is both tilted and turned is reported by its X
            // angle. If only Z is out of range, no branch runs and headPose keeps its previous
            // value.
            if(topFace.getRotationAngleX() <= -10){
                headPose = HeadPose.UPWARD;

            }
            else if(topFace.getRotationAngleX() >= 20){
                headPose = HeadPose.DOWNWARD;

            }
            else if(topFace.getRotationAngleY() < -12.5){
                headPose = HeadPose.LEFT;
            }
            else if(topFace.getRotationAngleY() > 12.5){
                headPose = HeadPose.RIGHT;
            }

            // Any misaligned frame restarts the count, so the frameThreshold frames must be
            // aligned in a row; frames with no face neither count nor reset.
            frameCounter = 0;
            faceAligned = false;
        }

        Log.d(tag, "Euler X : " + topFace.getRotationAngleX());
        Log.d(tag, "Euler Y : " + topFace.getRotationAngleY());
        Log.d(tag, "Euler Z : " + topFace.getRotationAngleZ());
        Log.d(tag, "Frame counter : " + frameCounter);

        // Maps the face border from frame to view coordinates. With a 1280x720 frame and a
        // 1080x1920 view, both factors are 1.5, so border centre (360, 640) maps to (1080 - 540,
        // 960) = (540, 960).
        float cx = mirrorX(topFace.getBorder().centerX());
        float cy = scalePosY(topFace.getBorder().centerY());
        float cwidth = scaleWidth(topFace.getBorder().width() / 2.0f);
        float cheight = scaleHeight(topFace.getBorder().height() / 2.0f);

        Rect topFaceBox = new Rect((int)(cx - cwidth), (int)(cy - cheight), (int)(cx + cwidth), (int)(cy + cheight));
        // Both checks use the same mapped box; see isInside for how edges are treated.
        boolean insideBig = isInside(topFaceBox, bigBox);
        boolean insideSmall = isInside(topFaceBox, smallBox);
        int biggerIndicator = compareBoxSize(topFaceBox, bigBox);
        int smallerIndicator = compareBoxSize(topFaceBox, smallBox);

        if (isDebug){
            Log.e(tag, "----DEBUGGING LOG START----");
            Log.e(tag, "BIG BOX's RECT: " + bigBox.top + " " + bigBox.bottom + " " + bigBox.left + " " + bigBox.right);
            Log.e(tag, "FACE's RECT: " + topFaceBox.top + " " + topFaceBox.bottom + " " + topFaceBox.left + " " + topFaceBox.right);
            Log.e(tag, "SMALL BOX's RECT: " + smallBox.top + " " + smallBox.bottom + " " + smallBox.left + " " + smallBox.right);
            Log.e(tag, "WITHIN BIG BOX ? " + (insideBig ? "YES" : "NO"));
            Log.e(tag, "WITHIN SMALL BOX ? " + (insideSmall ? "YES" : "NO"));

        }
        // Whenever viewWidth is at least 267 pixels, smallBox lies inside bigBox, so IN_POSITION
        // in effect needs the face box inside the small box.
        if(insideBig && insideSmall){
            // Inside both box
            result = FacePosition.IN_POSITION;
        } else if(!insideBig && !insideSmall){
            // Both outside
            result = FacePosition.NOT_IN_POSITION;
        } else{
            // Only one box is valid
            if (isDebug){
                Log.e(tag, "BIG BOX INDICATOR : " + biggerIndicator);
                Log.e(tag, "SMALL BOX INDICATOR : " + smallerIndicator);
            }
            // Indicators 0 and 2 mean the face box is larger than the small box on both sides and
            // no larger than the big box: NOT_IN_CENTER. Any side larger than the big box gives
            // TOO_LARGE, and any remaining mix gives TOO_SMALL, so every mixed case lands on one
            // of the three.
            if (biggerIndicator == 0 && smallerIndicator == 2) {
                result = FacePosition.NOT_IN_CENTER;
            } else if (biggerIndicator == 2 || biggerIndicator == 1) {
                result = FacePosition.TOO_LARGE;
            } else if (smallerIndicator == 0 || smallerIndicator == 1) {
                result = FacePosition.TOO_SMALL;
            }
        }

        if (isDebug){
            canvas.drawRect(topFaceBox, result == FacePosition.IN_POSITION? greenPaint: bluePaint);
            canvas.drawRect(bigBox, redPaint);
            canvas.drawRect(smallBox, bluePaint);

            // debugImage is a view, so the bitmap is handed to the UI thread.
            activity.runOnUiThread(()->{
                debugImage.setImageBitmap(bmp);
            });

            // The yellow box is centred and covers 85% of the width and 30% of the height; for
            // 1080x1920 that is (81, 672, 999, 1248).
            Point center = new Point(viewWidth/2, viewHeight/2);
            int w = 85*viewWidth/100;
            int h = 30*viewHeight/100;
            Rect yellowBox = new Rect(center.x - w/2, center.y - h/2, center.x + w/2, center.y + h/2);
            canvas.drawRect(yellowBox, yellowPaint);

            Log.e(tag, "----DEBUGGING LOG END----");
        }

        return result;
    }

    /**
     * Sends the recorded file to the service. On success the server reply becomes matchingResult,
     * and a copy with the local videoPath added becomes livenessResult before sendResult reports
     * both. Errors from the call or from setting it up go to reportError.
     */
    private void uploadVideo(VideoResult videoResult){
        if(!KycState.ekycService.isSessionAlive()){
            this.reportError(this.getResources().getString(R.string.app_session_expired));
            return;
        }

        // Both callback branches close this progress dialog.
        showProgress("", "Face Analyzing...");
        ConnectUtilCallback callback = new ConnectUtilCallback() {
            @Override
            public void onCompleted(Object response) {
                dismissProgress();
                matchingResult = (String) response;
                livenessResult = KycState.addJsonProperty(matchingResult, "videoPath", videoResult.getFile().getAbsolutePath());
                sendResult();
            }

            @Override
            public void onError(Exception e) {
                dismissProgress();
                reportError(e.getMessage());
            }
        };

        // Passes the file, the exportFace flag from the intent and the device info to the
        // service call.
        try{
            KycState.ekycService.faceVideo(videoResult.getFile(), exportFace, buildDeviceInfo())
                    .setCallback(callback).execute();
        } catch (Exception e) {
            reportError(e.getMessage());
        }
    }

    /**
     * Called once the recorded video has been accepted in onVideoTaken; uploads it to the server for matching.
     */
    private void finishRecording(VideoResult result){
        // onVideoTaken sets recordDone just before calling here, so only an accepted video reaches
        // uploadVideo.
        if(recordDone){
            Log.d(tag, "onFinishRecord");
            captionView.setText(R.string.face_liveness_record_done);
            recordLayout.setVisibility(View.INVISIBLE);
            uploadVideo(result);
        }
    }

    /**
     * Checks containment with inclusive edges: each side of smallRect is compared with the same
     * side of bigRect. For example, (10, 10, 90, 90) inside (10, 0, 100, 100) is true even though
     * the left edges touch.
     */
    private boolean isInside(Rect smallRect, Rect bigRect)
    {
        //Logic for check if small rectangle is inside bigger rectangle or not
        return (smallRect.top >= bigRect.top && smallRect.left >= bigRect.left
                && smallRect.right <= bigRect.right && smallRect.bottom <= bigRect.bottom);
    }

    /**
     * Builds the per-frame callback that drives recording. It converts the frame for the analyzer,
     * classifies the face and then starts or stops the video snapshot and updates the caption and
     * overlay.
     */
    private FrameProcessor frameProcessor() {
        return frame -> {
            if (isDebug){
                Log.e(tag, "FRAME HEIGHT:" +  frame.getSize().getHeight());
                Log.e(tag, "FRAME WIDTH: " + frame.getSize().getWidth());
            }

            // The size is stored before the skip check, so scaling always uses the latest frame
            // size.
            frameWidth = frame.getSize().getWidth();
            frameHeight = frame.getSize().getHeight();

            // Drops the frame while another analysis runs or once the video has been accepted.
            if(analyzing || recordDone) return;
            analyzing = true;

            // Frame data arrives either as an NV21 byte array or as a media image
            MLFrame mlFrame = null;
            // NV21 byte arrays need their size and quadrant set explicitly; media images need only
            // the quadrant.
            if(frame.getDataClass() == byte[].class) {
                mlFrame = MLFrame.fromByteBuffer(
                        ByteBuffer.wrap(frame.getData()),
                        new MLFrame.Property.Creator()
                                .setFormatType(ImageFormat.NV21)
                                .setWidth(frame.getSize().getWidth())
                                .setHeight(frame.getSize().getHeight())
                                .setQuadrant(rotationToQuadrant(frame.getRotationToUser()))
                                .create());

            }
            else if(frame.getDataClass() == Image.class) {
                mlFrame = MLFrame.fromMediaImage(
                        frame.getData(),
                        rotationToQuadrant(frame.getRotationToUser()));
            }

            try {
                assert mlFrame != null;
                // Tasks.await blocks this callback until the analyzer returns, so analyzing stays
                // true for the whole analysis.
                List<MLFace> faces = Tasks.await(faceAnalyzer.asyncAnalyseFrame(mlFrame));

                FacePosition facePosition = this.checkFacePosition(faces);
                if(!recordDone) {
                    // Recording continues only while the face is both in the boxes and aligned;
                    // any other outcome stops the video.
                    if (facePosition == FacePosition.IN_POSITION) {
                        if(faceAligned){
                            if (!recording) {
                                Log.d(tag, "Record my video - " + recording);
                                // The caption asks for a smile until smiling is true, then asks
                                // the user to hold still.
                                takeVideo();

                                Log.d(tag, "isBlinkAndSmile " + smiling + " with framecounter" + frameCounter);
                                if(!this.smiling) {
                                    runOnUiThread(()->{captionView.setText(R.string.instruction_liveness_mlkit_smile);});
                                    runOnUiThread(()->{frameOverlay.setImageResource(R.mipmap.face_frame_active);});
                                } else {
                                    runOnUiThread(()->{captionView.setText(R.string.instruction_liveness_mlkit_hold);});
                                    runOnUiThread(()->{frameOverlay.setImageResource(R.mipmap.face_frame_active);});
                                }
                            }
                            // After frameThreshold counted frames the video stops; onVideoTaken
                            // then sees the count, accepts the video, resets the counter and
                            // clears recording.
                            if(frameCounter >= frameThreshold) {
                                Log.d(tag, "CameraView - Stop Recording Video at Frame " + frameCounter);
                                runOnUiThread(()->{recordLayout.setVisibility(View.INVISIBLE);});
                                stopVideo();
                            }
                        } else {
                            // The ready caption stays for NORMAL, which happens when only Z is out
                            // of range. UPWARD shows the down instruction, DOWNWARD the up one,
                            // and LEFT and RIGHT their own.
                            String instruction = getString(R.string.instruction_liveness_mlkit_ready);
                            switch (headPose){
                                case UPWARD:
                                    instruction = getString(R.string.instruction_liveness_mlkit_down);
                                    break;
                                case DOWNWARD:
                                    instruction = getString(R.string.instruction_liveness_mlkit_up);
                                    break;
                                case LEFT:
                                    instruction = getString(R.string.instruction_liveness_mlkit_left);
                                    break;
                                case RIGHT:
                                    instruction = getString(R.string.instruction_liveness_mlkit_right);
                                    break;
                            }
                            final String cap = instruction;
                            runOnUiThread(()->{captionView.setText(cap);});
                            runOnUiThread(()->{recordLayout.setVisibility(View.INVISIBLE);});
                            runOnUiThread(()->{frameOverlay.setImageResource(R.mipmap.face_frame);});
                            stopVideo();
                        }
                    } else {
                        // NOT_IN_CENTER has no case here, so the caption keeps its text and only
                        // the log, indicator and overlay change.
                        String output = "Face Outside";
                        switch (facePosition){
                            case NONE:
                                output += "- no face";
                                runOnUiThread(new Runnable(){
                                    public void run(){
                                        captionView.setText(R.string.instruction_liveness_ready);
                                    }
                                });
                                break;
                            case NOT_IN_POSITION:
                                output += "- both fail";
                                runOnUiThread(new Runnable(){
                                    public void run(){
                                        captionView.setText(R.string.instruction_liveness_ready);
                                    }
                                });
                                break;
                            case TOO_LARGE:
                                output += "- big box fail";
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        captionView.setText(R.string.instruction_liveness_away);
                                    }
                                });
                                break;
                            case TOO_SMALL:
                                output += "- small box fail";
                                runOnUiThread(new Runnable(){
                                    public void run(){
                                        captionView.setText(R.string.instruction_liveness_closer);
                                    }
                                });
                                break;
                        }
                        Log.d(tag, output);
                        runOnUiThread(()->{recordLayout.setVisibility(View.INVISIBLE);});
                        runOnUiThread(()->{frameOverlay.setImageResource(R.mipmap.face_frame);});
                        stopVideo();
                    }
                }
            }
            catch (Exception e){
                // Any exception from the analysis is logged, and the frame still ends by clearing
                // analyzing below.
                Log.e("ML Frame: ", String.valueOf(e.getMessage()));
            }
            // Logs the time in milliseconds since the previous frame finished.
            Log.d(tag, "System Time: " + (System.nanoTime() - lastFrameTime)/1000000);
            lastFrameTime = System.nanoTime();
            analyzing = false;
        };
    }

    /**
     * Builds the HMS face analyzer that the frame processor awaits on each frame.
     * checkFacePosition reads the rotation angles and smile probability from its results.
     */
    private void initFaceAnalyzer(){
        // Create MLFaceAnalyzerSetting
        // Create an analyzer
        MLFaceAnalyzerSetting setting = new MLFaceAnalyzerSetting.Factory()
                // Set the key point type.
                .setKeyPointType(1)
                // Set the feature type.
                .setFeatureType(1)
                // Set the feature type.
                .setFeatureType(132)
                // Set the shape type.
                .setShapeType(2)
                // Set tracking.
                .setTracingAllowed(true, 1)
                .setPerformanceType(2)
                .setPoseDisabled(true)
                .create();
        this.faceAnalyzer = MLAnalyzerFactory.getInstance().getFaceAnalyzer(setting);
    }

    /**
     * Uses the view width per frame height; a 720-pixel frame height on a 1080-pixel-wide view
     * gives 1.5.
     */
    public float scaleWidth(final float width) {
        scaleX = (float) this.viewWidth / frameHeight;
        return width * scaleX;
    }

    /**
     * Uses the view height per frame width; 1920 / 1280 gives 1.5.
     */
    public float scaleHeight(final float height) {
        scaleY = (float) this.viewHeight / frameWidth;
        return height * scaleY;
    }

    /**
     * Flips x horizontally whatever the camera facing; at factor 1.5 on a 1080 view, x = 100 maps
     * to 1080 - 150 = 930.
     */
    public float mirrorX(final float posX) {
        return this.viewWidth - scaleWidth(posX);
    }

    public float scalePosY(final float posY) {
        return scaleHeight(posY);
    }

    /**
     * Sends back the matching and liveness results as JSON once done.
     */
    void sendResult() {
        // Both values are inserted unquoted, so each must already be JSON text.
        reportSuccess(String.format("{\"matchingResult\": %s, \"livenessResult\": %s}", matchingResult, livenessResult));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The camera is closed on pause, reopened on resume and destroyed with the activity.
        if(cameraView != null)
            cameraView.destroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(cameraView != null)
            cameraView.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(cameraView != null)
            cameraView.open();
    }

    /**
     * Reset state to start over
     */
    void resetState(){
        // Clears the flags and caption so a new recording can start; frameCounter and smiling keep
        // their values.
        Log.d(tag, "reset");
        analyzing = false;
        recording = false;
        recordDone = false;
        captionView.setText(R.string.instruction_liveness_ready);
    }

    /**
     * Sets up the camera, its frame processor and a listener that checks whether the video recording succeeded.<br>
     * <br>
     * In onVideoTaken {@link CameraListener#onVideoTaken(VideoResult)} a recording with too few valid frames starts over, <br>
     */
    void setupCamera(){
        // Wires the camera to this activity's lifecycle, adds the frame processor and listener,
        // and then builds the analyzer.
        cameraView = findViewById(R.id.camera);
        cameraView.setLifecycleOwner(this);
        cameraView.setFacing(getCameraFacing(cameraFacing));
        cameraView.setMode(Mode.PICTURE);
        cameraView.addFrameProcessor(this.frameProcessor());
        cameraView.addCameraListener(new CameraListener() {

            @Override
            public void onCameraError(@NonNull CameraException e) {
                Log.d(tag, "CameraView - onCameraError");
                // A camera error resets state, so the next in-position frame can start a new
                // recording.
                resetState();
            }

            @Override
            public void onPictureTaken(@NonNull PictureResult result) {

            }

            @Override
            public void onVideoRecordingStart() {
                super.onVideoRecordingStart();
                Log.d(tag, "CameraView - onVideoRecordingStart");
                // Shows the recording indicator when a snapshot starts.
                if(recordLayout.getVisibility() != View.VISIBLE) recordLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onVideoTaken(@NonNull VideoResult result) {
                super.onVideoTaken(result);
                Log.d(tag, "CameraView - onVideoTaken");
                // The count when the recording ends decides the outcome: frameThreshold or more
                // accepts the video, and fewer resets state for another try.
                if(frameCounter >= frameThreshold) {
                    Log.d(tag, "CameraView - Success");
                    frameCounter = 0;
                    videoResult = result;
                    // Clearing processors stops further analysis; recordDone is set before
                    // finishRecording because that method checks it.
                    cameraView.clearFrameProcessors();
                    recordDone = true;
                    finishRecording(result);
                } else {
                    Log.d(tag, "CameraView - Restart");
                    resetState();
                }
                // Cleared in both branches so takeVideo can start again.
                recording = false;
            }
        });
        initFaceAnalyzer();
    }

    /**
     * Builds stroke-only paints for the debug overlay: red for the big box, blue for the small box
     * and off-position faces, green for an in-position face, and a thicker yellow.
     */
    void setupPaints() {
        final float stroke = 2.0f;
        redPaint.setAntiAlias(true);
        redPaint.setColor(Color.RED);
        redPaint.setStyle(Paint.Style.STROKE);
        redPaint.setStrokeWidth(stroke);

        bluePaint.setAntiAlias(true);
        bluePaint.setColor(Color.BLUE);
        bluePaint.setStyle(Paint.Style.STROKE);
        bluePaint.setStrokeWidth(stroke);

        greenPaint.setAntiAlias(true);
        greenPaint.setColor(Color.GREEN);
        greenPaint.setStyle(Paint.Style.STROKE);
        greenPaint.setStrokeWidth(stroke);

        yellowPaint.setAntiAlias(true);
        yellowPaint.setColor(Color.YELLOW);
        yellowPaint.setStyle(Paint.Style.STROKE);
        yellowPaint.setStrokeWidth(4.0f);
    }

    /**
     * Bind Views with its respective resources.
     */
    void bindViews(){
        // The capture button is hidden because the frame processor starts recording, not a tap.
        captionView = findViewById(R.id.tvCaption);
        captureButton = findViewById(R.id.btnCapture);
        recordLayout = findViewById(R.id.rlRecord);
        frameOverlay = findViewById(R.id.ivIdScanOverlay);
        debugImage = findViewById(R.id.cameraOverlay);

        captionView.setText(R.string.instruction_liveness_ready);

        captureButton.setVisibility(View.GONE);
    }

    /**
     * Stops the video if one is being taken.
     */
    void stopVideo() {
        // The guard lets the frame processor call this on every frame, even when nothing is
        // recording.
        if(cameraView.isTakingVideo()) {
            Log.d(tag, "stopVideo");
            cameraView.stopVideo();
        }
    }

    /**
     * Starts a five-second video snapshot unless one is already recording.
     */
    void takeVideo() {
        // Each snapshot is written to the same video.mp4 in the app's external files directory and
        // capped at 5000 ms. If the cap ends it before frameThreshold counted frames, onVideoTaken
        // resets. recording is set at once so that later frames skip this block.
        if(!recording){
            Log.d(tag, "takeVideo");
            cameraView.takeVideoSnapshot(new File(getExternalFilesDir(null), "video.mp4"), 5000);
            recording = true;
        }
    }
}
