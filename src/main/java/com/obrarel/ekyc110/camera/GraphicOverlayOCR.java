/*
 * Draws the ID-card capture guide over the camera preview and writes the capture status into
 * KycState. Each onDraw sizes a box centred in the view at 90% of its width and 40% of its height.
 * While nothing is captured it draws only corner brackets, sets isProcessing (front side) or
 * isVerified (back side) to false, and counts a missed frame. Once the count passes ten it shows a
 * fit-the-box toast. It then draws the prompt, recomputes the preview scale factors under the
 * shared lock, publishes the smaller one as KycState.scaleFactor and draws the registered graphics.
 */
package com.obrarel.ekyc110.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Toast;

import com.obrarel.ekyc110.helper.KycState;

public class GraphicOverlayOCR extends GraphicOverlay {
	public GraphicOverlayOCR(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private Rect guideRect = null;

	private boolean captured = false;
	private int missedFrames = 0;

	/**
	 * Builds four separate L-shaped brackets, one per corner, each arm size pixels long. Each
	 * moveTo starts a new subpath, so the corners are never joined. For example, left=54, top=576
	 * and size=150 give a top-left arm from (54,726) up to (54,576), then across to (204,576).
	 */
	private Path buildCornerPath(int left, int top, int right, int bottom, int size) {
		Path p = new Path();
		p.moveTo(left, top + size);
		p.lineTo(left, top);
		p.lineTo(left + size, top);
		p.moveTo(right - size, top);
		p.lineTo(right, top);
		p.lineTo(right, top + size);
		p.moveTo(left, bottom - size);
		p.lineTo(left, bottom);
		p.lineTo(left + size, bottom);
		p.moveTo(right - size, bottom);
		p.lineTo(right, bottom);
		p.lineTo(right, bottom - size);
		return p;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int width = this.getWidth();
		int height = this.getHeight();
		String textToDraw;
		Point centerPoint = new Point(width/2, height/2);

		Paint paint = new Paint();

		paint.setStyle(Paint.Style.STROKE);

		paint.setColor(Color.GREEN);
		paint.setStrokeWidth(25f);

		// Integer percentages of the view size. For a 1080x1920 view, rectWidth=972 and
		// rectHeight=768, centred on (540,960), which gives left=54, top=576, right=1026 and
		// bottom=1344.
		int rectWidth = (width * 90)/100;
		int rectHeight = (height * 40)/100;

		int left = centerPoint.x-rectWidth/2;
		int top = centerPoint.y-rectHeight/2;
		int right = centerPoint.x+rectWidth/2;
		int bottom = centerPoint.y+rectHeight/2;

		// Set only on the first draw, so later size changes do not update guideRect.
		if (this.guideRect == null)
			this.guideRect = new Rect(left, top, right, bottom); //create rectangle

		if(this.captured) {
			if (KycState.facing.equals("FRONT")) {
				KycState.isProcessing = true;
			} else {
				KycState.isVerified = true;
			}
			missedFrames = 0;

			textToDraw = "Got it, processing...";
			canvas.drawRect(left, top, right, bottom, paint);
		} else {
			if (KycState.facing.equals("FRONT")) {
				KycState.isProcessing = false;
			} else {
				KycState.isVerified = false;
			}

			// Counts redraws, not camera frames, and is reset to 0 whenever the captured branch
			// runs.
			missedFrames++;

			if (KycState.facing.equals("BACK")){
				textToDraw = "Hold your Back IC here.";
			} else {
				textToDraw = "Hold your Front IC here.";
			}

			paint = new Paint(Paint.DITHER_FLAG);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(20f);
			paint.setColor(Color.GREEN);
			paint.setStrokeJoin(Paint.Join.MITER);

			canvas.drawPath(buildCornerPath(left, top, right, bottom, 150), paint);
		}
		// Fires on the eleventh uncaptured redraw in a row and restarts the count, so the toast
		// repeats every eleven such redraws.
		if (missedFrames > 10) {
			missedFrames = 0;
			Toast.makeText(getContext(), "Please fit your IC to the green box.", Toast.LENGTH_SHORT).show();
		}
		if (KycState.isCameraReady) {
			textToDraw = "Hold your Front IC here.";
			if (KycState.facing.equals("BACK")) {
				textToDraw = "Hold your Back IC here.";
			}
		}

		Paint textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(50);
		textPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
		// ascent is negative, so subtracting half of descent+ascent moves the baseline down until
		// the text's vertical middle sits on the view centre.
		canvas.drawText(textToDraw, canvas.getWidth()/2, (int) (centerPoint.y - ((textPaint.descent() + textPaint.ascent()) / 2)), textPaint);
		synchronized (this.lock) {
			// Skipped while either preview dimension is 0, which avoids dividing by zero and keeps
			// the previous factors and scaleFactor.
			if ((previewWidth != 0) && (previewHeight != 0)) {
				this.widthScaleFactor = ((float) canvas.getWidth() / previewWidth);
				this.heightScaleFactor = ((float) canvas.getHeight() / previewHeight);
				// For example, a 1080x1920 canvas over a 480x640 preview gives factors of 2.25 and
				// 3.0, so scaleFactor is 2.25.
				KycState.scaleFactor = Math.min(widthScaleFactor, heightScaleFactor);
			}

			for (Graphic graphic: this.graphics) {
				graphic.draw(canvas);
			}
		}
	}
}
