/*
 * Routes touch events through a pinch detector and a platform gesture detector that share one
 * proxy listener, which wraps the caller's callback. onTouchEvent reports touch end first, always
 * feeds the pinch detector, and feeds the gesture detector only while no pinch is in progress, so
 * a pinch does not also produce scrolls or flings. The proxy adds scroll start and end
 * notifications around the raw onScroll calls, and it closes an open scroll when a scale begins or
 * the touch ends. The setters tune long press, scrolling and the pinch slops.
 */
package app.draw.toolbar;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public abstract class GestureController {
    private final GestureDetector gestureDetector;
    private final PinchDetector scaleDetector;

    private final GestureCallback listener;
    private boolean scrollEnabled = true;

    public GestureController(Context context, GestureCallback agent) {
        // Both detectors get the proxy rather than the agent, so the scroll bookkeeping sees each
        // callback before forwarding it.
        listener = new ListenerProxy(agent);

        gestureDetector = new GestureDetector(context, listener);
        gestureDetector.setOnDoubleTapListener(listener);

        scaleDetector = new PinchDetector(context, listener);
        // The pinch detector's own double-tap scaling is turned off here, so double taps reach the
        // agent only through the gesture detector's double-tap listener.
        scaleDetector.setDoubleTapEnabled(false);
    }

    public void setLongPressEnabled(boolean enabled) {
        this.gestureDetector.setIsLongpressEnabled(enabled);
    }

    public void setScrollEnabled(boolean enabled) {
        this.scrollEnabled = enabled;
    }

    public void setScaleSpanSlop(int slopPixels) {
        this.scaleDetector.setSpanSlop(slopPixels);
    }

    public void setScaleTouchSlop(int slopPixels) {
        this.scaleDetector.setTouchSlop(slopPixels);
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Touch end is signalled before either detector sees the event, so an open scroll is
        // closed with this event ahead of any fling or tap callback the event triggers.
        if (event.getAction() == MotionEvent.ACTION_UP
            || event.getAction() == MotionEvent.ACTION_CANCEL
            || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            listener.onTouchEnd(event);
        }

        boolean handled = scaleDetector.onTouchEvent(event);

        // Checked after the pinch detector has consumed the event, so the very event that starts a
        // pinch is already kept from the gesture detector.
        if (!scaleDetector.isInProgress()) {
            handled |= gestureDetector.onTouchEvent(event);
        }

        return handled;
    }

    private class ListenerProxy implements GestureCallback {
        private GestureCallback delegate;
        /**
         * Set by onScaleBegin and cleared by onDown, so it marks whether a scale began since the
         * last down.
         */
        private boolean scaleStarted = false;
        /**
         * True from the first onScroll of a gesture until its scroll is ended; it keeps start and
         * end from being reported twice.
         */
        private boolean pendingScroll = false;
        /**
         * A private copy of the latest scroll event, taken from the MotionEvent pool and recycled
         * when replaced, used to end a scroll that a scale interrupts.
         */
        private MotionEvent lastScrollEvent;

        public ListenerProxy(GestureCallback delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onScrollStart(MotionEvent event) {
            delegate.onScrollStart(event);
        }

        @Override
        public void onScaleEnd(PinchDetector detector) {
            delegate.onScaleEnd(detector);
        }

        @Override
        public boolean onScaleBegin(PinchDetector detector) {
            this.scaleStarted = true;

            // Ends the open scroll before the scale starts, so the agent does not see scrolling
            // and scaling at the same time.
            if (this.pendingScroll) {
                this.pendingScroll = false;
                onScrollEnd(this.lastScrollEvent);
            }

            return delegate.onScaleBegin(detector);
        }

        @Override
        public void onScrollEnd(MotionEvent event) {
            delegate.onScrollEnd(event);
        }

        @Override
        public boolean onScale(PinchDetector detector) {
            return delegate.onScale(detector);
        }

        @Override
        public void onTouchEnd(MotionEvent event) {
            delegate.onTouchEnd(event);

            // The stored scroll event is recycled and the up event itself is passed on, since the
            // gesture is over.
            if (this.pendingScroll) {
                this.pendingScroll = false;
                if (this.lastScrollEvent != null) {
                    this.lastScrollEvent.recycle();
                }
                this.lastScrollEvent = null;
                onScrollEnd(event);
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            return delegate.onDoubleTap(event);
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            return delegate.onDoubleTapEvent(event);
        }

        @Override
        public boolean onDown(MotionEvent event) {
            this.scaleStarted = false;
            this.pendingScroll = false;
            return delegate.onDown(event);
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            return delegate.onFling(event1, event2, velocityX, velocityY);
        }

        @Override
        public void onLongPress(MotionEvent event) {
            delegate.onLongPress(event);
        }

        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
            // With scrolling disabled, a one-finger drag still scrolls until a scale begins; after
            // that, scroll events are dropped and false is returned.
            if (!scrollEnabled && this.scaleStarted) {
                this.pendingScroll = false;
                return false;
            }

            if (!this.pendingScroll) {
                this.pendingScroll = true;
                // event1 is the gesture's down event, so the start is reported at the point where
                // the drag began.
                onScrollStart(event1);
            }

            if (this.lastScrollEvent != null) {
                this.lastScrollEvent.recycle();
            }
            // obtain copies event2, because the event passed in may be recycled after this call
            // returns.
            this.lastScrollEvent = MotionEvent.obtain(event2);
            return delegate.onScroll(event1, event2, distanceX, distanceY);
        }

        @Override
        public void onShowPress(MotionEvent event) {
            delegate.onShowPress(event);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            return delegate.onSingleTapConfirmed(event);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return delegate.onSingleTapUp(event);
        }
    }

    /**
     * Joins the platform gesture and double-tap listeners with the pinch listener, adding the
     * three notifications the proxy sends.
     */
    static public interface GestureCallback extends GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, PinchDetector.ScaleListener {
        void onScrollStart(MotionEvent event);

        void onScrollEnd(MotionEvent event);

        void onTouchEnd(MotionEvent event);
    }

    /**
     * Gives no-op or false defaults; subclasses still implement onDown, onSingleTapUp, onScroll,
     * onScrollStart, onScrollEnd and the three scale callbacks.
     */
    public static abstract class GestureAdapter implements GestureCallback {

        @Override
        public void onTouchEnd(MotionEvent event) {

        }

        @Override
        public void onShowPress(MotionEvent event) {

        }

        @Override
        public void onLongPress(MotionEvent event) {

        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float fl, float f2) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            return false;
        }
    }
}
