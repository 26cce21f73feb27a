/*
 * Checks CameraSourcePreview in isolation: once its surface callbacks fire, a pending start opens
 * the camera onto that surface, and on layout the child is sized to the camera's preview aspect.
 */
package com.obrarel.ekyc110.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraSourcePreviewTest {

    /**
     * Sets the fields a start request would, so a surface callback by itself has something to
     * start.
     */
    static class Preview extends CameraSourcePreview {
        Preview(Context context) {
            super(context, null);
            cameraSource = new CameraSource();
            startRequested = true;
        }
    }

    @Test
    public void startsOnceTheSurfaceExistsAndLaysOutAtThePreviewAspect() {
        Preview preview = new Preview(RuntimeEnvironment.getApplication());
        SurfaceHolder holder = preview.surfaceView.getHolder();
        // Calls every callback the view registered, as the system does once the surface exists.
        for (SurfaceHolder.Callback callback : shadowOf(preview.surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // startRequested turning false shows that the pending start was taken up.
        assertFalse(preview.startRequested);
        Camera camera = ReflectionHelpers.getField(preview.cameraSource, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        assertSame(holder, shadowOf(camera).getPreviewDisplay());

        Camera.Parameters parameters = camera.getParameters();
        // The preview size is changed after the start, so the layout below must read the camera's
        // current size and not a value saved at start.
        parameters.setPreviewSize(352, 288);
        camera.setParameters(parameters);
        preview.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        preview.layout(0, 0, 1080, 1920);

        // In portrait the preview's width runs down the screen: the full width, 1080 * 352 / 288
        // = 1320 high, centred (the 320x240 default would give 1440).
        View child = preview.getChildAt(0);
        assertEquals(0, child.getLeft());
        assertEquals(1080, child.getRight());
        assertEquals(1320, child.getBottom() - child.getTop());
        // The child is centred vertically: (1920 - 1320) / 2 = 300.
        assertEquals(300, child.getTop());
    }
}
