/*
 * Draws a translucent border band around the camera view, sized at one twelfth of the shorter
 * side, and optionally a rule-of-thirds grid on top. The activity toggles the grid through
 * setShowGrid, which triggers a redraw.
 */
package com.calroren.mycamera2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

public class CameraFrameView extends View {

    private boolean gridVisible = true;

    public CameraFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();

        // On a 1080x1920 view the band is 90 px; the four rectangles tile the border without
        // overlapping.
        int nFrameSize = Math.min(w, h) / 12;

        Paint paint = new Paint();
        paint.setStrokeWidth(2);
        paint.setColor(Color.argb(64, 255, 255, 255));
        paint.setStyle(Paint.Style.FILL);

        canvas.drawRect(0, 0, w, nFrameSize, paint);
        canvas.drawRect(0, nFrameSize, nFrameSize, h - nFrameSize, paint);
        canvas.drawRect(w - nFrameSize, nFrameSize, w, h - nFrameSize, paint);
        canvas.drawRect(0, h - nFrameSize, w, h, paint);

        if ( gridVisible ) {
            paint.setStrokeWidth(4);
            paint.setColor(Color.argb(255, 128, 128, 128));
            // XOR blending keeps the grid lines visible against both the band and the preview.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));

            canvas.drawLine(0, h / 3, w, h / 3, paint);
            canvas.drawLine(0, h * 2 / 3, w, h * 2 / 3, paint);
            canvas.drawLine(w / 3, 0, w / 3, h, paint);
            canvas.drawLine(w * 2 / 3, 0, w * 2 / 3, h, paint);
        }
    }

    /**
     * Only changes the flag and requests a redraw; it does not save the choice to preferences.
     */
    public void setShowGrid(boolean vis){
        gridVisible = vis;
        invalidate();
    }
}
