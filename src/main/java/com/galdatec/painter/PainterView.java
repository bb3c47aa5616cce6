/*
 * Shows an image and lets the user draw freehand strokes over it, or pinch to zoom and pan it.
 * Strokes are stored in image coordinates. Touch points are mapped in through inverseMatrix and
 * drawn back out through drawMatrix, so strokes stay fixed to the image as it moves.
 * setImageMatrix keeps zoom between fitScale and maxZoom, centres or pins the image edges, and
 * keeps zoom and inverseMatrix in step with the matrix. onTouchEvent chooses between drawing and
 * pinching; finished strokes go into strokes, which empties redoStrokes and notifies parent.
 */
package com.galdatec.painter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.zenvetec.mdscan.AppConfig;

import java.util.ArrayList;

public class PainterView extends ImageView {

	/**
	 * Bitmaps wider or taller than this are downscaled in setImageBitmap.
	 */
	final int maxSize = 4096;

	PainterHost parent;

	/**
	 * A stroke keeps its path and start point in image coordinates, not screen coordinates.
	 */
	class Stroke {
		Path  path      = null;
		PointF startPoint = null;
		StrokeStyle style = new StrokeStyle(defaultStyle);
		int pointCount;

		public Stroke(float x, float y) {
			super();
			style.color &= style.colorMask;
			path = new Path();
			path.moveTo(x, y);
			// The zero-length segment gives the path a point right away; pointCount of 1 tells
			// drawStroke to draw a dot instead of a path.
			path.lineTo(x, y);
			startPoint = new PointF(x, y);
			pointCount = 1;
		}

		int getPointCount(){
			return pointCount;
		}

		public void addPoint(PointF point) {
			path.lineTo(point.x,point.y);
			pointCount+=1;
		}
	}

	/**
	 * zoom mirrors the matrix's MSCALE_X and scales stroke widths when drawing; bitmapScale is the
	 * downscale factor applied to the last bitmap.
	 */
	float   zoom,bitmapScale=1;
	Bitmap  bitmap = null;

	ArrayList<Stroke> strokes = null;
	ArrayList<Stroke> redoStrokes = null;
	Stroke currentStroke;

	Paint paint = new Paint();
	Matrix drawMatrix = new Matrix();
	Matrix inverseMatrix = new Matrix();

	float fitScale = 1.0F;
	Matrix savedMatrix = new Matrix();
	PointF midPoint = new PointF();
	PointF pinchCenter  = new PointF();
	float  pinchDistance = 1.0F;
	/**
	 * 0 means drawing or idle, 1 means a two-finger pinch is in progress.
	 */
	int    touchMode = 0;
	float maxZoom=1.5F;

	boolean fitPending = true;

	/**
	 * Shared by every view; each new Stroke builds its style from it when created.
	 */
	static StrokeStyle defaultStyle = new StrokeStyle ();

	boolean demo=false;

	//  ------------------------- constructors

	@SuppressLint("NewApi")
	public PainterView(Context context) {
		super(context);
		// Below API 17 drawing uses a software layer; the catch covers platforms where
		// setLayerType does not exist.
		if (android.os.Build.VERSION.SDK_INT < 17) {
			try {
				setLayerType(View.LAYER_TYPE_SOFTWARE,null);
	        	} catch(java.lang.NoSuchMethodError e){
			}
		}
		strokes = new ArrayList<PainterView.Stroke>();
		redoStrokes = new ArrayList<PainterView.Stroke>();
		setScaleType(ScaleType.MATRIX);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setBackgroundColor(0xffffffff);
	}

	@SuppressLint("NewApi")
	public PainterView(
		Context context, 
		AttributeSet attrs) {
	    super(context, attrs);
	    
		if (android.os.Build.VERSION.SDK_INT < 17) {
			try {
				setLayerType(View.LAYER_TYPE_SOFTWARE,null);
	        } catch(java.lang.NoSuchMethodError e){
			}
		}

		strokes = new ArrayList<PainterView.Stroke>();
		redoStrokes = new ArrayList<PainterView.Stroke>();
		setScaleType(ScaleType.MATRIX);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setBackgroundColor(0xffffffff);
	}

	//  ------------------------- geometry

	private float distance(MotionEvent event ) {
		// Needs at least two pointers in the event.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float)Math.sqrt( (x*x) + (y*y) );
	}

	/**
	 * Pads the path bounds by the stroke width so round caps fit inside; a path spanning 10..20
	 * with width 4 gives 6..24.
	 */
	private RectF getStrokeBounds(Stroke stroke){
		RectF bounds = new RectF();
		stroke.path.computeBounds(bounds, true);
		bounds.sort();
	
		bounds.left -= stroke.style.width;
		bounds.top -=stroke.style.width;
		bounds.right +=stroke.style.width;
		bounds.bottom +=stroke.style.width;
		
		return bounds;
	}

	/**
	 * Screen point is mapped into image space before it is stored, and only the stroke's on-screen
	 * area is redrawn.
	 */
	private void addPoint(float x, float y) {
		if(currentStroke==null) return;
		float []ax = {x,y};
		inverseMatrix.mapPoints(ax);
		currentStroke.addPoint(new PointF(ax[0],ax[1]));
		if( currentStroke.getPointCount()>1){
			RectF bounds = new RectF();
			currentStroke.path.computeBounds(bounds, true);
			bounds.sort();
	
			bounds.left -= currentStroke.style.width;
			bounds.top -= currentStroke.style.width;
			bounds.right += currentStroke.style.width;
			bounds.bottom += currentStroke.style.width;
		
			// Maps the padded image-space bounds back to the screen to get the dirty rectangle.
			drawMatrix.mapRect(bounds);
			invalidate(new Rect((int)bounds.left, (int)bounds.top,(int)bounds.right,(int)bounds.bottom));
		}
	}

	private void drawStrokes(Canvas canvas, Matrix m) {
		int count=strokes.size();
		for (int i=0;i<count;i++) {
			Stroke stroke=strokes.get(i);
			drawStroke(stroke,canvas,m);
		}
	}

	private void computeMidpoint(PointF point, MotionEvent event) {
		point.set( (event.getX(0)+event.getX(1))/2, (event.getY(0)+event.getY(1))/2 );
	}

	private void drawStroke(Stroke stroke, Canvas canvas, Matrix m) {
		RectF rectF = getStrokeBounds(stroke);

		m.mapRect(rectF);

		// Skips strokes that lie wholly outside the clip.
		if(canvas.quickReject(rectF, Canvas.EdgeType.AA))
			return;

		paint.setColor(stroke.style.color);
		// The path is transformed but Paint width is not, so the width is scaled by zoom here.
		paint.setStrokeWidth(stroke.style.width * zoom);

		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStyle(Paint.Style.STROKE);

		// A single-point stroke becomes a filled circle with diameter width*zoom.
		if( stroke.getPointCount()==1){
			float [] points ={stroke.startPoint.x,stroke.startPoint.y};
		
			m.mapPoints(points);
			
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(points[0],points[1],stroke.style.width * 0.5F * zoom,paint);
		} else {
			Path p = new Path();
			// Transforms into a new path so the stored image-space path is left unchanged.
			stroke.path.transform(m, p);
			canvas.drawPath(p,paint);
		}
	}

	/**
	 * A new stroke makes the redo history invalid, so it is cleared.
	 */
	private void commitStroke() {
		if (currentStroke != null) {
			strokes.add(currentStroke);
			clearRedoStack();
		}
		currentStroke = null;
		invalidate();
	}

	private void startStroke(float x, float y) {
		float [] coord={x,y};
		inverseMatrix.mapPoints(coord);
		currentStroke = new Stroke(coord[0], coord[1]);
	}

	/**
	 * The smaller of the two ratios fits the whole image: a 1000x800 view with a 2000x1000 image
	 * gives min(0.5, 0.8) = 0.5.
	 */
	private void computeFitScale(int w, int h){
		if (w == 0 || h == 0) {
			fitScale = 1;
			return;
		}

		Drawable drawable = getDrawable();
		if (drawable != null) {
			float sc = Math.min( 
				(float)w/drawable.getIntrinsicWidth(), 
				(float)h/drawable.getIntrinsicHeight()
			);
			fitScale = sc;
		} else {
			fitScale = 1;
		}
	}

	private void applyFitMatrix(int w, int h){
		Drawable drawable = getDrawable();
		if(drawable==null) return;

		zoom= fitScale;
		drawMatrix.reset();
		drawMatrix.postScale(zoom,zoom);
		// Centres the scaled image: with the numbers above, dx = (1000-1000)/2 = 0 and dy =
		// (800-500)/2 = 150.
		float dx = (w - drawable.getIntrinsicWidth() * zoom) / 2.0F;
		float dy = (h - drawable.getIntrinsicHeight() * zoom) / 2.0F;
		drawMatrix.postTranslate(dx, dy);
		drawMatrix.invert(inverseMatrix);
		super.setImageMatrix(new Matrix(drawMatrix));
	}

	protected void clearRedoStack(){
		redoStrokes.clear();
		
		if(parent==null)
			return;
		
		parent.onHistoryChanged();
	}
	
	//  ------------------------- Android ImageView overrides

	@Override
	protected void onDraw(Canvas canvas) {
		// The image is drawn first, then committed strokes, then the stroke in progress on top.
		super.onDraw(canvas);

		drawStrokes(canvas, drawMatrix);

		if (currentStroke != null)
			drawStroke(currentStroke, canvas, drawMatrix);
	}

	/**
	 * Draws a horizontal line at mid-height from w/6 to 5w/6, using integer division, with view
	 * sizes used directly as image coordinates.
	 */
	public void createDemoStroke(int w, int h) {
		strokes.clear();
		final int y = h / 2;
		Stroke stroke = new Stroke(w/6, y);
		stroke.addPoint(new PointF(w*5/6, y));
		strokes.add(stroke);
	}

	/**
	 * Returns the union of all stroke bounds in image space, padded by the width rounded to
	 * nearest (2.6 becomes 3); with no strokes it is (0,0,0,0).
	 */
	RectF getDrawingRect(){
		int count  = strokes.size();

		RectF rect=new RectF(0,0,0,0),bounds = new RectF();
		for (int i = 0; i < count; i++) {
			Stroke stroke = strokes.get(i);
	
			stroke.path.computeBounds(bounds, true);

			double w2 = stroke.style.width;

			w2 += .5;

			int w3 = (int)w2;

			bounds.left -= w3;
			bounds.top -= w3;
			bounds.right += w3;
			bounds.bottom += w3;

			// The first stroke seeds the rectangle so the zero origin is not pulled into the
			// union.
			if(i==0)  rect.set(bounds);

			rect.left = Math.min(rect.left,bounds.left);
			rect.top = Math.min(rect.top,bounds.top);

			rect.right = Math.max(rect.right,bounds.right);
			rect.bottom = Math.max(rect.bottom,bounds.bottom);
	
		}

		return rect;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if(w==0 || h==0) return;

		if(getDrawable()!=null){
			// Checked before fitScale is recomputed, so a view that was fully fitted refits to the
			// new size.
			boolean atFullFit = zoom == fitScale;
			computeFitScale(w, h);
			if (fitPending || atFullFit) {
				applyFitMatrix(w, h);
				fitPending = false;
			} else {
				// Otherwise the current matrix is run through setImageMatrix again to clamp and
				// recentre it for the new size.
				drawMatrix.set(getImageMatrix());
				setImageMatrix(drawMatrix);
			}
		}else{
			fitScale = 1;
			drawMatrix.set(getImageMatrix());
			drawMatrix.invert(inverseMatrix);
			float [] values = new float[9];
			drawMatrix.getValues(values);
	
			// With no drawable, zoom is taken from whatever image matrix is set.
			zoom = values[Matrix.MSCALE_X];

			if(demo) {
				createDemoStroke(w, h);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction() & MotionEvent.ACTION_MASK;

		// In demo mode touches only get the default ImageView handling.
		if( demo )
          		return super.onTouchEvent(event);

		switch (action) {
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A pinch cleared currentStroke, so nothing is committed when it ends.
			if (touchMode != 1) { 
				commitStroke();
			}
			touchMode = 0;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			pinchDistance = distance(event);
			// Fingers closer than 10px are ignored, which also keeps the later division by
			// pinchDistance away from tiny values.
			if (pinchDistance > 10f) {
				savedMatrix.set(drawMatrix);
				computeMidpoint(pinchCenter, event);
				// Drops the stroke the first finger had begun.
				currentStroke = null;
				touchMode = 1;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchMode == 1) { 
				float newDistance = distance(event);
				if (newDistance > 10f) {
					// Each move starts again from the saved matrix with the total ratio, so scale
					// does not build up. Fingers 100px apart moving to 150px give s = 1.5 about
					// pinchCenter, then a shift by how far the midpoint moved.
					drawMatrix.set(savedMatrix);
					float s = newDistance / pinchDistance;
					drawMatrix.postScale(s, s, pinchCenter.x, pinchCenter.y);

					PointF np = new PointF();
					computeMidpoint(np, event);
					float mx = np.x-pinchCenter.x;
					float my = np.y-pinchCenter.y;
					drawMatrix.postTranslate(mx, my);
				}
				// setImageMatrix clamps the result and updates zoom and inverseMatrix.
				setImageMatrix(drawMatrix);
				invalidate();
			} else { 
				addPoint(event.getX(), event.getY());
			}
			break;
		case MotionEvent.ACTION_DOWN:
			startStroke(event.getX(), event.getY());
			break;
		default:
			return false;
		}
		return true;
	}

	@Override
	public boolean performClick () {
		super.performClick();
		return true;
	}

	public void setDemo (boolean demo) {
		this.demo = demo;
	}

	@Override
	public void setImageBitmap (Bitmap bm){
		// The original bitmap is kept; only a downscaled copy is shown. For example, 8192x4096
		// gives min(0.5, 1.0) = 0.5, which is 4096x2048.
		bitmap=bm;
		int w=bm.getWidth(),h=bm.getHeight();

		bitmapScale=1;
		if (w > maxSize || h > maxSize ){
			bitmapScale = Math.min( (float)maxSize/w, (float)maxSize/h );
			Matrix m = new Matrix();
			m.postScale(bitmapScale,bitmapScale);
			bm=Bitmap.createBitmap(bm, 0, 0,w,h, m, true);
		}
	
		setBackgroundColor(AppConfig.getBackgroundColor());
		super.setImageBitmap(bm);
	}

	@Override
	public void setImageMatrix(Matrix m) {
		float [] values = new float[9];
		m.getValues(values);
		this.zoom = values[Matrix.MSCALE_X];
		Drawable drawable = getDrawable();
		// With no image the matrix is reset to identity.
		if (drawable == null) {
			m.reset();
			super.setImageMatrix(m);
			m.getValues(values);
			this.zoom = values[Matrix.MSCALE_X];
			m.invert(inverseMatrix);
			return;
		}

		int w = getWidth(), h = getHeight();

		// Caps zoom at maxZoom: zoom 3 with maxZoom 1.5 applies s = 0.5 about the origin, and the
		// translation is corrected below.
		if (zoom > maxZoom && zoom > fitScale) {
			float s = maxZoom / zoom;
			zoom = maxZoom;
			m.postScale(s,s);
		}

		// At or below fit, snap to the fitted matrix; the calls in this class pass drawMatrix, so
		// reading m picks up the fit values.
		if (zoom <= fitScale){
			applyFitMatrix(w, h);
			m.getValues(values);
			this.zoom = values[Matrix.MSCALE_X];
			m.invert(inverseMatrix);
			return;
		}

		int dw = drawable.getIntrinsicWidth();
		int dh = drawable.getIntrinsicHeight();
		RectF bounds = new RectF(0f, 0f, (float)dw, (float) dh);
		m.mapRect(bounds);

		float dx = 0f; 
		// An image narrower than the view is centred; a wider one has its edge gaps closed. With
		// w=1000 and bounds 50..1250, dx = -50.
		if (bounds.width() < w) {
			dx =  ((w - bounds.width()) / 2) - bounds.left;
		} else {
			if (bounds.right < w) {
				dx = w - bounds.right ;
			}
			if (bounds.left > 0) {
				dx = -bounds.left;
			}
		}

		float dy = 0f;
		if (bounds.height() < h) {
			dy = ((h - bounds.height()) / 2) - bounds.top;
		} else {
			if (bounds.bottom < h) {
				dy = h - bounds.bottom;
			}
			if (bounds.top > 0) {
				dy = -bounds.top;
			}
		}
		
		m.postTranslate(dx, dy);
		m.getValues(values);

		this.zoom = values[Matrix.MSCALE_X];
		m.invert(inverseMatrix);

		super.setImageMatrix(new Matrix(m));
	}


	/**
	 * The host gets onHistoryChanged whenever the redo list is cleared.
	 */
	public void setParent (PainterHost parent) {
		this.parent = parent;
	}
}
