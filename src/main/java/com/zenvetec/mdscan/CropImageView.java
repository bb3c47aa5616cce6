/*
 * Shows a signature or stamp bitmap over the zoomable page image and lets the user move or resize
 * it with one finger. The overlay rectangle lives in image coordinates inside the attached
 * PageThumbnail or PageCropBounds. Drawing maps it to view space through the image matrix. Touch
 * handling maps finger moves back through the inverse matrix and writes the result into that same
 * rectangle object. Overlay editing happens only while the inherited zoom mode is ZoomMode.NONE,
 * so pinch and pan gestures and overlay edits do not overlap.
 */
package com.zenvetec.mdscan;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

public class CropImageView extends ZoomImageView {
	/**
	 * Whenever signature is non-null its bounds are used in every rect lookup, even if setStamp
	 * was called last.
	 */
	PageThumbnail signature = null;
	PageCropBounds stamp = null;
	/**
	 * Bitmap stretched into the overlay rect; drawing and touch handling do nothing while it is
	 * null.
	 */
	Bitmap overlayBitmap = null;

	private final int frameColor = Color.rgb(0,0,255  );
	private final int activeColor = Color.rgb(255  , 0, 0);

	private final int softBlue = Color.rgb(192, 192, 255);
	private final int softRed = Color.rgb(255, 192, 192);

	public CropImageView(Context context) {
		super(context);
	}

	/**
	 * Stretches the whole overlay bitmap into the view-space image of the overlay rect. Because
	 * handle resizing keeps the bitmap's aspect ratio, the image is undistorted after such a
	 * resize. Handles are drawn only when an overlay bitmap exists.
	 */
	private void drawImage(Canvas canvas) {
		if( overlayBitmap == null ) return;

		Rect src = new Rect( 0, 0, overlayBitmap.getWidth(), overlayBitmap.getHeight() );
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

		Matrix m;
		m = getImageMatrix();
		RectF drect = new RectF( );
		// The rect is mapped to view space afresh on each draw, so zooming and panning carry the
		// overlay along with the page.
		m.mapRect( drect, signature == null? stamp.cropRect: signature.bounds );
		canvas.drawBitmap(overlayBitmap, src, drect, p);
		drawCropHandles(canvas);
	}

	/**
	 * Finger position at ACTION_DOWN, in view pixels; each move recomputes the rect from this
	 * start state instead of stepping it from the previous event.
	 */
	private float downX, downY;
	/**
	 * A copy, so writes into the model rect during the gesture do not change this baseline.
	 */
	private RectF dragStartRect; // view-space rect at touch start

	/**
	 * Returns true only when the event starts or continues an overlay gesture. A false return lets
	 * the view's own onTouchEvent handle the event, per the OnTouchListener contract.
	 */
	private boolean handleTouch(MotionEvent event) {
		if( signature == null && stamp == null ) return false;
		if (overlayBitmap == null) return false;
		if( mode != ZoomMode.NONE ) return false;
		// r is the live model rect; the mapRect calls below write directly into the signature or
		// stamp.
		RectF r = (signature == null? stamp.cropRect: signature.bounds);
		if (r == null) return false;

		final int action = event.getAction() & MotionEvent.ACTION_MASK;

		switch (action) {
			case MotionEvent.ACTION_DOWN: {
				Matrix m = getImageMatrix();
				RectF crop = new RectF();
				m.mapRect(crop, r);

				// Clickable region = frame + 20px ring
				RectF touchArea = new RectF(crop);
				// touchMargin is in raw pixels and is not scaled by display density.
				touchArea.top -= touchMargin;
				touchArea.left -= touchMargin;
				touchArea.right += touchMargin;
				touchArea.bottom += touchMargin;

				activeHandle = -1;
				float x = event.getX();
				float y = event.getY();
				// Touches outside the frame plus its margin are not claimed, so zoom and pan
				// gestures still reach the view.
				if( ! touchArea.contains(x, y) ) return false;

				// Store start coordinates & rect
				downX = x;
				downY = y;
				dragStartRect = new RectF(crop);

				// inner rect for drag-center
				RectF inner = new RectF(crop);
				// Shrinking by the same margin leaves a band 2 × touchMargin (40 px) wide, centred
				// on the frame edge, as the resize zone. If the crop is under 40 px wide or tall,
				// this rect is inverted, RectF.contains returns false, and every touch becomes a
				// resize.
				inner.top += touchMargin;
				inner.left += touchMargin;
				inner.right -= touchMargin;
				inner.bottom -= touchMargin;

				if (inner.contains(x, y)) {
					this.dragMode = 4; // drag whole
				} else {
					this.dragMode = 5; // resize
					// figure out which corner
					float[] corners = {
							(x - crop.left) * (x - crop.left) + (y - crop.top) * (y - crop.top),    // top-left
							(x - crop.right) * (x - crop.right) + (y - crop.top) * (y - crop.top),    // top-right
							(x - crop.right) * (x - crop.right) + (y - crop.bottom) * (y - crop.bottom),  // bottom-right
							(x - crop.left) * (x - crop.left) + (y - crop.bottom) * (y - crop.bottom)  // bottom-left
					};

					// Squared distances are enough to find the nearest corner, and the lowest
					// index wins a tie. Indices 0..3 (TL, TR, BR, BL) match the handle numbering
					// used in ACTION_MOVE and drawCropHandles.
					float dmin = 100000000;

					for (int i = 0; i < 4; i++) {
						if (corners[i] < dmin) {
							activeHandle = i;
							dmin = corners[i];
						}
					}
				}
				return true;
			}

			case MotionEvent.ACTION_MOVE: {
				if( dragMode == 4 ) { // drag the entire crop rect
					Matrix m = getImageMatrix();
					Matrix inv = new Matrix();
					// The inverse matrix turns view pixels back into image coordinates.
					m.invert(inv);

					// Start from the original rect, shift by current finger offset:
					RectF newCropF = new RectF(dragStartRect);
					float dx = event.getX() - downX;
					float dy = event.getY() - downY;
					// Offsets the touch-down rect by the total finger travel. For example, start
					// (100,100,300,200) moved by +15,-5 gives (115,95,315,195) in view space.
					newCropF.offset(dx, dy);

					// Now transform into image coords
					inv.mapRect(r, newCropF);
					// The mapRect above has already changed the model rect; this redraw is all
					// that reflects it here.
					invalidate();
					return true;
				}

				if( dragMode == 5 ) { // resize
					Matrix m = getImageMatrix();
					Matrix inv = new Matrix();
					m.invert(inv);

					// Again, start from dragStartRect to get baseline
					RectF newCropF = new RectF(dragStartRect);
					float dx = event.getX() - downX;
					float dy = event.getY() - downY;

					float width = 0, height = 0;

					// compute new width/height from the drag
					switch (activeHandle) {
						case 0: // top-left handle => grow left + top
							width = (dragStartRect.width() - dx);
							height = (dragStartRect.height() - dy);
							break;

						case 1: // top-right => grow right + top
							width = (dragStartRect.width() + dx);
							height = (dragStartRect.height() - dy);
							break;

						case 2: // bottom-right => grow right + bottom
							width = (dragStartRect.width() + dx);
							height = (dragStartRect.height() + dy);
							break;

						case 3: // bottom-left => grow left + bottom
							width = (dragStartRect.width() - dx);
							height = (dragStartRect.height() + dy);
							break;
					}

					// Cross-multiplying compares the dragged width/height with the bitmap's
					// width/height without dividing, and the relatively larger side is shrunk to
					// match the bitmap's ratio. For a 200×100 bitmap dragged to 300×100: 100·300 =
					// 30000 > 200·100 = 20000, so width becomes 20000/100 = 200, giving 200×100.
					float aspect_ratio = (float)overlayBitmap.getHeight() * width;
					float aspect_ratio1 = (float)overlayBitmap.getWidth() * height;

					if( aspect_ratio > aspect_ratio1 ) {
						width = aspect_ratio1 / (float)overlayBitmap.getHeight();
					}
					else {
						height = aspect_ratio / (float)overlayBitmap.getWidth();
					}

					// apply to new rect
					switch (activeHandle) {
						case 0: // top-left => anchor is bottom-right
							newCropF.left = newCropF.right - width;
							newCropF.top = newCropF.bottom - height;
							break;

						case 1: // top-right => anchor is bottom-left
							newCropF.right = newCropF.left + width;
							newCropF.top = newCropF.bottom - height;
							break;

						case 2: // bottom-right => anchor is top-left
							newCropF.right = newCropF.left + width;
							newCropF.bottom = newCropF.top + height;
							break;

						case 3: // bottom-left => anchor is top-right
							newCropF.left = newCropF.right - width;
							newCropF.bottom = newCropF.top + height;
							break;
					}

					// Map back to image coordinates
					inv.mapRect(r, newCropF);

					invalidate();
					return true;
				}

				// A move with no overlay gesture in progress is left to the view.
				return false;
			}

			case MotionEvent.ACTION_UP: {
				// Clearing activeHandle turns the red handle back to blue on the redraw.
				if( dragMode == 4 || dragMode == 5 ) {
					dragMode = 0;
					activeHandle = -1;
					invalidate();
					return true;
				}

				return false;
			}
		}
		return false;
	}

	/**
	 * Radius in dp; init multiplies it by display density, e.g. 6 × 2.0 = 12 px.
	 */
	final float baseHandleRadius = 6;
	float handleRadius = baseHandleRadius;
	final float handleStrokeWidth = 16;
	final float touchMargin = 20; // clickable area
	/**
	 * -1 means no handle; 0..3 are TL, TR, BR, BL, in the same order as the corner arrays in
	 * handleTouch and drawCropHandles.
	 */
	private int activeHandle = -1;
	/**
	 * 0 idle, 4 dragging the whole rect, 5 resizing from activeHandle.
	 */
	int dragMode = 0;

	@Override
	protected void init(Context context){
		super.init(context);

		// Requires the given context to be a ContextWrapper; any other Context type throws
		// ClassCastException here.
		ContextWrapper contextWrapper = ( ContextWrapper )context;
		Context context1 = contextWrapper.getBaseContext();

		DisplayMetrics metrics = context1.getResources().getDisplayMetrics();

		handleRadius =  baseHandleRadius * metrics.density;

		// Sends every touch to handleTouch; its return value decides whether the view's own touch
		// handling also runs.
		setOnTouchListener( new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return handleTouch(event);
			}
		});
	}

	/**
	 * Maps the four corners to view space. For each corner it draws the dashed edge to the next
	 * corner clockwise and a three-quarter gradient wedge centred on the corner.
	 */
	protected void drawCropHandles(Canvas canvas) {
		RectF r = (signature == null? stamp.cropRect: signature.bounds);
		if ( r == null ) return;

		float left = r.left;
		float top = r.top;
		float right = r.right;
		float bottom = r.bottom;

		float[] pts = new float[] {
				left,   top,     // TL
				right,  top,     // TR
				right,  bottom,  // BR
				left,   bottom   // BL
		};

		Matrix m = getImageMatrix();
		m.mapPoints(pts);

		Paint f = new Paint(Paint.ANTI_ALIAS_FLAG);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

		// Dashes 3 px on and 3 px off, with the pattern starting 1 px in.
		DashPathEffect dash = new DashPathEffect(new float[]{3, 3}, 1);

		int startAngle = 0;
		int sweepAngle = 0;

		for (int i = 0; i < 4; i++) {
			p.setColor(frameColor);
			p.setPathEffect(dash);
			p.setStrokeWidth(2);

			float x0 = pts[i * 2];
			float y0 = pts[i * 2 + 1];
			// (i + 1) % 4 closes the outline by joining BL back to TL.
			float x1 = pts[((i + 1) % 4) * 2];
			float y1 = pts[((i + 1) % 4) * 2 + 1];

			canvas.drawLine(x0, y0, x1, y1, p);

			// handles are three-quarter circles
			switch (i) {
				case 0: // top-left handle
					// Android arc angles run clockwise from 3 o'clock. Each start angle leaves the
					// missing 90° quadrant facing into the rect: TL starts at 6 o'clock and sweeps
					// to 3 o'clock, omitting the lower-right quadrant.
					startAngle = 90;
					sweepAngle = 270;
					break;

				case 1: // top-right handle
					startAngle = 180;
					sweepAngle = 270;
					break;

				case 2: // bottom-right handle
					startAngle = 270;
					sweepAngle = 270;
					break;

				case 3: // bottom-left handle
					startAngle = 0;
					sweepAngle = 270;
					break;
			}

			// fill handle using RadialGradient
			p.setPathEffect( null );
			p.setStrokeWidth( handleStrokeWidth );

			RadialGradient  gradient;
			// The handle being resized is drawn in red and the others in blue.
			if( i == activeHandle ){
				p.setColor(activeColor);
				// The gradient runs from the soft tint at the corner to full colour at
				// handleRadius. MIRROR only applies beyond that radius, which the wedge never
				// reaches.
				gradient = new RadialGradient( x0, y0, handleRadius, softRed, activeColor, Shader.TileMode.MIRROR);
			}
			else {
				gradient = new RadialGradient( x0, y0, handleRadius, softBlue, frameColor, Shader.TileMode.MIRROR);
			}

			f.setShader( gradient );
			// With useCenter set to true, the arc is drawn as a filled wedge through the corner
			// point.
			canvas.drawArc(new RectF(x0 - handleRadius, y0 - handleRadius, x0 + handleRadius, y0 + handleRadius), startAngle, sweepAngle, true, f);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The page image is drawn first so the overlay lands on top of it.
		super.onDraw(canvas);
		drawImage( canvas );
	}

	public void setSignature( PageThumbnail s ){
		signature = s;

		// Clearing the signature also clears the overlay bitmap, even if a stamp is still
		// attached.
		if( signature != null ){
			Bitmap b = signature.loadBitmap();
			overlayBitmap = b;
		}
		else {
			overlayBitmap = null;
		}

		invalidate();
	}

	public void setStamp( PageCropBounds s ){
		stamp = s;

		// Clearing the stamp also clears the overlay bitmap, even if a signature is still
		// attached.
		if( stamp != null ){
			overlayBitmap = stamp.decodeImage();
		}
		else {
			overlayBitmap = null;
		}

		invalidate();
	}

}
