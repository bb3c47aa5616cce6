/*
 * Detects scaling gestures from MotionEvents and reports begin, progress and end to a
 * ScaleListener. In normal mode the focus is the mean of the active pointers and the span is their
 * spread, so one finger gives a span of zero and never scales. After a double tap, or while the
 * stylus primary button is held, it switches to an anchored mode: the focus stays at the anchor,
 * the span comes only from vertical spread, and the drag direction decides between growing and
 * shrinking. Spans are reset on every pointer change, so the reported factor does not jump.
 */
package app.draw.toolbar;

import android.content.Context;
import android.os.Handler;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class PinchDetector {
    private final Context context;

    private final ScaleListener listener;
    private long eventTime;
    private long startTime;

    private float downX;
    private float downY;
    private float focusX;
    private float focusY;
    private float spanX;
    private float spanY;
    private float span;
    private float prevSpanX;
    private float prevSpanY;
    private float prevSpan;

    /**
     * Span at the last reset; outside a resume, a scale begins only after the span moves more than
     * touchSlop away from this value.
     */
    private float initialSpan;
    private boolean inProgress;
    private int spanSlop;
    private int mode = MODE_NONE;
    private int touchSlop;
    private boolean scrollingUp;
    private boolean doubleTapEnabled;
    private boolean multiTouchEnabled;
    private GestureDetector gestureDetector;
    private final Handler handler;

    public PinchDetector(Context context, ScaleListener listener) {
        this(context, listener, null);
    }

    public PinchDetector(Context context, ScaleListener listener, Handler handler) {
        this.context = context;
        this.listener = listener;

        ViewConfiguration configuration = ViewConfiguration.get(context);

        // Twice the platform's scaled touch slop; in anchored mode it is also the smallest span
        // that can begin a scale.
        touchSlop = configuration.getScaledTouchSlop() * 2;

        // 27 millimetres converted to pixels for this display, rounded to the nearest pixel by
        // adding 0.5 before the cast.
        spanSlop = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 27,
                                                    context.getResources()
                                                           .getDisplayMetrics()
        ) + 0.5f);

        this.handler = handler;

        // Double-tap scaling needs a target SDK above 18 and stylus scaling one above 22;
        // otherwise both stay off unless the setters turn them on.
        int version = context.getApplicationInfo().targetSdkVersion;

        if (version > 18) {
            setDoubleTapEnabled(true);
        }

        if (version > 22) {
            setMultiTouchEnabled(true);
        }
    }

    private boolean isDoubleTapMode() {
        // Also true in stylus mode, so every anchored branch below applies to the stylus as well.
        return this.mode != MODE_NONE;
    }

    public float getFocusX() {
        return focusX;
    }

    public float getFocusY() {
        return focusY;
    }

    public float getScaleFactor() {
        if (!isDoubleTapMode()) {
            // The plain ratio: a span of 120 after 100 gives 1.2, and a non-positive previous span
            // gives 1.
            return this.prevSpan > 0 ? this.span / this.prevSpan : 1;
        }

        // In anchored mode the drag direction decides whether the scale grows or shrinks
        boolean scaleUp = (this.scrollingUp && this.span < this.prevSpan)
                          || (!this.scrollingUp && this.span > this.prevSpan);

        // The change is halved: a span of 120 after 100 gives 0.1, so the result is 1.1 while
        // moving down and 0.9 while moving up.
        float spanDiff = Math.abs(1.0f - (this.span / this.prevSpan)) * 0.5f;

        if (this.prevSpan <= 0) {
            return 1.0f;
        }

        if (scaleUp) {
            return 1.0f + spanDiff;
        } else {
            return 1.0f - spanDiff;
        }
    }

    public boolean isInProgress() {
        return this.inProgress;
    }

    public boolean onTouchEvent(MotionEvent motionEvent) {
        this.eventTime = motionEvent.getEventTime();

        final int action = motionEvent.getActionMasked();

        if (doubleTapEnabled) {
            this.gestureDetector.onTouchEvent(motionEvent);
        }

        final int pointerCount = motionEvent.getPointerCount();

        final boolean stylusButtonDown = (motionEvent.getButtonState() & MotionEvent.BUTTON_STYLUS_PRIMARY) != 0;

        final boolean stylusReleased = this.mode == MODE_STYLUS && !stylusButtonDown;

        final boolean streamComplete = action == MotionEvent.ACTION_UP
                                       || action == MotionEvent.ACTION_CANCEL || stylusReleased;

        // A new down or a finished stream ends any running scale and returns to normal mode; a
        // finished stream is not measured further.
        if (action == MotionEvent.ACTION_DOWN || streamComplete) {
            if (this.inProgress) {
                this.listener.onScaleEnd(this);
                this.inProgress = false;
                this.initialSpan = 0;
                this.mode = MODE_NONE;
            } else if (isDoubleTapMode() && streamComplete) {
                this.inProgress = false;
                this.initialSpan = 0;
                this.mode = MODE_NONE;
            }

            if (streamComplete) {
                return true;
            }
        }

        // A stylus scale can start only from normal mode with no scale running, and the current
        // position becomes the anchor.
        if (!this.inProgress && this.multiTouchEnabled && !isDoubleTapMode() && !streamComplete && stylusButtonDown) {
            this.downX = motionEvent.getX();
            this.downY = motionEvent.getY();

            this.mode = MODE_STYLUS;
            this.initialSpan = 0;
        }

        final boolean configChange = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_UP
                                     || action == MotionEvent.ACTION_POINTER_DOWN || stylusReleased;

        final boolean pointerUp = action == MotionEvent.ACTION_POINTER_UP;

        // A lifting pointer is still in the event, so its index is skipped and the divisor is
        // reduced. Two pointers at x 100 and 300 give a focus of 200, devX 100 and spanX 200.
        final int skipIndex = pointerUp ? motionEvent.getActionIndex() : -1;

        int div = pointerUp ? pointerCount - 1 : pointerCount;
        final float focusX;
        final float focusY;
        if (isDoubleTapMode()) {
            focusX = this.downX;
            focusY = this.downY;

            if (motionEvent.getY() < focusY) {
                this.scrollingUp = true;
            } else {
                this.scrollingUp = false;
            }
        } else {
            float sumX = 0f;
            float sumY = 0f;
            for (int i = 0; i < pointerCount; i++) {
                if (skipIndex == i) {
                    continue;
                }

                sumX += motionEvent.getX(i);
                sumY += motionEvent.getY(i);
            }

            focusX = sumX / div;
            focusY = sumY / div;
        }

        float devSumX = 0f;
        float devSumY = 0f;

        for (int i = 0; i < pointerCount; i++) {
            if (skipIndex == i) {
                continue;
            }

            devSumX += Math.abs(motionEvent.getX(i) - focusX);
            devSumY += Math.abs(motionEvent.getY(i) - focusY);
        }

        final float devX = devSumX / div;
        final float devY = devSumY / div;
        final float spanX = devX * 2;
        final float spanY = devY * 2;

        final float span;
        if (isDoubleTapMode()) {
            span = spanY;
        } else {
            span = (float) Math.hypot(spanX, spanY);
        }

        final boolean wasInProgress = this.inProgress;

        this.focusX = focusX;
        this.focusY = focusY;

        // In normal mode, a pointer change or a span below spanSlop ends the scale. If the span
        // still reaches the slop, the begin check below restarts it in the same event, because
        // wasInProgress is true.
        if (!isDoubleTapMode() && this.inProgress
            && (span < this.spanSlop
                || configChange)) {
            this.listener.onScaleEnd(this);
            this.inProgress = false;
            this.initialSpan = span;
        }

        // Current and previous spans are reset together, so the first factor after a pointer
        // change is 1.
        if (configChange) {
            this.spanX = spanX;
            this.prevSpanX = spanX;
            this.spanY = spanY;
            this.prevSpanY = spanY;
            this.span = span;
            this.prevSpan = span;
            this.initialSpan = span;
        }

        final int slop = isDoubleTapMode() ? this.touchSlop
                                           : this.spanSlop;

        // A scale begins once the span reaches this mode's slop and either a scale was running on
        // entry or the span has moved more than touchSlop from initialSpan.
        if (!this.inProgress
            && span >= slop
            && (wasInProgress || Math.abs(span - this.initialSpan) > this.touchSlop)) {
            this.spanX = spanX;
            this.prevSpanX = spanX;
            this.spanY = spanY;
            this.prevSpanY = spanY;
            this.span = span;
            this.prevSpan = span;
            this.startTime = this.eventTime;
            // The listener decides whether the scale is really in progress; if it returns false
            // the detector stays idle and tries again on later events.
            this.inProgress = this.listener.onScaleBegin(this);
        }

        if (action == MotionEvent.ACTION_MOVE) {
            this.spanX = spanX;
            this.spanY = spanY;
            this.span = span;

            boolean updatePrev = true;

            if (this.inProgress) {
                updatePrev = this.listener.onScale(this);
            }

            // When onScale returns false the previous span is kept, so the next factor measures
            // the change since the last accepted event.
            if (updatePrev) {
                this.prevSpanX = this.spanX;
                this.prevSpanY = this.spanY;
                this.prevSpan = this.span;
                this.startTime = this.eventTime;
            }
        }

        return true;
    }

    public void setSpanSlop(int slopPixels) {
        this.spanSlop = slopPixels;
    }

    public void setDoubleTapEnabled(boolean enabled) {
        this.doubleTapEnabled = enabled;

        // The inner detector is created only once and is kept if double tap is later turned off;
        // it simply stops receiving events.
        if (this.doubleTapEnabled && this.gestureDetector == null) {
            GestureListener listener = new GestureListener();
            this.gestureDetector = new GestureDetector(this.context, listener, this.handler);
        }
    }

    public void setTouchSlop(int slopPixels) {
        this.touchSlop = slopPixels;
    }

    public void setMultiTouchEnabled(boolean enabled) {
        this.multiTouchEnabled = enabled;
    }

    private static final int MODE_NONE       = 0;
    private static final int MODE_DOUBLE_TAP = 1;
    private static final int MODE_STYLUS     = 2;

    public static interface ScaleListener {
        /**
         * The result of onScaleBegin starts the scale, the result of onScale decides whether the
         * previous span moves forward, and onScaleEnd follows the end of a running scale.
         */
        boolean onScale(PinchDetector detector);

        boolean onScaleBegin(PinchDetector detector);

        void onScaleEnd(PinchDetector detector);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // The double-tap point becomes the anchor for the rest of this gesture.
            PinchDetector.this.downX = event.getX();
            PinchDetector.this.downY = event.getY();
            PinchDetector.this.mode = MODE_DOUBLE_TAP;
            return true;
        }
    }
}
