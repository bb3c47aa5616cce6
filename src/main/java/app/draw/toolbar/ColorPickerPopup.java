/*
 * Shows a popup palette of 12 columns by 7 rows of 28 dp cells, centred on the anchor's window as
 * soon as the constructor runs. colorAt turns a cell into a color: row 0 is a grey ramp, and the
 * other rows are hues 30 degrees apart, with saturation and value taken from the two row arrays.
 * The inner view paints every cell through colorAt and frames the cell equal to the given color.
 * On finger lift it maps the point back to a cell, reports that cell's color to the listener and
 * dismisses the popup. Drawing and picking share colorAt, so a tap reports exactly the color
 * painted in that cell.
 */
package app.draw.toolbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

/**
 * A color palette shown over the anchor view as soon as it is created: a row of greys, then
 * twelve hues in light, full and dark shades. A tap picks a color and closes the palette.
 */
public class ColorPickerPopup extends PopupWindow {

    public interface ColorPickListener {
        void onColorPicked(int color);
    }

    private static final int COLUMNS = 12;
    /**
     * Both arrays are indexed by row, and their length sets the row count; index 0 is never read
     * for colors, because row 0 takes the grey branch in colorAt.
     */
    private static final float[] SATURATION = {0, 0.3f, 0.6f, 1, 1, 1, 1};
    private static final float[] VALUE = {0, 1, 1, 1, 0.75f, 0.5f, 0.3f};

    public ColorPickerPopup(View anchor, final ColorPickListener listener, int color) {
        super(anchor.getContext());
        Context context = anchor.getContext();
        // The cell side in pixels; at density 2 it is 56, giving a 672 by 392 popup.
        int cell = (int) (28 * context.getResources().getDisplayMetrics().density);
        setContentView(new PaletteView(context, listener, color));
        setWidth(cell * COLUMNS);
        setHeight(cell * SATURATION.length);
        setOutsideTouchable(true);
        setFocusable(true);
        // The constructor itself shows the popup, so creating the object is all a caller does.
        showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }

    static int colorAt(int column, int row) {
        if (row == 0) {
            // Column 0 gives 255 (white) and column 11 gives 0 (black); column 6 gives 255*5/11 =
            // 115 after integer division.
            int grey = 255 * (COLUMNS - 1 - column) / (COLUMNS - 1);
            return Color.rgb(grey, grey, grey);
        }
        // Hue steps 360/12 = 30 degrees per column, so column 4 is 120 (green); row 3 is full
        // saturation and value, rows 1 to 2 are paler and rows 4 to 6 darker.
        return Color.HSVToColor(new float[]{column * 360f / COLUMNS, SATURATION[row], VALUE[row]});
    }

    private class PaletteView extends View {
        private final ColorPickListener listener;
        private final int current;
        private final Paint paint = new Paint();

        PaletteView(Context context, ColorPickListener listener, int current) {
            super(context);
            this.listener = listener;
            this.current = current;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth() / (float) COLUMNS;
            float h = getHeight() / (float) SATURATION.length;
            for (int row = 0; row < SATURATION.length; row++) {
                for (int column = 0; column < COLUMNS; column++) {
                    int color = colorAt(column, row);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(color);
                    canvas.drawRect(column * w, row * h, (column + 1) * w, (row + 1) * h, paint);
                    // Exact int comparison, so a current color that no cell produces gets no
                    // frame.
                    if (color == current) {
                        // The current color gets a frame in the contrasting grey.
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(3);
                        // The && binds tighter than the ||, so white is used on grey columns 7 to
                        // 11 and on every cell of rows 5 and 6, and black everywhere else.
                        paint.setColor(row == 0 && column > COLUMNS / 2 || row >= 5 ? Color.WHITE : Color.BLACK);
                        canvas.drawRect(column * w + 2, row * h + 2, (column + 1) * w - 2, (row + 1) * h - 2, paint);
                    }
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // A release can fall outside the view, so the index is clamped to 0..11; with
                // width 672 and x 100, 100*12/672 = 1.78 gives column 1.
                int column = Math.min(COLUMNS - 1, Math.max(0, (int) (event.getX() * COLUMNS / getWidth())));
                int row = Math.min(SATURATION.length - 1, Math.max(0, (int) (event.getY() * SATURATION.length / getHeight())));
                listener.onColorPicked(colorAt(column, row));
                dismiss();
            }
            // Every event is consumed, so the view keeps getting the gesture until ACTION_UP.
            return true;
        }
    }
}
