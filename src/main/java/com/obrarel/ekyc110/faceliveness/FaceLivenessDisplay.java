/*
 * Shows a recorded face video for confirmation and, on confirm, uploads it for liveness analysis.
 * The caller hands over the video through the static setRecordedVideo before this activity starts.
 * onCreate then calls initViews, which closes the screen at once if no video is set. The video
 * view sizes itself to the clip's aspect ratio and plays on tap. Recapture returns
 * RESULT_CANCELED, while Confirm sends the file through KycState.ekycService and reports the
 * response, with the local video path added, through reportSuccess.
 */
package com.obrarel.ekyc110.faceliveness;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;

import com.otaliastudios.cameraview.VideoResult;
import com.obrarel.ekyc110.R;
import com.obrarel.ekyc110.helper.KycState;
import com.obrarel.ekyc110.root.EkycBaseActivity;
import com.obrarel.ekyc110_service.urlconnect.ConnectUtilCallback;

public class FaceLivenessDisplay extends EkycBaseActivity {
    Button recaptureButton;
    Button confirmButton;
    /**
     * Static so the video survives activity recreation; another screen sets it before this one
     * starts, and both initViews and the upload callback read it.
     */
    private static VideoResult recordedVideo;
    RelativeLayout playButtonLayout;

    public static void setRecordedVideo(VideoResult recordedVideo) {
        FaceLivenessDisplay.recordedVideo = recordedVideo;
    }

    /**
     * Server response with the videoPath property added; holds the last successful result.
     */
    String analysisResult;

    private VideoView            videoView;

    /**
     * Sends the recorded video and device info to the liveness service. The result or error
     * arrives asynchronously at the callback, while a failure while building or starting the
     * request is reported directly by the catch below.
     */
    private void submitFaceLiveness() {
        if (!KycState.ekycService.isSessionAlive()) {
            reportError(getResources().getString(R.string.app_session_expired));
            return;
        }

        // Show progress
        showProgress("", "Face Analyzing...");

        // enqueue task
        ConnectUtilCallback callback = new ConnectUtilCallback() {
            @Override
            public void onCompleted(Object result) {
                dismissProgress();

                String resultString = (String) result;
                // add the video path to the json result
                analysisResult = KycState.addJsonProperty(resultString, "videoPath", recordedVideo.getFile().getAbsolutePath());
                reportSuccess(analysisResult);
            }

            @Override
            public void onError(Exception e) {
                dismissProgress();

                reportError(e.getMessage());
            }
        };


        // create and execute the async task
        try {
            KycState.ekycService.faceLiveness(recordedVideo.getFile(), buildDeviceInfo()).setCallback(callback).execute();
        }
        catch (Exception e) {
            reportError(e.getMessage());
        }
    }


    public void recapture() {
        // A cancelled result tells the calling screen to record again rather than end the flow.
        setResult(RESULT_CANCELED);
        finish();
    }

    public void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.confirmation_box);

        final VideoResult video = recordedVideo;
        // Without a video there is nothing to preview or submit, so the screen closes before any
        // view is wired.
        if (video == null) {
            finish();
            return;
        }
        videoView = findViewById(R.id.video);
        videoView.setOnClickListener(v -> {
                playVideo();
        });

        videoView.setVideoURI(Uri.fromFile(video.getFile()));
        videoView.setOnPreparedListener(mp -> {
            ViewGroup.LayoutParams params = videoView.getLayoutParams();
            final float videoWidth = mp.getVideoWidth();
            final float videoHeight = mp.getVideoHeight();
            final float viewWidth = videoView.getWidth();
            // Height keeps the clip's aspect ratio at the view's current width; for example a
            // 720x1280 clip in a 1080-pixel-wide view gives 1080 × (1280 / 720) = 1920 pixels.
            params.height = (int) (viewWidth * (videoHeight / videoWidth));
            videoView.setLayoutParams(params);
            if (video.isSnapshot()) {
                Log.e("VideoPreview", "The video full size is " + videoWidth + "x" + videoHeight);
            }

        });
        videoView.setOnCompletionListener(mp -> {
            // Shows the play overlay again once playback ends so the clip can be replayed.
            playButtonLayout.setVisibility(View.VISIBLE);
        });

        recaptureButton = findViewById(R.id.btnRecapture);
        recaptureButton.setOnClickListener(v -> {
            recapture();
        });

        // confirmButton
        confirmButton = findViewById(R.id.btnConfirm);
        confirmButton.setOnClickListener(v -> {
            Log.e(tag, "CALLING ACME KYC CHECKING");
            submitFaceLiveness();
        });

        playButtonLayout = findViewById(R.id.btnPlay);
        playButtonLayout.setOnClickListener(view -> {
            playButtonLayout.setVisibility(View.GONE);
            playVideo();
        });
    }

    void playVideo() {
        // Starting only when not already playing keeps a tap during playback from restarting the
        // clip.
        if (!videoView.isPlaying()) {
            videoView.start();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // ask confirm if want exit

        createAlertDialog("Exit", "Do you want to exit the process?")
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    reportCancel();
                })
                .setNegativeButton(android.R.string.no, null).create().show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ws_face_liveness_display_layout);
        contentView = findViewById(R.id.ws_face_liveness_display_layout_content);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A configuration change recreates this activity, which then reads the static video again,
        // so the reference is cleared only when the activity is really going away.
        if (!isChangingConfigurations()) {
            setRecordedVideo(null);
        }
    }
}
