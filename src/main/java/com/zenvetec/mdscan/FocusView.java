/*
 * Draws a focus indicator as a circle centered in the view. Its color and fill follow the current
 * FocusState: a translucent black outline for NORMAL, a green outline for LOCKED and a solid red
 * disc for UNFOCUSED. setFocusState only stores the state, and the new look appears on the next
 * onDraw.
 */
package com.zenvetec.mdscan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.AttributeSet;
import android.view.View;

public class FocusView extends View {

    private MeteringRectangle[] focusRects = null;

    public enum FocusState {
        NORMAL, LOCKED, UNFOCUSED
    }

    FocusState focusState = FocusState.NORMAL;

    public FocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Paint paint = new Paint();

        int color = 0;
        switch (focusState) {
            case NORMAL:
                color = Color.argb(120, 0, 0, 0);
                break;
            case LOCKED:
                color = Color.argb(255, 0, 255, 0);
                break;
            case UNFOCUSED:
                color = Color.argb(255, 255, 0, 0);
                break;
        }
        paint.setColor(color);

        paint.setStrokeWidth(2.0F);
        // Only UNFOCUSED is filled; the other states draw a ring with a stroke width of 2.
        if (focusState != FocusState.UNFOCUSED) {
            paint.setStyle(Paint.Style.STROKE);
        } else {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        }

        int w = getWidth();
        int h = getHeight();

        // The diameter is a quarter of the shorter side. For example, a 400x800 view gives d = 100
        // and the bounds (150, 350, 250, 450), which centers the circle.
        int d = Math.min(w, h) / 4;
        RectF rect = new RectF((w - d) / 2.0F, (h - d) / 2.0F, (w + d) / 2.0F, (h + d) / 2.0F);
        canvas.drawOval(rect, paint);

    }

    public void setFocusState(FocusState state) {
        focusState = state;
    }

}
