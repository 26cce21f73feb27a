/*
 * Adds a CameraView to the base screen. setupCamera configures the back camera, a picture size
 * preference, a frame processor supplied by a subclass, and a listener that sends taken pictures
 * to handlePictureResult. capture shows a progress dialog and takes a picture; the base
 * handlePictureResult only dismisses that dialog, and an override receives the picture. Frames
 * become bitmaps either through the ML Kit image wrapper or through JPEG compression. cameraView
 * must be assigned before setupCamera and before the first onResume, which opens the camera;
 * onPause closes it.
 */
package com.obrarel.ekyc110.root;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import com.otaliastudios.cameraview.size.AspectRatio;
import com.otaliastudios.cameraview.size.SizeSelector;
import com.otaliastudios.cameraview.size.SizeSelectors;

import java.io.ByteArrayOutputStream;

public abstract class CameraCaptureActivity extends EkycBaseActivity {
    protected CameraView cameraView;
    protected ImageView frameImage;

    /**
     * Degrees map to the metadata constants. Any value other than 0, 90, 180 or 270, such as -90
     * or 360, falls back to ROTATION_0.
     */
    protected int toRotationIndex(int rotationDegrees) {
        if (rotationDegrees == 0) {
            return FirebaseVisionImageMetadata.ROTATION_0;
        } else if (rotationDegrees == 90) {
            return FirebaseVisionImageMetadata.ROTATION_90;
        } else if (rotationDegrees == 180) {
            return FirebaseVisionImageMetadata.ROTATION_180;
        } else if (rotationDegrees == 270) {
            return FirebaseVisionImageMetadata.ROTATION_270;
        }
        return FirebaseVisionImageMetadata.ROTATION_0;
    }

    protected Bitmap getBitmapFromFrame(Frame frame) {
        FirebaseVisionImage firebaseImage;
        // Byte-array frames are wrapped with NV21 metadata, while Image frames are passed
        // directly; any other data class returns null. getRotationToUser sets the rotation, so the
        // returned bitmap is oriented for the user.
        if (frame.getDataClass() == byte[].class) {
            byte[] byteData = frame.getData();
            FirebaseVisionImageMetadata metadata = new FirebaseVisionImageMetadata.Builder()
                    .setWidth(frame.getSize().getWidth())
                    .setHeight(frame.getSize().getHeight())
                    .setFormat(ImageFormat.NV21)
                    .setRotation(toRotationIndex(frame.getRotationToUser()))
                    .build();
            firebaseImage = FirebaseVisionImage.fromByteArray(byteData, metadata);
        } else if (frame.getDataClass() == Image.class) {
            firebaseImage = FirebaseVisionImage.fromMediaImage(frame.getData(), toRotationIndex(frame.getRotationToUser()));
        } else {
            return null;
        }
        return firebaseImage.getBitmap();
    }

    public void handlePictureResult(PictureResult result) {
        dismissProgress();
    }

    /**
     * Expects byte-array NV21 data. The whole frame is compressed to a quality-100 JPEG and then
     * decoded back into a bitmap.
     */
    protected Bitmap convertFrameToBitmap(Frame frame) {
        byte[] data = frame.getData();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        YuvImage yuv = new YuvImage(data, ImageFormat.NV21, frame.getSize().getWidth(),
                frame.getSize().getHeight(), null);
        yuv.compressToJpeg(new Rect(0, 0, frame.getSize().getWidth(),
                frame.getSize().getHeight()), 100, out);
        byte[] bytes = out.toByteArray();
        // Only a frame rotation of exactly 90 is applied; 180 and 270 leave the bitmap unrotated.
        int rotation = frame.getRotation() == 90 ? 90 : 0;
        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bmp, bmp.getWidth(), bmp.getHeight(), true);
        return Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
    }

    /**
     * The default is null. setupCamera passes whatever this returns to addFrameProcessor, so a
     * subclass overrides it to analyse live frames.
     */
    protected FrameProcessor createFrameProcessor() {
        return null;
    }

    public void setupCamera() {
        cameraView.setLifecycleOwner(this);
        cameraView.setFacing(Facing.BACK);
        cameraView.setFlash(Flash.OFF);

        SizeSelector minimumSize = SizeSelectors.and(
                SizeSelectors.minWidth(5000),
                SizeSelectors.minWidth(3000)
        );
        // A tolerance of 0 matches only exactly square sizes.
        SizeSelector squareRatio = SizeSelectors.aspectRatio(AspectRatio.of(1, 1), 0F);
        // Prefer a large square size, then any square size, then the biggest available
        SizeSelector pictureSize = SizeSelectors.or(
                SizeSelectors.and(squareRatio, minimumSize),
                squareRatio,
                SizeSelectors.biggest()
        );
        cameraView.setPictureSize(pictureSize);
        cameraView.addFrameProcessor(createFrameProcessor());
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onPictureTaken(@NonNull PictureResult result) {
                handlePictureResult(result);
            }
        });
        cameraView.setFrameProcessingFormat(ImageFormat.YUV_420_888);
    }

    public void capture() {
        showProgress("", "Processing, please wait...");
        // takePicture is asynchronous, so the dialog stays open until handlePictureResult runs
        // dismissProgress. An override should call the base version or dismiss the dialog itself.
        cameraView.takePicture();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after the base onDestroy has dismissed the progress dialog.
        cameraView.destroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        cameraView.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraView.open();
    }
}
