package com.zenvetec.mdscan;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

/**
 * Swipe-to-delete for a list: a row dragged sideways by more than a third of the list width is
 * handed to the listener. While drag is enabled (a row is being reordered, or swiping is off)
 * no swipe is detected.
 */
public class DragSortController implements View.OnTouchListener {

    public interface PressResult {
    }

    public interface ItemPressListener {
        PressResult onItemPress(AbsListView listView, int position);
    }

    public enum UndoMode { SINGLE_UNDO }

    private final AbsListView listView;
    private final ItemPressListener listener;
    private boolean dragEnabled = false;
    private int downPosition = AbsListView.INVALID_POSITION;
    private float downX;
    private float downY;

    public DragSortController(AbsListView listView, ItemPressListener listener, UndoMode mode) {
        this.listView = listView;
        this.listener = listener;
        listView.setOnTouchListener(this);
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    /** Swiping on or off, the opposite of drag. */
    public void setEnabled(boolean enabled) {
        dragEnabled = !enabled;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (dragEnabled) {
            downPosition = AbsListView.INVALID_POSITION;
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downPosition = listView.pointToPosition((int) downX, (int) downY);
                break;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                int position = downPosition;
                downPosition = AbsListView.INVALID_POSITION;
                if (position != AbsListView.INVALID_POSITION
                        && Math.abs(dx) > listView.getWidth() / 3f && Math.abs(dx) > 2 * Math.abs(dy)) {
                    listener.onItemPress(listView, position);
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                downPosition = AbsListView.INVALID_POSITION;
                break;
        }
        return false;
    }
}
