package app.draw.toolbar;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Parcelable;

/**
 * An item on the drawing canvas, in image coordinates. It is Parcelable so that the undo
 * snapshots can be kept in a Bundle.
 */
public interface Shape extends Parcelable {
    void draw(Canvas canvas);

    /** Moves or scales the item. */
    void transform(Matrix matrix);

    Shape copy();
}
