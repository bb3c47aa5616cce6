/*
 * A block of one or more text lines with their style, each line drawn one font spacing below the
 * last, starting at (x, y). draw, hitTest and getBounds each rebuild a Paint from the fields, and
 * getBounds serves both the selection frame and hit tests. Each setter asks the owning canvas to
 * refresh; transform does not, and GestureRouter refreshes after calling it. canvas is
 * package-visible so DrawView can reattach it; an item read from a parcel starts with none, and
 * changes stay silent until one is set.
 */
package app.draw.toolbar;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Parcel;

/**
 * A text block. (x, y) is the baseline point of the first line, and the alignment is taken
 * around x. Every change redraws the canvas the item belongs to.
 */
public class TextItem implements Selectable {
    public static final Creator<TextItem> CREATOR = new Creator<TextItem>() {
        @Override
        public TextItem createFromParcel(Parcel parcel) {
            // The read order matches writeToParcel, with underlined stored as 0 or 1.
            return new TextItem(null, parcel.readString(), parcel.readInt(), parcel.readString(), parcel.readInt(),
                    parcel.readInt() != 0, Paint.Align.valueOf(parcel.readString()), parcel.readInt(),
                    parcel.readFloat(), parcel.readFloat());
        }

        @Override
        public TextItem[] newArray(int size) {
            return new TextItem[size];
        }
    };

    DrawCanvas canvas;
    private String text;
    private int size;
    private String fontFamily;
    private int fontStyle;
    private boolean underlined;
    private Paint.Align align;
    private int color;
    private float x;
    private float y;
    private boolean selected;
    private float exactSize = Float.NaN;

    public TextItem(DrawCanvas canvas, String text, int size, String fontFamily, int fontStyle, boolean underlined,
                    Paint.Align align, int color, float x, float y) {
        this.canvas = canvas;
        this.text = text;
        this.size = size;
        this.fontFamily = fontFamily;
        this.fontStyle = fontStyle;
        this.underlined = underlined;
        this.align = align;
        this.color = color;
        this.x = x;
        this.y = y;
    }

    /**
     * Without a canvas the change is only stored and shows at the next redraw.
     */
    private void changed() {
        if (canvas != null) {
            canvas.refresh();
        }
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        changed();
    }

    public void setFont(String fontFamily, int fontStyle) {
        this.fontFamily = fontFamily;
        this.fontStyle = fontStyle;
        changed();
    }

    public void setSize(int size) {
        this.size = size;
        changed();
    }

    public void setAlign(Paint.Align align) {
        this.align = align;
        changed();
    }

    public void setColor(ColorValue color) {
        this.color = color.getValue();
        changed();
    }

    public void setUnderlined(boolean underlined) {
        this.underlined = underlined;
        changed();
    }

    private Paint makePaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.create(fontFamily, fontStyle));
        paint.setTextSize(size);
        paint.setUnderlineText(underlined);
        paint.setTextAlign(align);
        paint.setColor(color);
        return paint;
    }

    private RectF getBounds(Paint paint) {
        // Java's split drops trailing empty strings, so "a\n" is one line; "" is one line of width
        // 0.
        String[] lines = text.split("\n");
        float width = 0;
        for (String line : lines) {
            width = Math.max(width, paint.measureText(line));
        }
        float left = align == Paint.Align.CENTER ? x - width / 2 : align == Paint.Align.RIGHT ? x - width : x;
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // ascent is negative, so the top lies above the first baseline. The bottom is the last
        // baseline plus descent: 3 lines with spacing 30 and descent 8 end at y + 68.
        return new RectF(left, y + metrics.ascent, left + width,
                y + (lines.length - 1) * paint.getFontSpacing() + metrics.descent);
    }

    @Override
    public void draw(Canvas canvas) {
        Paint paint = makePaint();
        String[] lines = text.split("\n");
        for (int i = 0; i < lines.length; i++) {
            // Line baselines match the ones getBounds assumes, so the frame fits the drawn text.
            canvas.drawText(lines[i], x, y + i * paint.getFontSpacing(), paint);
        }
        if (selected) {
            DrawView.drawSelection(canvas, getBounds(paint));
        }
    }

    @Override
    public boolean hitTest(float px, float py) {
        RectF bounds = getBounds(makePaint());
        // Growing the box by the slop on each side makes thin text easier to hit.
        bounds.inset(-DrawView.hitSlop, -DrawView.hitSlop);
        return bounds.contains(px, py);
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public void transform(Matrix matrix) {
        // Only the anchor point is mapped; the text scales through its size, so it stays
        // horizontal.
        float[] point = {x, y};
        matrix.mapPoints(point);
        x = point[0];
        y = point[1];
        // Same rounding carry as in the stroke item, but with a minimum size of 2.
        if (Float.isNaN(exactSize) || Math.max(2, Math.round(exactSize)) != size) {
            exactSize = size;
        }
        exactSize *= matrix.mapRadius(1f);
        size = Math.max(2, Math.round(exactSize));
    }

    @Override
    public Shape copy() {
        // The copy keeps the canvas reference but not the selection or exactSize.
        return new TextItem(canvas, text, size, fontFamily, fontStyle, underlined, align, color, x, y);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(text);
        parcel.writeInt(size);
        parcel.writeString(fontFamily);
        parcel.writeInt(fontStyle);
        parcel.writeInt(underlined ? 1 : 0);
        // Stored by enum name and read back with valueOf.
        parcel.writeString(align.name());
        parcel.writeInt(color);
        parcel.writeFloat(x);
        parcel.writeFloat(y);
    }
}
