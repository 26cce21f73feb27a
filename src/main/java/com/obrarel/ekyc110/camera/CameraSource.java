/*
 * The camera calls the preview uses: start opens the device camera (android.hardware.Camera) on
 * first use, shows its preview on the surface holder and starts it; getPreviewSize reports the
 * camera's preview size (null before the start).
 */
package com.obrarel.ekyc110.camera;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.android.gms.common.images.Size;

import java.io.IOException;

public class CameraSource {
	private Camera camera;

	public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
		if (this.camera == null) {
			this.camera = Camera.open();
		}
		this.camera.setPreviewDisplay(surfaceHolder);
		this.camera.startPreview();
		return this;
	}

	public Size getPreviewSize() {
		if (this.camera == null) {
			return null;
		}
		Camera.Size size = this.camera.getParameters().getPreviewSize();
		return new Size(size.width, size.height);
	}
}
