/*
 * Lets rows be reordered by dragging their grabber. onInterceptTouchEvent decides on ACTION_DOWN
 * whether a drag starts, and startDrag snapshots the row into a bitmap. onTouchEvent then follows
 * the finger, updating the target row and scrolling near the edges, and dispatchDraw paints the
 * snapshot over the list. stopDrag resets the state. dragFrom is the shared flag: it is
 * INVALID_POSITION whenever no drag is running.
 */
package com.zenvetec.mdscan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * List whose rows can be reordered by dragging their grabber (R.id.grabber, shown only while it
 * holds an image). The dragged row follows the finger; releasing it reports the move to the
 * DropListener, and releasing it a quarter of the list's width right of where it was grabbed
 * reports a RemoveListener remove instead.
 */
public class DragDropListView extends ListView {

    public interface DropListener {
        void onDrop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    public interface DragListener {
        void onDragMoved(int from, int to);
        void onDragStarted();
        void onDragEnded();
    }

    private DropListener dropListener;
    private RemoveListener removeListener;
    private DragListener dragListener;

    private int dragFrom = INVALID_POSITION;
    private int dragTo = INVALID_POSITION;
    private Bitmap dragImage;
    /**
     * dragY is the finger's current y. grabOffset is the distance from the row's top to the grab
     * point, which keeps the image at the same place under the finger. grabX is where the row was
     * grabbed and is used for the remove gesture.
     */
    private int dragY;
    private int grabOffset;
    private int grabX;
    private final Paint dragPaint = new Paint();

    public DragDropListView(Context context) {
        super(context);
        // Alpha 180 of 255 draws the dragged row partly transparent, so the rows beneath stay
        // visible.
        dragPaint.setAlpha(180);
    }

    public DragDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragPaint.setAlpha(180);
    }

    public void setDropListener(DropListener l) {
        dropListener = l;
    }

    public void setRemoveListener(RemoveListener l) {
        removeListener = l;
    }

    public void setDragListener(DragListener l) {
        dragListener = l;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A drag only starts when a DropListener is set; without one, touches behave as in a plain
        // ListView.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && dropListener != null) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            int position = pointToPosition(x, y);
            if (position != INVALID_POSITION) {
                // getChildAt counts only the visible children, so the first visible position is
                // subtracted: position 12 with position 10 at the top gives child 2.
                View row = getChildAt(position - getFirstVisiblePosition());
                View grabber = row.findViewById(R.id.grabber);
                // setImageBitmap(null) leaves an empty drawable: only a grabber with an image drags.
                if (grabber instanceof ImageView && ((ImageView) grabber).getDrawable() != null
                        && ((ImageView) grabber).getDrawable().getIntrinsicWidth() > 0) {
                    Rect r = new Rect();
                    grabber.getHitRect(r);
                    // The touch area reaches one grabber width beyond each side: a grabber from
                    // 300 to 348 accepts x from 252 to 396. Returning true intercepts the touch,
                    // so the rest of the gesture goes to onTouchEvent.
                    if (x >= r.left - r.width() && x <= r.right + r.width()) {
                        startDrag(row, position, x, y);
                        return true;
                    }
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    private void startDrag(View row, int position, int x, int y) {
        // The image is taken from the row's drawing cache before the cache is switched off again.
        // If there is no cache, the drag still runs but nothing is drawn.
        row.setDrawingCacheEnabled(true);
        Bitmap cache = row.getDrawingCache();
        dragImage = cache != null ? Bitmap.createBitmap(cache) : null;
        row.setDrawingCacheEnabled(false);
        // The target starts at the source, so a release without any move reports no drop.
        dragFrom = dragTo = position;
        // With a touch at y 230 on a row whose top is 200, the offset is 30, and the image is
        // drawn 30 px above the finger.
        grabOffset = y - row.getTop();
        grabX = x;
        dragY = y;
        if (dragListener != null) dragListener.onDragStarted();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Without a drag running, normal list handling (scrolling, clicks) applies.
        if (dragFrom == INVALID_POSITION) return super.onTouchEvent(ev);

        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            // With a height of 800, a finger above 100 scrolls up 50 px and one below 700 scrolls
            // down 50 px.
            case MotionEvent.ACTION_MOVE:
                dragY = y;
                // The row is probed at the horizontal centre, so the finger's x does not matter.
                // An invalid position, such as a gap or a point past the last row, keeps the
                // previous target.
                int position = pointToPosition(getWidth() / 2, y);
                if (position != INVALID_POSITION && position != dragTo) {
                    dragTo = position;
                    if (dragListener != null) dragListener.onDragMoved(dragFrom, dragTo);
                }
                // Scroll when the finger nears the top or bottom edge.
                if (y < getHeight() / 8) smoothScrollBy(-getHeight() / 16, 0);
                else if (y > getHeight() * 7 / 8) smoothScrollBy(getHeight() / 16, 0);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // from and to are read before stopDrag sets both back to INVALID_POSITION.
                int from = dragFrom;
                int to = dragTo;
                stopDrag();
                // The remove check comes first and counts only rightward movement: with a width of
                // 400, moving more than 100 px right removes the row, whatever row it is over.
                if (ev.getX() - grabX > getWidth() / 4 && removeListener != null) {
                    removeListener.remove(from);
                } else if (to != INVALID_POSITION && to != from) {
                    dropListener.onDrop(from, to);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                break;
        }
        return true;
    }

    /**
     * Runs on both release and cancel, so onDragEnded is called once per drag and the bitmap's
     * memory is freed.
     */
    private void stopDrag() {
        dragFrom = dragTo = INVALID_POSITION;
        if (dragImage != null) {
            dragImage.recycle();
            dragImage = null;
        }
        if (dragListener != null) dragListener.onDragEnded();
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawing after the children keeps the image on top. It spans the full width from x 0,
        // like the row it was taken from.
        super.dispatchDraw(canvas);
        if (dragImage != null) {
            canvas.drawBitmap(dragImage, 0, dragY - grabOffset, dragPaint);
        }
    }
}
