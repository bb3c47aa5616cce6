/*
 * Keeps an android.graphics.Path together with a flat list of its coordinates, so the stroke can
 * go through a Parcel and be rebuilt afterwards. Only moveTo and quadTo record points, one pair
 * for a move and two for a curve, and this is the layout rebuildPath reads back. transform applies
 * the same matrix to the path and to the stored points, so the two stay in step.
 */
package app.draw.toolbar;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class StrokePath implements Parcelable {

    public static final Creator<StrokePath> CREATOR = new Creator<StrokePath>() {
        @Override
        public StrokePath createFromParcel(Parcel parcel) {
            return new StrokePath(parcel);
        }

        @Override
        public StrokePath[] newArray(int size) {
            return new StrokePath[size];
        }
    };
    final boolean closed;
    Path path;
    /**
     * Boxed Float values as x, y pairs in call order, kept in a raw ArrayList and written with
     * writeSerializable.
     */
    ArrayList points;

    public StrokePath() {
        this.closed = false;
        this.path = new Path();
        this.points = new ArrayList();
    }

    /**
     * Only the points travel through the Parcel, and the path is regenerated from them.
     */
    private StrokePath(Parcel parcel) {
        this.closed = false;
        this.points = (ArrayList) parcel.readSerializable();
        rebuildPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void addArc(float left, float top, float right, float bottom, Path.Direction direction) {
    }

    public void addCircle(float x, float y, float radius, Path.Direction direction) {
    }

    public void addPath(StrokePath strokePath) {
        this.path.addPath(strokePath.path);
        this.points.addAll(strokePath.points);
    }

    public void closePath() {
        this.path.close();
    }

    public void computeBounds(RectF bounds, boolean exact) {
        this.path.computeBounds(bounds, exact);
    }

    // Rebuilds the path from the stored coordinates; the first pair is the start point.
    public void rebuildPath() {
        Path path = this.path;
        if (path != null) {
            path.reset();
        } else {
            this.path = new Path();
        }

        if (this.points == null) {
            this.points = new ArrayList();
        }

        // Number of x, y pairs; integer division ignores an odd trailing value.
        int points = this.points.size() / 2;

        int index = 2;
        if (points > 0) {
            Path startPath = this.path;

            ArrayList coordinates = this.points;

            startPath.moveTo(((Float) coordinates.get(0)).floatValue(),
                             ((Float) coordinates.get(1)).floatValue());
        }
        // Five pairs run the loop for segments 1 and 3 and draw two curves, while four pairs draw
        // one curve and leave the last pair unread.
        if (points >= 3) {
            // Each pass reads the pair at index as the control point and the next pair as the end
            // point, then advances two pairs. With three pairs there is a single curve: control is
            // pair 1 and end is pair 2.
            for (int segment = 1; segment < points - 1; segment += 2) {
                Path segmentPath = this.path;
                float controlX = ((Float) this.points.get(index)).floatValue();

                ArrayList coordinates = this.points;
                int next = index + 2;

                float controlY = ((Float) coordinates.get(index + 1)).floatValue();

                float endX = ((Float) this.points.get(next)).floatValue();
                float endY = ((Float) this.points.get(index + 3)).floatValue();

                segmentPath.quadTo(controlX, controlY, endX, endY);
                index = next + 2;
            }
        }
    }

    public void lineTo(float x, float y) {
    }

    public void moveTo(float x, float y) {
        this.path.moveTo(x, y);

        // Each call adds one pair, and rebuildPath reads the first pair as the start point, so a
        // fresh stroke begins with this call.
        this.points.add(Float.valueOf(x));
        this.points.add(Float.valueOf(y));
    }

    public void quadTo(float x1, float y1, float x2, float y2) {
        this.path.quadTo(x1, y1, x2, y2);

        this.points.add(Float.valueOf(x1));
        this.points.add(Float.valueOf(y1));
        this.points.add(Float.valueOf(x2));
        this.points.add(Float.valueOf(y2));
    }

    public void reset() {
        // Clears both the path and the points, so a later rebuild starts from nothing.
        this.path.reset();
        this.points.clear();
    }

    public void transform(Matrix matrix) {
        this.path.transform(matrix);

        // The boxed values are copied into a float array because Matrix.mapPoints maps consecutive
        // x, y pairs in a primitive array.
        float[] coords = new float[this.points.size()];
        for (int i = 0; i < coords.length; i++) {
            coords[i] = ((Float) this.points.get(i)).floatValue();
        }

        matrix.mapPoints(coords);

        for (int i = 0; i < coords.length; i++) {
            // The mapped values are written back in place, so the points match the transformed
            // path for the next parcel round trip.
            this.points.set(i, Float.valueOf(coords[i]));
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeSerializable(this.points);
    }
}
