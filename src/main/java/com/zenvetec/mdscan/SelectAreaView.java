package com.zenvetec.mdscan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the shot of a page with its four crop corners (0..10000 per axis, top-left, top-right,
 * bottom-right, bottom-left) and lets the user drag them. With mid corners shown, the middle of
 * each edge drags the whole edge. In book mode the area is split in the middle into two pages.
 * The shot can be turned in steps of 90 degrees.
 */
public class SelectAreaView extends View {

    /** Told when a manual change of the corners changes what the bounds action should do. */
    public interface AreaChangeListener {
        void onAreaModeChanged(SelectAreaActivity.AreaMode newMode);
    }

    private Bitmap source;
    private Bitmap shown;
    private int angle = 0;
    private final Point[] corners = {new Point(0, 0), new Point(10000, 0), new Point(10000, 10000), new Point(0, 10000)};
    private boolean autoDetect;
    private boolean showCorners;
    private boolean bookMode;
    private final RectF dst = new RectF();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final float handleRadius;
    // index of the dragged handle: 0..3 corners, 4..7 edge middles (edge i runs from corner i to i+1)
    private int dragged = -1;
    private float lastX, lastY;

    public SelectAreaView(Context context) {
        this(context, null);
    }

    public SelectAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        handleRadius = 14 * density;
        linePaint.setColor(Color.rgb(0, 160, 255));
        linePaint.setStrokeWidth(2 * density);
        linePaint.setStyle(Paint.Style.STROKE);
        handlePaint.setColor(Color.argb(160, 0, 160, 255));
    }

    public void setAutoDetect(boolean autoDetect) {
        this.autoDetect = autoDetect;
    }

    public void setShowCorners(boolean showCorners) {
        this.showCorners = showCorners;
        invalidate();
    }

    public boolean isBookMode() {
        return bookMode;
    }

    public void setBookMode(boolean bookMode) {
        this.bookMode = bookMode;
    }

    public void setImageBitmap(Bitmap bitmap) {
        source = bitmap;
        shown = bitmap;
        angle = 0;
        recalculate();
    }

    /** The shot as shown, turned by the current angle; null without a shot. */
    public Bitmap getBitmap() {
        return shown;
    }

    public int getAngle() {
        return angle;
    }

    public void setCorners(Point[] src) {
        for (int i = 0; i < 4; i++) corners[i].set(src[i].x, src[i].y);
        invalidate();
    }

    /** Copies the corners into dst; in book mode those of the left page. */
    public void transferCorners(Point[] dst) {
        Point[] c = bookMode ? half(true) : corners;
        for (int i = 0; i < 4; i++) dst[i].set(c[i].x, c[i].y);
    }

    /** In book mode, copies the corners of the right page into dst. */
    public void setNextCorners(Point[] dst) {
        Point[] c = half(false);
        for (int i = 0; i < 4; i++) dst[i].set(c[i].x, c[i].y);
    }

    /** Turns the shown shot by delta degrees (a multiple of 90) more. */
    public void applyAngle(int delta) {
        angle = ((angle + delta) % 360 + 360) % 360;
        if (source == null) return;
        if (angle == 0) {
            shown = source;
        } else {
            Matrix m = new Matrix();
            m.postRotate(angle);
            shown = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, true);
        }
    }

    /** Turns the corners with the shot by delta degrees, keeping corner 0 at the top left. */
    public void applyAngleBounds(int delta) {
        int steps = ((delta / 90) % 4 + 4) % 4;
        for (int s = 0; s < steps; s++) {
            Point[] old = new Point[4];
            for (int i = 0; i < 4; i++) old[i] = new Point(corners[i]);
            for (int i = 0; i < 4; i++) corners[(i + 1) % 4].set(10000 - old[i].y, old[i].x);
        }
    }

    /** Fits the shown shot into the view again and redraws. */
    public void recalculate() {
        if (shown != null && getWidth() > 0 && getHeight() > 0) {
            float margin = handleRadius * 1.5f;
            float s = Math.min((getWidth() - 2 * margin) / shown.getWidth(), (getHeight() - 2 * margin) / shown.getHeight());
            float w = shown.getWidth() * s, h = shown.getHeight() * s;
            dst.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        recalculate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (shown == null) return;
        if (dst.isEmpty()) recalculate();
        canvas.drawBitmap(shown, null, dst, bitmapPaint);
        for (int i = 0; i < 4; i++) {
            Point a = corners[i], b = corners[(i + 1) % 4];
            canvas.drawLine(sx(a.x), sy(a.y), sx(b.x), sy(b.y), linePaint);
        }
        if (bookMode) {
            Point[] right = half(false);
            canvas.drawLine(sx(right[0].x), sy(right[0].y), sx(right[3].x), sy(right[3].y), linePaint);
        }
        for (int k = 0; k < (showCorners ? 8 : 4); k++) {
            float[] p = handle(k);
            canvas.drawCircle(p[0], p[1], handleRadius, handlePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (shown == null) return false;
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = -1;
                float best = handleRadius * 3;
                for (int k = 0; k < (showCorners ? 8 : 4); k++) {
                    float[] p = handle(k);
                    float d = (float) Math.hypot(p[0] - x, p[1] - y);
                    if (d < best) {
                        best = d;
                        dragged = k;
                    }
                }
                lastX = x;
                lastY = y;
                return dragged >= 0;
            case MotionEvent.ACTION_MOVE:
                if (dragged < 0) return false;
                int dx = Math.round((x - lastX) * 10000 / dst.width());
                int dy = Math.round((y - lastY) * 10000 / dst.height());
                lastX = x;
                lastY = y;
                move(dragged, dx, dy);
                if (dragged >= 4) move((dragged + 1) % 4, dx, dy);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragged >= 0 && getContext() instanceof AreaChangeListener) {
                    // Moved by hand: detection is offered again when auto detect is on, else a reset.
                    ((AreaChangeListener) getContext()).onAreaModeChanged(autoDetect ? SelectAreaActivity.AreaMode.CALCULATE : SelectAreaActivity.AreaMode.RESET);
                }
                dragged = -1;
                return true;
        }
        return false;
    }

    private void move(int k, int dx, int dy) {
        Point c = corners[k % 4];
        c.set(Math.max(0, Math.min(10000, c.x + dx)), Math.max(0, Math.min(10000, c.y + dy)));
    }

    private float sx(int x) {
        return dst.left + x * dst.width() / 10000f;
    }

    private float sy(int y) {
        return dst.top + y * dst.height() / 10000f;
    }

    private float[] handle(int k) {
        if (k < 4) return new float[]{sx(corners[k].x), sy(corners[k].y)};
        Point a = corners[k - 4], b = corners[(k - 3) % 4];
        return new float[]{sx((a.x + b.x) / 2), sy((a.y + b.y) / 2)};
    }

    /** The left or right half of the area, split between the middles of the top and bottom edges. */
    private Point[] half(boolean left) {
        Point top = new Point((corners[0].x + corners[1].x) / 2, (corners[0].y + corners[1].y) / 2);
        Point bottom = new Point((corners[3].x + corners[2].x) / 2, (corners[3].y + corners[2].y) / 2);
        if (left) return new Point[]{new Point(corners[0]), top, bottom, new Point(corners[3])};
        return new Point[]{top, new Point(corners[1]), new Point(corners[2]), bottom};
    }
}
