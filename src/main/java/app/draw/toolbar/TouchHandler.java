/*
 * A one-method contract for objects that take a MotionEvent and return whether they handled it.
 */
package app.draw.toolbar;

import android.view.MotionEvent;

public interface TouchHandler {
    boolean onTouchEvent(MotionEvent event);
}
