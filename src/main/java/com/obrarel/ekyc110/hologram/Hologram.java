/*
 * Records a 30-second video snapshot while a detector, loaded from a .tflite asset, scores camera
 * frames for three labels: Hibiscus, Map and Line. onCreate loads the 300x300 model, sets up the
 * camera and its listener, then wires the views. Pressing capture sets recording and starts the
 * video. The recording-start callback starts the countdown and zeroes the scores. While recording
 * is true, the frame processor keeps the best confidence seen for each label and turns a label
 * green when it passes the threshold. When the video is taken, its path and the three best scores
 * go to reportSuccess as a JSON string.
 */
package com.obrarel.ekyc110.hologram;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import com.obrarel.ekyc110.R;
import com.obrarel.ekyc110.root.CameraCaptureActivity;
import com.obrarel.ekyc110.tflite.Classifier;
import com.obrarel.ekyc110.tflite.TfLiteClassifier;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class Hologram extends CameraCaptureActivity {

    /**
     * Set by loadDetector; if loading throws, it stays null and inputSize stays 0.
     */
    private Classifier detector;
    int inputSize;
    private TextView countdownText, hibiscusText, lineText, mapText;
    private Button captureButton;
    private ImageView cancelIcon;
    private RelativeLayout instructionLayout;
    private int recordSeconds = 30;
    /**
     * Drops by one on each timer tick and is reset to recordSeconds when the timer finishes.
     */
    private int remainingSeconds = recordSeconds;
    private CountDownTimer countDownTimer;
    private boolean recording = false;

    /**
     * Uses the 0 to 100 scale that each confidence is converted to, so 30 means a raw confidence
     * above 0.30.
     */
    private float threshold = 30.0f;
    /**
     * Best percentage seen for each label during the current recording; zeroed when recording
     * starts and written into the result when the video is taken.
     */
    private volatile float hibiscusScore = 0.0f;
    private volatile float lineScore = 0.0f;
    private volatile float mapScore = 0.0f;

    @Override
    protected FrameProcessor createFrameProcessor()
    {
        return frame -> {

            Bitmap bitmap = convertFrameToBitmap(frame);
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
            // Frames are squeezed to the square model input without keeping aspect ratio; for
            // example, 1280x720 becomes 300x300.
            bitmap = Bitmap.createScaledBitmap(bitmap, inputSize, inputSize, false);
            // Detection runs on every frame, but its results count only once recording is true.
            List<Classifier.Recognition> recognitions = detector.recognizeImage(bitmap);
            if (recording) {
                for (Classifier.Recognition res : recognitions) {
                    // Converted to a percentage so it can be compared with threshold and reported
                    // in the same units.
                    float confidence = res.getConfidence() * 100;
                    String title = res.getTitle();

                    // Keep the highest confidence seen for each label
                    switch (title) {
                        case "Hibiscus":
                            if(hibiscusScore < confidence) {
                                hibiscusScore = confidence;
                                Log.d(tag, title + " - " + confidence);
                            }
                            break;
                        case "Map":
                            if(mapScore < confidence) {
                                mapScore = confidence;
                                Log.d(tag, title + " - " + confidence);
                            }
                            break;
                        case "Line":
                            if(lineScore < confidence) {
                                lineScore = confidence;
                                Log.d(tag, title + " - " + confidence);
                            }
                            break;
                    }
                    // Highlighting depends only on the current frame's confidence, and this class
                    // never resets the colour, so a label that turns green stays green.
                    if(confidence > threshold){
                        runOnUiThread(() -> highlightLabel(title));
                        Log.d(tag, title + " -=============- " + confidence);
                    }

                }
            }
        };
    }

    private void highlightLabel(String label) {
        // Labels not listed here fall through with no change.
        switch (label){
            case "Hibiscus":
                hibiscusText.setTextColor(getResources().getColor(R.color.colorGreen)); break;
            case "Map":
                mapText.setTextColor(getResources().getColor(R.color.colorGreen));      break;
            case "Line":
                lineText.setTextColor(getResources().getColor(R.color.colorGreen));     break;
        }
    }

    // Setup camera for video.
    @Override
    public void setupCamera()
    {
        super.setupCamera();
        cameraView.setMode(Mode.PICTURE);
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onVideoRecordingEnd() {
                super.onVideoRecordingEnd();
            }

            @Override
            public void onVideoRecordingStart() {
                super.onVideoRecordingStart();
                // Zeroing the scores here drops any frames scored between the button press and the
                // actual start of recording.
                countDownTimer.start();
                hibiscusScore = 0.0f;
                lineScore = 0.0f;
                mapScore = 0.0f;

            }
            @Override
            public void onVideoTaken(VideoResult result) {
                // The path is inserted as is and each score as a percentage with two decimals, for
                // example "hibiscusConfidence":87.25.
                String dataFormat = "{\"videoPath\":\"%s\",\"hibiscusConfidence\":%.2f,\"lineConfidence\":%.2f,\"mapConfidence\":%.2f}";
                String jsonFormat = "{\"status\":\"success\",\"code\":\"SUCCESS\",\"message\":\"Success\", \"data\":" + dataFormat + "}";
                String jsonString = String.format(Locale.US, jsonFormat, result.getFile().getAbsolutePath(), hibiscusScore, lineScore, mapScore);
                reportSuccess(jsonString);
            }
        });
    }

    // Load the detection model
    void loadDetector ()
    {
        try {
            // 300 x 300 size input.
            detector = TfLiteClassifier.create(this.getAssets(),
                    "hologram/detect.tflite",
                    "file:///android_asset/hologram/labelmap.txt",
                    300,
                    false);
            // Set only after create succeeds; it must equal the 300 passed to the classifier,
            // because every frame is scaled to this size.
            inputSize = 300;
        }
        catch (IOException e) {
            e.printStackTrace();
            Log.e(tag, e.toString());
        }
    }

    // User Interface Handling
    void initViews ()
    {
        cancelIcon = findViewById(R.id.ivScanCancel);
        cancelIcon.setOnClickListener((v) -> reportCancel());

        countdownText = findViewById(R.id.tvCountDown);
        hibiscusText  = findViewById(R.id.tvHologramHibiscus);
        lineText  = findViewById(R.id.tvHologramLine);
        mapText  = findViewById(R.id.tvHologramMap);
        instructionLayout = findViewById(R.id.rlHologramInstruction);

        captureButton = findViewById(R.id.btnCapture);
        captureButton.setOnClickListener((v) -> {
            countdownText.setVisibility(View.VISIBLE);
            recording = true;
            instructionLayout.setVisibility(View.GONE);
            captureButton.setVisibility(View.GONE);
            // Each recording uses the same fixed file name in the app's external files directory.
            File file = new File(context.getExternalFilesDir(null), "videoHologram.mp4");
            // The duration is given in milliseconds, so 30 seconds is 30000 and the snapshot stops
            // on its own.
            cameraView.takeVideoSnapshot(file, recordSeconds * 1000);
        });
        // A 30000 ms timer ticking every 1000 ms; each tick lowers remainingSeconds and shows it
        // through the countdown_indicator string, for example 29, then 28.
        countDownTimer = new CountDownTimer(recordSeconds * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                remainingSeconds -= 1;
                String str = getResources().getString(R.string.countdown_indicator, remainingSeconds);
                countdownText.setText(str);
            }
            @Override
            public void onFinish() {
                // Restoring the full count lets a later recording count down from 30 again.
                remainingSeconds = recordSeconds;
            }
        };
    }

    // Handle on create
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ws_hologram_layout);
        contentView = findViewById(R.id.ws_hologram_layout_content);
        cameraView = findViewById(R.id.camera);
        // Load the model first
        loadDetector();
        setupCamera();
        initViews();
    }
}
