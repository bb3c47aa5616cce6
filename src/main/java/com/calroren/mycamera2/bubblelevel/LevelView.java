/*
 * Draws straight onto the SurfaceView's own surface each time update is called, not in onDraw.
 * Each frame clears the surface, draws the ring and a small inner circle, and places the bubble
 * offset by the clamped tilt. setActivity must be called first, since update does nothing without
 * an activity or while the level is switched off.
 */
package com.calroren.mycamera2.bubblelevel;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.calroren.mycamera2.Camera2Activity;

import sensor.TiltReading;

/**
 * A bubble level drawn over the camera preview: a ring in the middle and a bubble that moves
 * with the tilt, green once the device is level within 2 degrees, red otherwise.
 */
public class LevelView extends SurfaceView {

    private static final float MAX_TILT = 20f; // degrees at the ring's edge
    private Camera2Activity activity;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setActivity(Camera2Activity activity) {
        this.activity = activity;
    }

    public void update(int configOrientation, TiltReading reading, float rollAngle, float rollDelta, float gravNorm) {
        // Skips drawing when no activity is set, the level is off, the view is hidden or the
        // surface is not ready; lockCanvas can still return null after these checks.
        if (activity == null || !activity.isLevelEnabled() || getVisibility() != VISIBLE) return;
        SurfaceHolder holder = getHolder();
        if (holder.getSurface() == null || !holder.getSurface().isValid()) return;
        Canvas canvas = holder.lockCanvas();
        if (canvas == null) return;
        try {
            // CLEAR wipes the previous frame to full transparency so the preview shows through.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            float radius = Math.min(getWidth(), getHeight()) / 6f;

            // Screen axes swap in landscape.
            float dx = configOrientation == Configuration.ORIENTATION_LANDSCAPE ? reading.pitch : reading.roll;
            float dy = configOrientation == Configuration.ORIENTATION_LANDSCAPE ? -reading.roll : reading.pitch;
            // Tilt beyond MAX_TILT is pinned to the ring's edge. Example: radius 120 and roll 10
            // give dx = 10 / 20 * 120 = 60; a roll of 35 is clamped to 20 and gives 120.
            dx = Math.max(-MAX_TILT, Math.min(MAX_TILT, dx)) / MAX_TILT * radius;
            dy = Math.max(-MAX_TILT, Math.min(MAX_TILT, dy)) / MAX_TILT * radius;

            boolean level = reading.isLevel(2f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3f);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, radius, paint);
            canvas.drawCircle(cx, cy, radius / 5f, paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(level ? Color.argb(200, 0, 200, 0) : Color.argb(200, 220, 0, 0));
            // The bubble moves against dx and along dy, and its radius is a sixth of the ring's.
            canvas.drawCircle(cx - dx, cy + dy, radius / 6f, paint);
        } finally {
            // Posting in finally hands back the locked canvas even when drawing throws.
            holder.unlockCanvasAndPost(canvas);
        }
    }
}
