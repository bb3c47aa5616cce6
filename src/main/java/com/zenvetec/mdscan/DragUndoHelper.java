package com.zenvetec.mdscan;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;

/**
 * Swipe-to-act for list rows: a row dragged sideways by more than a third of its width (or
 * flung) is handed to the ItemClickHandler, which usually asks to delete it. A shorter swipe
 * springs back. The handler may return an ActionResult that undoes its action; with SINGLE_UNDO
 * only the latest one is kept.
 */
public class DragUndoHelper implements View.OnTouchListener {

    public interface ActionResult {
        void undo();
    }

    public interface ItemClickHandler {
        ActionResult handle(AbsListView listView, int position);
    }

    public enum UndoMode { SINGLE_UNDO, MULTI_UNDO }

    private final AbsListView listView;
    private final ItemClickHandler handler;
    private final UndoMode undoMode;
    private final java.util.ArrayList<ActionResult> undoList = new java.util.ArrayList<>();
    private final int slop;
    private final int minFlingVelocity;
    private boolean enabled = true;

    private float downX, downY;
    private int downPosition = AbsListView.INVALID_POSITION;
    private View downView = null;
    private boolean swiping = false;
    private VelocityTracker velocityTracker = null;

    public DragUndoHelper(AbsListView listView, ItemClickHandler handler, UndoMode undoMode) {
        this.listView = listView;
        this.handler = handler;
        this.undoMode = undoMode;
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        slop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        listView.setOnTouchListener(this);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Undoes the latest action a handler returned; false when there is none. */
    public boolean undo() {
        if (undoList.isEmpty()) return false;
        undoList.remove(undoList.size() - 1).undo();
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!enabled) return false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
                downPosition = listView.pointToPosition((int) downX, (int) downY);
                downView = downPosition == AbsListView.INVALID_POSITION ? null
                        : listView.getChildAt(downPosition - listView.getFirstVisiblePosition());
                swiping = false;
                if (downView != null) {
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                }
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (downView == null || velocityTracker == null) break;
                velocityTracker.addMovement(event);
                float dx = event.getX() - downX;
                if (!swiping && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    swiping = true;
                    listView.requestDisallowInterceptTouchEvent(true);
                    // The list gets a cancel so it drops its own press and scroll handling.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    downView.setTranslationX(dx);
                    downView.setAlpha(Math.max(0.2f, 1f - Math.abs(dx) / downView.getWidth()));
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (downView == null || velocityTracker == null) break;
                boolean act = false;
                if (swiping && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    velocityTracker.addMovement(event);
                    velocityTracker.computeCurrentVelocity(1000);
                    float dx = event.getX() - downX;
                    act = Math.abs(dx) > downView.getWidth() / 3f
                            || Math.abs(velocityTracker.getXVelocity()) > minFlingVelocity;
                }
                downView.setTranslationX(0);
                downView.setAlpha(1f);
                velocityTracker.recycle();
                velocityTracker = null;
                downView = null;
                boolean wasSwiping = swiping;
                swiping = false;
                if (act) {
                    ActionResult result = handler.handle(listView, downPosition);
                    if (result != null) {
                        if (undoMode == UndoMode.SINGLE_UNDO) undoList.clear();
                        undoList.add(result);
                    }
                }
                return wasSwiping;
            }
        }
        return false;
    }
}
