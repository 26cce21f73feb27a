/*
 * Hosts a SurfaceView for the camera preview and starts the camera source once a start has been
 * requested and the surface exists. The surface callback tracks whether the surface is available.
 * It tries a start when the surface is created and requests a relayout when the surface changes.
 * onLayout centres every child at the camera's preview size aspect (320x240 before it is known),
 * swapped when not in portrait, filling either the full width or the full height, then tries a
 * start. IOExceptions from starting are logged, not rethrown.
 */
package com.obrarel.ekyc110.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;

import java.io.IOException;

public abstract class CameraSourcePreview extends ViewGroup {
	protected Context context;
	protected String tag = this.getClass().getSimpleName();
	protected SurfaceView surfaceView;
	protected boolean startRequested;
	protected boolean surfaceAvailable;
	protected CameraSource cameraSource;

	public CameraSourcePreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.startRequested = false;
		this.surfaceAvailable = false;

		this.surfaceView = new SurfaceView(context);
		this.surfaceView.getHolder().addCallback(new SurfaceCallback());
		this.addView(this.surfaceView);
	}

	/**
	 * Called from both onLayout and surfaceCreated, so whichever of the two happens last does the
	 * start. If startRequested is true, cameraSource must be set.
	 */
	private void startIfReady() throws IOException {
		if (this.startRequested && this.surfaceAvailable) {
			this.cameraSource.start(this.surfaceView.getHolder());
			this.startRequested = false;
		}
	}

	protected boolean isPortraitMode() {
		return this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = 320;
		int height = 240;
		if (this.cameraSource != null) {
			Size size = this.cameraSource.getPreviewSize();
			if (size != null) {
				width = size.getWidth();
				height = size.getHeight();
			}
		}

		// Swap width and height sizes when not in portrait
		if (!this.isPortraitMode()) {
			int swap = width;
			width = height;
			height = swap;
		}

		int layoutWidth = right - left;
		int layoutHeight = bottom - top;

		// Cross-multiplies so the aspect ratios can be compared without floating point. In
		// portrait at 1080x1920, scaledWidth=345600 and scaledHeight=460800, so the else branch
		// runs: childHeight=1440, and the children span the full width from y=240 to y=1680.
		int scaledWidth = width * layoutWidth;
		int childHeight = scaledWidth / height;
		int scaledHeight = height * layoutHeight;
		int childWidth = scaledHeight / width;

		// Fit to height (centred horizontally) when the layout is relatively wider, otherwise fit to width (centred vertically).
		if (scaledWidth > scaledHeight) {
			for (int i = 0; i < this.getChildCount(); ++i) {
				getChildAt(i).layout((layoutWidth - childWidth) / 2, 0, (layoutWidth + childWidth) / 2, layoutHeight);
			}
		} else {
			for (int i = 0; i < this.getChildCount(); ++i) {
				getChildAt(i).layout(0, (layoutHeight - childHeight) / 2, layoutWidth, (layoutHeight + childHeight) / 2);
			}
		}

		// Any IOException from starting is logged here, so layout still finishes.
		try {
			startIfReady();
		} catch (IOException e) {
			Log.e(this.tag, "Could not start camera source.", e);
		}
	}

	/**
	 * Keeps surfaceAvailable in step with the surface's lifecycle, which startIfReady checks
	 * before starting.
	 */
	private class SurfaceCallback implements SurfaceHolder.Callback{
		public void surfaceCreated(SurfaceHolder surface) {
			surfaceAvailable = true;
			try {
				startIfReady();
			} catch (IOException e) {
				Log.e(tag, "Could not start camera source.", e);
			}
		}

		public void surfaceDestroyed(SurfaceHolder surface) {
			surfaceAvailable = false;
		}

		/**
		 * A size or format change forces a relayout, so onLayout resizes the children and tries
		 * the start again.
		 */
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			requestLayout();
		}
	}
}
