/*
 * Displays a page image through an image matrix that maps drawable pixels to view pixels.
 * fitToView resets that matrix to the fitted scale whenever the image or the view size changes.
 * Pinch and double tap go through zoomBy and drags through postTranslate; both end in keepInView,
 * which moves the matrix back so the page stays centred or fills the view. onTouchEvent feeds both
 * gesture detectors first, then tracks the drag, pinch and two-finger-turn state that the other
 * steps read.
 */
package com.zenvetec.mdscan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Page image that fits the view and can be zoomed (pinch, double tap) and panned. A two-finger
 * turn of more than 60 degrees turns the page by 90 degrees and tells the RotateCallback.
 * The view's tag is the page index, as the pagers set it.
 */
public class ZoomImageView extends AppCompatImageView {

    public interface RotateCallback {
        void onPagesChanged();
    }

    public enum ZoomMode { NONE, DRAG, ZOOM }

    /**
     * DRAG after the first finger goes down, ZOOM once another finger lands, and NONE after any
     * finger lifts or the gesture ends.
     */
    protected ZoomMode mode = ZoomMode.NONE;

    private static final float MAX_ZOOM = 5f;
    private final Matrix matrix = new Matrix();
    /**
     * Scale at which the whole drawable fits the view: a 2000x1000 image in a 1000x1000 view gives
     * min(0.5, 1.0) = 0.5.
     */
    private float fitScale = 1f;
    private float zoom = 1f; // relative to fitScale
    private float lastX, lastY;
    /**
     * Angle in degrees, from -180 to 180, of the line between the first two pointers at the moment
     * the second one lands.
     */
    private float startAngle;
    /**
     * True from the second finger's landing until a finger lifts or the gesture ends, so only one
     * turn is judged per landing.
     */
    private boolean rotating = false;
    private RotateCallback rotateCallback = null;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public ZoomImageView(Context context) {
        super(context);
        init(context);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The detector's factor is relative to the previous scale event, so successive
                // pinch steps multiply into zoom.
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        // At zoom 3 a double tap passes 1/3 and returns to the fitted page; at zoom 1 it passes 2.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles between the fitted page and 2x around the tapped point.
                zoomBy((zoom > 1.01f ? 1f : 2f) / zoom, e.getX(), e.getY());
                return true;
            }
        });
    }

    /** Shows the whole page again, centred. */
    public void initialize() {
        mode = ZoomMode.NONE;
        fitToView();
    }

    public void setRotateCallback(RotateCallback callback) {
        rotateCallback = callback;
    }

    /** The zoom relative to the fitted page: 1 shows the whole page. */
    public float getCurrentZoom() {
        return zoom;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fitToView();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitToView();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitToView();
    }

    private void fitToView() {
        Drawable d = getDrawable();
        int vw = getWidth(), vh = getHeight();
        // Nothing happens until layout has given a size and the drawable has known dimensions. The
        // onSizeChanged call later fits the image once both are there.
        if (d == null || vw == 0 || vh == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return;
        int dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
        fitScale = Math.min((float) vw / dw, (float) vh / dh);
        zoom = 1f;
        matrix.reset();
        matrix.postScale(fitScale, fitScale);
        // Centres the scaled image: 2000x1000 at 0.5 becomes 1000x500 in a 1000x1000 view, so it
        // moves down by 250 and not sideways.
        matrix.postTranslate((vw - dw * fitScale) / 2f, (vh - dh * fitScale) / 2f);
        setImageMatrix(matrix);
    }

    private RectF imageRect() {
        Drawable d = getDrawable();
        // Mapping the drawable's bounds through the current matrix gives the image's on-screen
        // rectangle in view coordinates.
        RectF r = new RectF(0, 0, d == null ? 0 : d.getIntrinsicWidth(), d == null ? 0 : d.getIntrinsicHeight());
        matrix.mapRect(r);
        return r;
    }

    private void zoomBy(float factor, float px, float py) {
        // Clamps the zoom to 1..5 and then recomputes the factor actually applied. At zoom 4, a
        // factor of 2 asks for 8, is clamped to 5, and scales the matrix by 1.25.
        float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        factor = newZoom / zoom;
        zoom = newZoom;
        matrix.postScale(factor, factor, px, py);
        keepInView();
    }

    /** An image smaller than the view is centred; a larger one may not leave a gap at an edge. */
    private void keepInView() {
        RectF r = imageRect();
        float dx = 0, dy = 0;
        int vw = getWidth(), vh = getHeight();
        // Each axis is handled on its own: an image that fits is centred, otherwise a gap at one
        // edge is closed. For example, a 1500-wide image with its left edge at 100 in a 1000-wide
        // view moves by -100.
        if (r.width() <= vw) dx = (vw - r.width()) / 2f - r.left;
        else if (r.left > 0) dx = -r.left;
        else if (r.right < vw) dx = vw - r.right;
        if (r.height() <= vh) dy = (vh - r.height()) / 2f - r.top;
        else if (r.top > 0) dy = -r.top;
        else if (r.bottom < vh) dy = vh - r.bottom;
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    /**
     * True when the zoomed image can still move by dx (positive: content moves left, as when
     * scrolling right), so a pager leaves the drag to this view.
     */
    public boolean scrollHorizontal(int dx) {
        // The 1.001 margin treats float drift around zoom 1 as unzoomed, so a fitted page never
        // claims a drag.
        if (getDrawable() == null || zoom <= 1.001f) return false;
        RectF r = imageRect();
        // The one-pixel tolerance stops an edge lying within a pixel of the view border from
        // claiming the drag.
        if (dx > 0) return r.right > getWidth() + 1;
        if (dx < 0) return r.left < -1;
        return false;
    }

    private static float angle(MotionEvent e) {
        // Uses the first two pointers of the event, so it is only called when at least two
        // pointers are down.
        return (float) Math.toDegrees(Math.atan2(e.getY(1) - e.getY(0), e.getX(1) - e.getX(0)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a drawable the event is not consumed and goes back to the parent.
        if (getDrawable() == null) return false;
        // Both detectors see every event before the switch, so scaling and double taps run
        // alongside the drag tracking.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                mode = ZoomMode.DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    startAngle = angle(event);
                    rotating = true;
                }
                mode = ZoomMode.ZOOM;
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves are ignored while a pinch is in progress, since zoomBy handles those.
                // Translation happens only when zoomed, and the parent is then asked not to
                // intercept, so a pager does not turn the page mid-pan.
                if (mode == ZoomMode.DRAG && !scaleDetector.isInProgress()) {
                    float dx = event.getX() - lastX, dy = event.getY() - lastY;
                    if (zoom > 1.001f) {
                        matrix.postTranslate(dx, dy);
                        keepInView();
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                // Updated on every move, even when not dragging, so the next drag step starts
                // without a jump.
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // At ACTION_POINTER_UP the count still includes the lifting finger, so 2 means a
                // two-finger gesture is ending. Normalising maps a raw 300 to -60, which is not
                // enough to turn, and 250 to -110, which turns by -90.
                if (rotating && event.getPointerCount() == 2) {
                    float turn = angle(event) - startAngle;
                    while (turn > 180) turn -= 360;
                    while (turn < -180) turn += 360;
                    rotating = false;
                    if (Math.abs(turn) > 60) rotatePage(turn > 0 ? 90 : -90);
                }
                // The finger still down does not drag again until a new ACTION_DOWN sets DRAG.
                mode = ZoomMode.NONE;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mode = ZoomMode.NONE;
                rotating = false;
                break;
        }
        return true;
    }

    /** Turns the page this view shows (its tag is the page index) and saves it. */
    private void rotatePage(int degrees) {
        // Needs a callback and a String tag holding the page index, such as "3"; otherwise the
        // turn gesture does nothing.
        if (rotateCallback == null || !(getTag() instanceof String)) return;
        ScanPage page = Document.getInstance().getPage(Integer.parseInt((String) getTag()));
        if (page == null) return;
        Bitmap bmp = page.getBitmap(getContext(), false, false);
        if (bmp == null) return;
        Matrix m = new Matrix();
        m.postRotate(degrees);
        // Rotating by 90 degrees swaps width and height, and filtering smooths the resampled
        // pixels.
        Bitmap turned = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
        // The page is saved with the quality preference before the new bitmap is shown.
        // setImageBitmap then refits the new orientation and resets zoom to 1.
        page.saveBitmap(getContext(), turned, Preferences.getQuality(getContext()), true, false);
        setImageBitmap(turned);
        // The callback runs last, so listeners see the saved, turned page.
        rotateCallback.onPagesChanged();
    }
}
