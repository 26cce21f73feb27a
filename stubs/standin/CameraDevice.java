/*
 * Stand-in camera device. There is no camera under Robolectric, so the real CameraView (the
 * library stays) gets this device as its engine and preview instead of Camera1's:
 * - install(app) makes every activity inflate CameraView as StandInCameraView, whose engine and
 *   preview are the classes below; load(images) gives the device its input images;
 * - while the preview runs, each frame processor gets NV21 frames of the current image every
 *   100 ms (rotation 0), at most as many at once as the frame pool holds;
 * - takePicture and takePictureSnapshot answer the current image as JPEG, then move on to the
 *   next image, if any;
 * - takeVideo and takeVideoSnapshot record the current image with StandInVideoRecorder.
 * Its clock is Android's: under Robolectric's paused looper, time moves as the main looper idles.
 */
package standin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Engine;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.controls.Hdr;
import com.otaliastudios.cameraview.controls.PictureFormat;
import com.otaliastudios.cameraview.controls.Preview;
import com.otaliastudios.cameraview.controls.WhiteBalance;
import com.otaliastudios.cameraview.engine.CameraBaseEngine;
import com.otaliastudios.cameraview.engine.CameraEngine;
import com.otaliastudios.cameraview.frame.ByteBufferFrameManager;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameManager;
import com.otaliastudios.cameraview.gesture.Gesture;
import com.otaliastudios.cameraview.metering.MeteringRegions;
import com.otaliastudios.cameraview.preview.CameraPreview;
import com.otaliastudios.cameraview.size.AspectRatio;
import com.otaliastudios.cameraview.size.Size;
import com.otaliastudios.cameraview.video.StandInVideoRecorder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class CameraDevice {
    private static final long FRAME_MILLIS = 100;
    private static final List<Bitmap> images = new ArrayList<>();
    private static int index;

    private CameraDevice() {}

    /** The input images, in the order pictures take them; frames show the current one. */
    public static synchronized void load(Bitmap... inputs) {
        images.clear();
        images.addAll(Arrays.asList(inputs));
        index = 0;
    }

    static synchronized Bitmap current() {
        if (images.isEmpty()) throw new IllegalStateException("CameraDevice: no input image loaded");
        return images.get(index);
    }

    static synchronized void advance() {
        if (index < images.size() - 1) index++;
    }

    static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Makes each activity of the app inflate CameraView with this device behind it. */
    public static void install(Application app) {
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPreCreated(Activity activity, Bundle state) {
                LayoutInflater inflater = activity.getLayoutInflater();
                if (inflater.getFactory() == null) inflater.setFactory2(new LayoutInflater.Factory2() {
                    @Override
                    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                        if (CameraView.class.getName().equals(name)) return new StandInCameraView(context, attrs);
                        if (activity instanceof AppCompatActivity) {
                            return ((AppCompatActivity) activity).getDelegate().createView(parent, name, context, attrs);
                        }
                        return null;
                    }

                    @Override
                    public View onCreateView(String name, Context context, AttributeSet attrs) {
                        return onCreateView(null, name, context, attrs);
                    }
                });
            }

            @Override public void onActivityCreated(Activity activity, Bundle state) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    /** The real CameraView, with this device as its engine and preview. */
    public static class StandInCameraView extends CameraView {
        public StandInCameraView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected CameraEngine instantiateCameraEngine(Engine engine, CameraEngine.Callback callback) {
            return new DeviceEngine(callback);
        }

        @Override
        protected CameraPreview instantiatePreview(Preview preview, Context context, ViewGroup container) {
            return new ImagePreview(context, container);
        }
    }

    /** Shows the current image; its surface exists once the view is laid out. */
    static final class ImagePreview extends CameraPreview<ImageView, Void> {
        private ImageView view;

        ImagePreview(Context context, ViewGroup parent) {
            super(context, parent);
        }

        @Override
        protected ImageView onCreateView(Context context, ViewGroup parent) {
            view = new ImageView(context);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                if (right - left <= 0 || bottom - top <= 0) return;
                if (hasSurface()) dispatchOnSurfaceSizeChanged(right - left, bottom - top);
                else dispatchOnSurfaceAvailable(right - left, bottom - top);
            });
            parent.addView(view);
            return view;
        }

        @Override
        public View getRootView() {
            return view;
        }

        @Override
        public Void getOutput() {
            return null;
        }

        @Override
        public Class<Void> getOutputClass() {
            return Void.class;
        }
    }

    static final class DeviceEngine extends CameraBaseEngine {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable frameTick = this::deliverFrame;
        private Size size;

        DeviceEngine(CameraEngine.Callback callback) {
            super(callback);
        }

        @Override
        protected boolean collectCameraInfo(Facing facing) {
            // Both facings are reported as present with sensor offset 0, whereas CameraView's own
            // engines read the offset from the device's camera info and return false for a facing
            // the device lacks.
            getAngles().setSensorOffset(facing, 0);
            return true;
        }

        @Override
        protected Task<CameraOptions> onStartEngine() {
            Bitmap image = current();
            size = new Size(image.getWidth() & ~1, image.getHeight() & ~1);
            mCameraOptions = new CameraOptions() {{
                supportedFacing.addAll(Arrays.asList(Facing.BACK, Facing.FRONT));
                supportedFlash.add(Flash.OFF);
                supportedWhiteBalance.add(WhiteBalance.AUTO);
                supportedHdr.add(Hdr.OFF);
                supportedPictureFormats.add(PictureFormat.JPEG);
                supportedFrameProcessingFormats.add(ImageFormat.NV21);
                supportedPictureSizes.add(size);
                supportedVideoSizes.add(size);
                supportedPictureAspectRatio.add(AspectRatio.of(size));
                supportedVideoAspectRatio.add(AspectRatio.of(size));
            }};
            return Tasks.forResult(mCameraOptions);
        }

        @Override
        protected Task<Void> onStopEngine() {
            mCameraOptions = null;
            return Tasks.forResult(null);
        }

        @Override
        protected Task<Void> onStartBind() {
            mCaptureSize = size;
            mPreviewStreamSize = size;
            mFrameProcessingSize = size;
            mPreview.setStreamSize(size.getWidth(), size.getHeight());
            getFrameManager().setUp(ImageFormat.NV21, size, getAngles());
            return Tasks.forResult(null);
        }

        @Override
        protected Task<Void> onStopBind() {
            getFrameManager().release();
            return Tasks.forResult(null);
        }

        @Override
        protected Task<Void> onStartPreview() {
            handler.post(() -> ((ImageView) mPreview.getView()).setImageBitmap(current()));
            handler.postDelayed(frameTick, FRAME_MILLIS);
            return Tasks.forResult(null);
        }

        @Override
        protected Task<Void> onStopPreview() {
            handler.removeCallbacks(frameTick);
            if (mVideoRecorder != null) mVideoRecorder.stop(true);
            return Tasks.forResult(null);
        }

        private void deliverFrame() {
            if (hasFrameProcessors()) {
                Bitmap image = Bitmap.createScaledBitmap(current(), size.getWidth(), size.getHeight(), true);
                Frame frame = getFrameManager().getFrame(
                        Images.toNv21(image, size.getWidth(), size.getHeight()), SystemClock.elapsedRealtime());
                if (frame != null) getCallback().dispatchFrame(frame);
            }
            handler.postDelayed(frameTick, FRAME_MILLIS);
        }

        @Override
        protected FrameManager instantiateFrameManager(int poolSize) {
            return new ByteBufferFrameManager(poolSize, null);
        }

        @Override
        protected void onTakePicture(PictureResult.Stub stub, boolean doMetering) {
            Bitmap image = current();
            stub.data = jpeg(image);
            stub.size = new Size(image.getWidth(), image.getHeight());
            // Always 0 here, whereas CameraView's own engines derive the picture rotation from the
            // sensor and device orientation.
            stub.rotation = 0;
            stub.format = PictureFormat.JPEG;
            advance();
            onPictureResult(stub, null);
        }

        @Override
        protected void onTakePictureSnapshot(PictureResult.Stub stub, AspectRatio ratio, boolean doMetering) {
            // The ratio is ignored, so a snapshot is the same full JPEG as a picture, whereas
            // CameraView crops snapshots to the requested aspect ratio.
            onTakePicture(stub, doMetering);
        }

        @Override
        protected void onTakeVideo(VideoResult.Stub stub) {
            stub.size = size;
            stub.rotation = 0;
            mVideoRecorder = new StandInVideoRecorder(this, () -> jpeg(current()));
            mVideoRecorder.start(stub);
        }

        @Override
        protected void onTakeVideoSnapshot(VideoResult.Stub stub, AspectRatio ratio) {
            // The ratio is ignored here as well, so the clip is not cropped to the view's aspect
            // ratio as CameraView's snapshots are.
            onTakeVideo(stub);
        }

        @Override
        protected void onPreviewStreamSizeChanged() {}

        @Override
        protected List<Size> getPreviewStreamAvailableSizes() {
            return Collections.singletonList(size);
        }

        @Override
        protected List<Size> getFrameProcessingAvailableSizes() {
            return Collections.singletonList(size);
        }

        @Override
        public void setExposureCorrection(float value, float[] bounds, PointF[] points, boolean notify) {
            // Only the value is kept; the bounds, points and notify flag are ignored, so no
            // exposure change is reported, whereas CameraView's engines apply the value to the
            // camera and dispatch it when notify is set.
            mExposureCorrectionValue = value;
        }

        @Override
        public void setFlash(Flash flash) {
            mFlash = flash;
        }

        @Override
        public void setFrameProcessingFormat(int format) {
            mFrameProcessingFormat = ImageFormat.NV21;
        }

        @Override
        public void setHasFrameProcessors(boolean hasFrameProcessors) {
            mHasFrameProcessors = hasFrameProcessors;
        }

        @Override
        public void setHdr(Hdr hdr) {
            mHdr = hdr;
        }

        @Override
        public void setLocation(Location location) {
            mLocation = location;
        }

        @Override
        public void setPictureFormat(PictureFormat format) {
            mPictureFormat = format;
        }

        @Override
        public void setPlaySounds(boolean playSounds) {
            mPlaySounds = playSounds;
        }

        @Override
        public void setPreviewFrameRate(float rate) {
            // The rate is only stored; frames still arrive every FRAME_MILLIS, whereas
            // CameraView's engines pass the rate on to the camera.
            mPreviewFrameRate = rate;
        }

        @Override
        public void setWhiteBalance(WhiteBalance whiteBalance) {
            mWhiteBalance = whiteBalance;
        }

        @Override
        public void setZoom(float zoom, PointF[] points, boolean notify) {
            // Only the value is kept; points and notify are ignored, so no zoom change is
            // dispatched, whereas CameraView's engines report it when notify is set.
            mZoomValue = zoom;
        }

        /**
         * Empty body, so focus start and end are never reported, whereas CameraView's engines
         * meter the regions and dispatch both.
         */
        @Override
        public void startAutoFocus(Gesture gesture, MeteringRegions regions, PointF point) {}
    }
}
