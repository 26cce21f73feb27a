/*
 * Declares the camera calls the preview uses: starting onto a surface holder and reporting the
 * preview size.
 */
package com.obrarel.ekyc110.camera;

import android.view.SurfaceHolder;

import com.google.android.gms.common.images.Size;

import java.io.IOException;

public class CameraSource {
	public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
		throw null;
	}

	public Size getPreviewSize() {
		throw null;
	}
}
