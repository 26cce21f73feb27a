/*
 * Stand-in video recorder for the stand-in camera device (standin.CameraDevice): there is no
 * encoder here, so the clip is a plain MJPEG file, the camera's current input image appended as a
 * JPEG frame every 100 ms until stopVideo or the stub's maximum duration. It sits in CameraView's
 * package because VideoRecorder's constructor is package-private.
 */
package com.otaliastudios.cameraview.video;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.otaliastudios.cameraview.VideoResult;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.Supplier;

public class StandInVideoRecorder extends VideoRecorder {
    private static final long FRAME_MILLIS = 100;
    private final Supplier<byte[]> jpegFrames;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OutputStream out;
    private long startMillis;

    public StandInVideoRecorder(VideoResultListener listener, Supplier<byte[]> jpegFrames) {
        super(listener);
        this.jpegFrames = jpegFrames;
    }

    @Override
    protected void onStart() {
        try {
            out = new FileOutputStream(mResult.file);
        } catch (IOException e) {
            mError = e;
            dispatchResult();
            return;
        }
        startMillis = SystemClock.uptimeMillis();
        dispatchVideoRecordingStart();
        handler.post(this::writeFrame);
    }

    private void writeFrame() {
        try {
            out.write(jpegFrames.get());
        } catch (IOException e) {
            mError = e;
        }
        long elapsed = SystemClock.uptimeMillis() - startMillis;
        if (mResult.maxDuration > 0 && elapsed >= mResult.maxDuration) {
            mResult.endReason = VideoResult.REASON_MAX_DURATION_REACHED;
            stop(false);
        } else if (mError != null) {
            stop(false);
        } else {
            handler.postDelayed(this::writeFrame, FRAME_MILLIS);
        }
    }

    @Override
    protected void onStop(boolean isCameraShutdown) {
        handler.removeCallbacksAndMessages(null);
        try {
            out.close();
        } catch (IOException e) {
            mError = e;
        }
        dispatchVideoRecordingEnd();
        dispatchResult();
    }
}
