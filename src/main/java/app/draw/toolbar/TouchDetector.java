package app.draw.toolbar;

import android.content.Context;

/**
 * The touch handler DrawView feeds: pinch and gesture detection reported to one callback.
 */
public class TouchDetector extends GestureController implements TouchHandler {
    public TouchDetector(Context context, GestureCallback callback) {
        super(context, callback);
    }
}
