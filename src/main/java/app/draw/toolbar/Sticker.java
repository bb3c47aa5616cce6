/*
 * A Parcelable item that can copy itself, draw onto a Canvas with a DrawCanvas, and take a Shape
 * and a Paint in prepare.
 */
package app.draw.toolbar;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcelable;

public interface Sticker extends Parcelable {
    Sticker copy();

    void draw(Canvas canvas, DrawCanvas drawCanvas);

    void prepare(Shape shape, Paint paint);
}
