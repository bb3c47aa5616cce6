/*
 * A free-hand stroke, stored as a StrokePath together with brush type, integer width and color,
 * and Parcelable so it can go into a Bundle. GestureRouter builds it with one moveTo followed by
 * quadTo calls. draw builds a fresh Paint from the current fields each time; it draws a dot when
 * the path holds a single point, and a dashed box when the item is selected. hitTest measures
 * distance only to the stored points. transform moves the path and rescales the width, keeping a
 * float exactSize so that repeated small pinch steps are not lost to rounding.
 */
package app.draw.toolbar;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;

/**
 * A free-hand stroke. The brush type sets how it is painted: "brush" solid, "marker"
 * half-transparent with flat ends, "airbrush" with soft edges.
 */
public class PenItem implements Selectable {
    public static final Creator<PenItem> CREATOR = new Creator<PenItem>() {
        @Override
        public PenItem createFromParcel(Parcel parcel) {
            return new PenItem(parcel);
        }

        @Override
        public PenItem[] newArray(int size) {
            return new PenItem[size];
        }
    };

    String brushType;
    int size;
    int color;
    StrokePath path;
    boolean selected;
    /**
     * NaN until the first transform; it then carries the unrounded width between transforms.
     */
    private float exactSize = Float.NaN;

    public PenItem(String brushType, int size, int color) {
        this.brushType = brushType;
        this.size = size;
        this.color = color;
        this.path = new StrokePath();
    }

    private PenItem(Parcel parcel) {
        this(parcel.readString(), parcel.readInt(), parcel.readInt());
        // Replaces the empty path the delegated constructor made; the read order must match
        // writeToParcel.
        this.path = parcel.readParcelable(StrokePath.class.getClassLoader());
    }

    public void setColor(ColorValue color) {
        this.color = color.getValue();
    }

    public void setBrushType(String brushType) {
        this.brushType = brushType;
    }

    public void setSize(int size) {
        this.size = size;
    }

    void moveTo(float x, float y) {
        path.moveTo(x, y);
    }

    void quadTo(float x1, float y1, float x2, float y2) {
        path.quadTo(x1, y1, x2, y2);
    }

    private Paint makePaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStrokeWidth(size);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        if ("marker".equals(brushType)) {
            // setAlpha overrides only the alpha that setColor set: an opaque color becomes 255/2 =
            // 127.
            paint.setAlpha(Color.alpha(color) / 2);
            paint.setStrokeCap(Paint.Cap.SQUARE);
        } else if ("airbrush".equals(brushType)) {
            // Blur radius is half the width, at least 1: width 6 gives 3, and width 1 gives 1
            // instead of 0.5.
            paint.setMaskFilter(new BlurMaskFilter(Math.max(1, size / 2f), BlurMaskFilter.Blur.NORMAL));
        }
        return paint;
    }

    @Override
    public void draw(Canvas canvas) {
        Paint paint = makePaint();
        // points holds x,y pairs, so a size of 2 is one point and 0 draws nothing.
        if (path.points.size() <= 2) {
            // A tap without movement leaves a single point, drawn as a dot of the stroke width.
            if (path.points.size() == 2) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle((Float) path.points.get(0), (Float) path.points.get(1), size / 2f, paint);
            }
        } else {
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path.path, paint);
        }
        if (selected) {
            RectF bounds = new RectF();
            path.computeBounds(bounds, true);
            // Grown by half the width so the frame encloses the painted line, not just its centre
            // path.
            bounds.inset(-size / 2f, -size / 2f);
            DrawView.drawSelection(canvas, bounds);
        }
    }

    /**
     * True when the point lies within half the stroke width, plus the touch slop, of a stroke
     * point.
     */
    @Override
    public boolean hitTest(float x, float y) {
        float reach = size / 2f + DrawView.hitSlop;
        // Only stored points are tested, not the curve between them; i + 1 < size skips a trailing
        // unpaired value.
        for (int i = 0; i + 1 < path.points.size(); i += 2) {
            float dx = (Float) path.points.get(i) - x;
            float dy = (Float) path.points.get(i + 1) - y;
            // Squared distances avoid a square root; width 6 with slop 16 gives reach 19.
            if (dx * dx + dy * dy <= reach * reach) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public void transform(Matrix matrix) {
        path.transform(matrix);
        // Restarts from size when no transform ran yet, or when size no longer matches, as after
        // setSize. Factor 1.05 from width 6: 6.3 rounds to 6, but exactSize goes on to 6.615 and
        // the width becomes 7, where integer steps would stay at 6 forever.
        if (Float.isNaN(exactSize) || Math.max(1, Math.round(exactSize)) != size) {
            exactSize = size;
        }
        exactSize *= matrix.mapRadius(1f);
        size = Math.max(1, Math.round(exactSize));
    }

    @Override
    public Shape copy() {
        PenItem item = new PenItem(brushType, size, color);
        // The copy gets the path but not the selected flag or exactSize.
        item.path.addPath(path);
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The order must match the parcel constructor: string, int, int, path.
        parcel.writeString(brushType);
        parcel.writeInt(size);
        parcel.writeInt(color);
        parcel.writeParcelable(path, flags);
    }
}
