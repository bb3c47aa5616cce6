/*
 * Acts on the DrawView according to its pen, from gesture callbacks that are already in image
 * coordinates. onDown starts the gesture: BRUSH creates a stroke and adds it at once, OBJ_ERASER
 * reports the item it hits, and other pens in edit mode select the topmost item under the finger
 * and arm dragging. onScroll continues the same branch, extending the stroke, erasing again or
 * moving the selected item; onTouchEnd clears the stroke and dragging state. Taps and double taps
 * select items and notify the listener, and pinching scales the selected item in edit mode. Undo
 * state is recorded once at the start of a drag or pinch.
 */
package app.draw.toolbar;

import android.graphics.Matrix;
import android.view.MotionEvent;

import java.util.List;

/**
 * Turns gestures on the DrawView (already in image coordinates) into tool actions: the brush
 * draws strokes, the eraser reports the items it touches, the edit tool selects, drags and
 * pinch-scales items, and the text tool selects text or asks for new text at a tap.
 */
public class GestureRouter extends GestureController.GestureAdapter {

    public interface GestureListener {
        void onItemTouched(DrawCanvas canvas, Selectable item, boolean isHit, boolean isDoublePress);

        void onCanvasTouched(DrawCanvas canvas, float x, float y);
    }

    private final DrawView view;
    private final GestureListener listener;
    /**
     * Non-null only between a BRUSH onDown and onTouchEnd.
     */
    private PenItem stroke;
    private float lastX;
    private float lastY;
    /**
     * True only when an edit-mode press landed on an item.
     */
    private boolean dragging;

    public GestureRouter(DrawView view, GestureListener listener) {
        this.view = view;
        this.listener = listener;
    }

    public Selectable getSelected() {
        return view.getSelectedItem();
    }

    /**
     * Selects item (null clears the selection); refresh redraws the canvas at once.
     */
    public void select(Selectable item, boolean refresh) {
        // The old item is deselected first, so items selected through here never show two frames.
        Selectable old = view.getSelectedItem();
        if (old != null) {
            old.setSelected(false);
        }
        if (item != null) {
            item.setSelected(true);
        }
        view.setSelectedItem(item);
        if (refresh) {
            view.refresh();
        }
    }

    /** The topmost item under the point, or null. */
    private Selectable findItem(float x, float y) {
        List<Selectable> items = view.getAllItem();
        // Searches from the end because later items are drawn on top.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).hitTest(x, y)) {
                return items.get(i);
            }
        }
        return null;
    }

    private void erase(float x, float y) {
        Selectable hit = findItem(x, y);
        if (hit != null) {
            // Removes nothing itself: the listener gets isHit true and isDoublePress false and
            // decides. During a scroll, the same item can be reported again until it is gone.
            listener.onItemTouched(view, hit, true, false);
        }
    }

    @Override
    public boolean onDown(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        dragging = false;
        switch (view.getPen()) {
            case BRUSH:
                // Type, size and color are read at press time, so changing settings mid-stroke
                // does not affect it.
                stroke = new PenItem(view.getType(), view.getSize(), view.getColor().getValue());
                stroke.moveTo(x, y);
                // Added before any movement, so a tap leaves a one-point stroke that PenItem draws
                // as a dot; addItem also records the undo state.
                view.addItem(stroke);
                lastX = x;
                lastY = y;
                break;
            case OBJ_ERASER:
                erase(x, y);
                break;
            default:
                if (view.isEditMode()) {
                    Selectable hit = findItem(x, y);
                    // Pressing the already selected item causes no extra redraw.
                    if (hit != getSelected()) {
                        select(hit, true);
                    }
                    dragging = hit != null;
                }
                break;
        }
        return true;
    }

    @Override
    public void onScrollStart(MotionEvent event) {
        // One snapshot before the first move makes the whole drag a single undo step.
        if (dragging && getSelected() != null) {
            view.saveUndoState();
        }
    }

    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
        float x = event2.getX();
        float y = event2.getY();
        if (view.getPen() == PenType.BRUSH && stroke != null) {
            // Each move adds a curve through the midpoint, with the previous point as control.
            stroke.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);
            // Points (0,0) then (10,0) add a curve controlled at (0,0) ending at (5,0); the stroke
            // stops at the last midpoint, not at the finger.
            lastX = x;
            lastY = y;
            view.refresh();
        } else if (view.getPen() == PenType.OBJ_ERASER) {
            erase(x, y);
        } else if (dragging && getSelected() != null) {
            Matrix matrix = new Matrix();
            matrix.setTranslate(-distanceX, -distanceY);
            getSelected().transform(matrix);
            view.refresh();
        }
        return true;
    }

    @Override
    public void onScrollEnd(MotionEvent event) {
    }

    @Override
    public void onTouchEnd(MotionEvent event) {
        stroke = null;
        dragging = false;
        view.refresh();
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        // Single taps only matter to the text tool.
        if (view.getPen() != PenType.TEXT) {
            return false;
        }
        Selectable hit = findItem(event.getX(), event.getY());
        // A tap on text selects it; a tap anywhere else, even on a stroke, asks the listener for
        // new text at that point.
        if (hit instanceof TextItem) {
            select(hit, true);
        } else {
            listener.onCanvasTouched(view, event.getX(), event.getY());
        }
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        // Double taps act only with the edit and text tools; they select the item and report it
        // with isDoublePress true.
        if (view.getPen() != PenType.NO && view.getPen() != PenType.TEXT) {
            return false;
        }
        Selectable hit = findItem(event.getX(), event.getY());
        if (hit == null) {
            return false;
        }
        if (hit != getSelected()) {
            select(hit, true);
        }
        listener.onItemTouched(view, hit, true, true);
        return true;
    }

    @Override
    public boolean onScaleBegin(PinchDetector detector) {
        if (!view.isEditMode() || getSelected() == null) {
            return false;
        }
        // One snapshot before scaling starts makes the pinch a single undo step.
        view.saveUndoState();
        return true;
    }

    @Override
    public boolean onScale(PinchDetector detector) {
        Selectable item = getSelected();
        if (item == null) {
            return false;
        }
        Matrix matrix = new Matrix();
        // Scaling about the focus keeps the point between the fingers fixed; the item's transform
        // also rescales its size.
        matrix.setScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
        item.transform(matrix);
        view.refresh();
        return true;
    }

    @Override
    public void onScaleEnd(PinchDetector detector) {
    }
}
