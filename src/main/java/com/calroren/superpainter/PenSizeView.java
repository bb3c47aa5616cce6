/*
 * Draws one horizontal stroke across the middle of the view, using a paint whose width and color
 * the panel sets; each setter triggers a redraw.
 */
package com.calroren.superpainter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Preview of the pen in the pen settings panel: a line of the chosen width and color.
 */
public class PenSizeView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PenSizeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Round caps give the stroke rounded ends that reach half the stroke width past each end
        // point.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setSize(int size) {
        paint.setStrokeWidth(size);
        invalidate();
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() / 2f;
        // Spans the middle 60% of the width; a view 500 px wide draws from x 100 to x 400.
        canvas.drawLine(getWidth() * 0.2f, y, getWidth() * 0.8f, y, paint);
    }
}
