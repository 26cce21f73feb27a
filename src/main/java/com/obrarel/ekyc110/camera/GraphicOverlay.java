/*
 * Base view that paints a set of Graphic items over the camera preview. Under lock, each onDraw
 * sets the width and height scale factors to canvas size over preview size, then draws every
 * graphic. The factors start at 1 and keep their previous values while either preview dimension is
 * 0. Subclasses share the lock, the sizes and the graphics set.
 */
package com.obrarel.ekyc110.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

public abstract class GraphicOverlay extends View {
	//Overlay to handle drawing of UI elements on top of camera
	protected final Object lock = new Object();
	protected int previewWidth;
	protected int previewHeight;
	protected float widthScaleFactor;
	protected float heightScaleFactor;
	protected Set<Graphic> graphics;

	public GraphicOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.widthScaleFactor = 1.0F;
		this.heightScaleFactor = 1.0F;
		this.graphics = new HashSet<Graphic>();
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Holding the lock keeps the scale factors and the graphics set consistent with any code
		// that changes them under the same lock.
		synchronized(this.lock) {

			if ((previewWidth != 0) && (previewHeight != 0)) {
				this.widthScaleFactor = ((float) canvas.getWidth() / previewWidth);
				this.heightScaleFactor = ((float) canvas.getHeight() / previewHeight);
			}

			for (Graphic graphic: this.graphics) {
				graphic.draw(canvas);
			}
		}
	}
}
