/*
 * Drawable item that the overlay paints onto its canvas on every redraw.
 */
package com.obrarel.ekyc110.camera;

import android.graphics.Canvas;

public abstract class Graphic {
	public abstract void draw(Canvas canvas);
}
