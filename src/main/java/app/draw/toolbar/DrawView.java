/*
 * Holds the item list, the tool settings and the undo manager, and maps between page-image and
 * screen coordinates. onSizeChanged fits the ground into the view as toView, with toImage as its
 * inverse, sets the static hitSlop in image units, and runs the initializer once. onDraw paints
 * ground, items and sticker through toView, then optionally a magnifier window. onTouchEvent
 * converts each event to image coordinates before the TouchHandler sees it. Methods that change
 * the item list record undo state before the change. Undo, redo and restoreState reattach text
 * items to this view, so that their edits redraw it.
 */
package app.draw.toolbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The drawing canvas: the page image (ground) with the items on top. Items live in image
 * coordinates; toView maps them to the screen and touches are mapped back before the touch
 * handler sees them, so the rendered page gets the items at full resolution.
 */
public class DrawView extends FrameLayout implements DrawCanvas {
    /** Touch tolerance in image units, set from the current view scale. */
    static float hitSlop = 16;

    private final Bitmap ground;
    private final boolean fit;
    private final DrawInitializer initializer;
    private final Sticker sticker;
    private final UndoManager undoManager;
    /**
     * Ensures the initializer runs only on the first non-zero size, not on later size changes.
     */
    private boolean initialized = false;

    /**
     * Paint order: index 0 is drawn first and the last item ends up on top, which is why hit
     * searches run from the end.
     */
    private ArrayList<Selectable> items = new ArrayList<>();
    private Selectable selected;

    private PenType pen = PenType.BRUSH;
    private ShapeType shape = ShapeType.HAND_WRITE;
    private String type = "brush";
    private int size = 6;
    private ColorValue color = new ColorValue(Color.RED);
    private String fontFamily = "sans-serif";
    private int fontStyle = 0;
    private boolean underlined = false;
    private Paint.Align align = Paint.Align.LEFT;
    private float zoomerScale = 2.0f;
    private boolean magnifier = false;
    private boolean editMode = false;

    /**
     * Stay the identity until the first non-zero size, and are rebuilt only in onSizeChanged.
     */
    private final Matrix toView = new Matrix();
    private final Matrix toImage = new Matrix();
    private TouchHandler touchHandler;
    private boolean touching = false;
    private float touchX;
    /**
     * Raw view coordinates of the finger, kept untransformed for placing the magnifier.
     */
    private float touchY;

    /**
     * @param ground       page image drawn under the items, or null for a blank canvas
     * @param fit          true scales the ground to fill the view, false only shrinks it to fit
     * @param initializer  applies the tool settings once the view size is known
     * @param sticker      decoration drawn above the items, or null
     * @param listener     told when undo or redo becomes available or unavailable
     */
    public DrawView(Context context, Bitmap ground, boolean fit, DrawInitializer initializer, Sticker sticker,
                    UndoManager.StateListener listener) {
        super(context);
        this.ground = ground;
        this.fit = fit;
        this.initializer = initializer;
        this.sticker = sticker;
        this.undoManager = new UndoManager(listener);
        setWillNotDraw(false);
        setBackgroundColor(Color.WHITE);
        if (ground != null) {
            // Without a ground, the maximum size comes from the view size in onSizeChanged.
            PenPreferences.setMaxSize(ground.getWidth(), ground.getHeight());
        }
    }

    static void drawSelection(Canvas canvas, RectF bounds) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0);
        paint.setColor(Color.BLUE);
        paint.setPathEffect(new DashPathEffect(new float[]{8, 8}, 0));
        canvas.drawRect(bounds, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero side would give a zero scale and a matrix that cannot be inverted, so nothing is
        // recomputed.
        if (w == 0 || h == 0) {
            return;
        }
        toView.reset();
        float scale = 1;
        if (ground != null) {
            // Ground 2000x1000 in a 1000x800 view: scale min(0.5, 0.8) = 0.5, offset (0, 150). A
            // 500x400 ground with fit false: min(2, 2) = 2, clamped to 1 and centred at (250,
            // 200).
            scale = Math.min((float) w / ground.getWidth(), (float) h / ground.getHeight());
            if (!fit) {
                scale = Math.min(1, scale);
            }
            toView.postScale(scale, scale);
            toView.postTranslate((w - ground.getWidth() * scale) / 2, (h - ground.getHeight() * scale) / 2);
        } else {
            PenPreferences.setMaxSize(w, h);
        }
        toView.invert(toImage);
        // 12 dp turned into image units: at density 2 and scale 0.5 it is 48, which is 24 screen
        // pixels. The field is static, so it holds the value from the view sized last.
        hitSlop = 12 * getResources().getDisplayMetrics().density / scale;
        // Runs after toView and the pen maximum size are set, so the initializer sees final
        // values.
        if (!initialized && initializer != null) {
            initialized = true;
            initializer.initialize(this);
        }
    }

    private void drawContent(Canvas canvas, boolean withGround) {
        if (withGround && ground != null) {
            // Drawn at the image origin; the caller's canvas transform places and scales it.
            canvas.drawBitmap(ground, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        for (Selectable item : items) {
            item.draw(canvas);
        }
        // Drawn after the items, so it sits above them.
        if (sticker != null) {
            sticker.draw(canvas, this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Save and restore keep toView from leaking into the magnifier drawing, which builds its
        // own transform.
        canvas.save();
        canvas.concat(toView);
        drawContent(canvas, true);
        canvas.restore();

        // The magnifier shows the area around the finger enlarged in a corner window, the one
        // away from the finger.
        if (magnifier && touching && pen != PenType.NO) {
            float side = Math.min(getWidth(), getHeight()) / 3f;
            // The window sits top-left unless the finger is within 1.5 sides of that corner. In a
            // 900x1500 view the side is 300, so a touch at (200, 400) moves the window to left
            // 600.
            float left = touchX < side * 1.5f && touchY < side * 1.5f ? getWidth() - side : 0;
            RectF window = new RectF(left, 0, left + side, side);
            canvas.save();
            canvas.clipRect(window);
            canvas.drawColor(Color.WHITE);
            // These steps apply to content in reverse order: toView, then shift the touch point to
            // the origin, scale by zoomerScale, and move to the window centre, so the touched spot
            // shows magnified in the middle.
            canvas.translate(window.centerX(), window.centerY());
            canvas.scale(zoomerScale, zoomerScale);
            canvas.translate(-touchX, -touchY);
            canvas.concat(toView);
            drawContent(canvas, true);
            canvas.restore();
            Paint frame = new Paint();
            frame.setStyle(Paint.Style.STROKE);
            frame.setStrokeWidth(2);
            frame.setColor(Color.DKGRAY);
            canvas.drawRect(window, frame);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchHandler == null) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        // Up and cancel clear the flag, so the invalidate at the end removes the magnifier.
        touching = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
        touchX = event.getX();
        touchY = event.getY();
        // A copy is transformed so the original keeps view coordinates; it is recycled right after
        // the call, so the handler must not keep it.
        MotionEvent imageEvent = MotionEvent.obtain(event);
        imageEvent.transform(toImage);
        touchHandler.onTouchEvent(imageEvent);
        imageEvent.recycle();
        // Redraws after every event so the magnifier follows the finger.
        invalidate();
        return true;
    }

    public void setDefaultTouchDetector(TouchHandler touchHandler) {
        this.touchHandler = touchHandler;
    }

    public void setMagnifier(boolean magnifier) {
        this.magnifier = magnifier;
        invalidate();
    }

    public boolean isMagnifier() {
        return magnifier;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public boolean isEditMode() {
        return editMode;
    }

    Selectable getSelectedItem() {
        return selected;
    }

    void setSelectedItem(Selectable item) {
        this.selected = item;
    }

    /**
     * Stores the current items for undo. Call before an item is changed.
     */
    void saveUndoState() {
        // Callers in this class call it before they change the list, so the recorded snapshot is
        // the state before the edit.
        undoManager.recordChange(items, selected);
    }

    /**
     * Draws the items into a bitmap at image size. With the ground, the page image is the
     * background (white when there is none); without, the background stays transparent.
     */
    public Bitmap renderBitmap(boolean withGround) {
        // Without a ground, toView is the identity, so image size equals view size.
        int w = ground != null ? ground.getWidth() : getWidth();
        int h = ground != null ? ground.getHeight() : getHeight();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (withGround && ground == null) {
            canvas.drawColor(Color.WHITE);
        }
        // Selection is switched off for the render so the dashed frame stays out of the bitmap,
        // then switched back on.
        if (selected != null) {
            selected.setSelected(false);
        }
        drawContent(canvas, withGround);
        if (selected != null) {
            selected.setSelected(true);
        }
        return bitmap;
    }

    private void attachItems() {
        for (Selectable item : items) {
            // Only text items hold a canvas reference, which they use to redraw on edits.
            if (item instanceof TextItem) {
                ((TextItem) item).canvas = this;
            }
        }
    }

    @Override
    public PenType getPen() {
        return pen;
    }

    @Override
    public void setPen(PenType pen) {
        this.pen = pen;
    }

    @Override
    public void setShape(ShapeType shape) {
        this.shape = shape;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public int getSize() {
        return size;
    }

    @Override
    public void setSize(int size) {
        this.size = size;
    }

    @Override
    public ColorValue getColor() {
        return color;
    }

    @Override
    public void setColor(ColorValue color) {
        this.color = color;
    }

    @Override
    public String getFontFamily() {
        return fontFamily;
    }

    @Override
    public void setFontFamily(String family) {
        this.fontFamily = family;
    }

    @Override
    public int getFontStyle() {
        return fontStyle;
    }

    @Override
    public void setFontStyle(int style) {
        this.fontStyle = style;
    }

    @Override
    public boolean getUnderlined() {
        return underlined;
    }

    @Override
    public void setUnderlined(boolean underlined) {
        this.underlined = underlined;
    }

    @Override
    public Paint.Align getAlign() {
        return align;
    }

    @Override
    public void setAlign(Paint.Align align) {
        this.align = align;
    }

    @Override
    public void setZoomerScale(float scale) {
        this.zoomerScale = scale;
    }

    @Override
    public List<Selectable> getAllItem() {
        return items;
    }

    @Override
    public void addItem(Selectable item) {
        saveUndoState();
        items.add(item);
        invalidate();
    }

    @Override
    public void removeItem(Selectable item, boolean refresh) {
        // An item not in the list is ignored and records no undo state.
        if (!items.contains(item)) {
            return;
        }
        saveUndoState();
        items.remove(item);
        if (item == selected) {
            item.setSelected(false);
            selected = null;
        }
        if (refresh) {
            invalidate();
        }
    }

    @Override
    public void moveUp(Selectable item) {
        int index = items.indexOf(item);
        // Up swaps with the next index, which is drawn later; the last item is already on top and
        // is left alone.
        if (index >= 0 && index < items.size() - 1) {
            saveUndoState();
            Collections.swap(items, index, index + 1);
            invalidate();
        }
    }

    @Override
    public void moveDown(Selectable item) {
        int index = items.indexOf(item);
        // Down swaps with the previous index; index 0 is already at the bottom.
        if (index > 0) {
            saveUndoState();
            Collections.swap(items, index, index - 1);
            invalidate();
        }
    }

    @Override
    public int undo(Selectable selected) {
        // The list object is passed in and not replaced here, so any change the undo manager makes
        // lands in this list.
        int index = undoManager.undo(items, selected);
        attachItems();
        return index;
    }

    @Override
    public int redo(Selectable selected) {
        int index = undoManager.redo(items, selected);
        attachItems();
        return index;
    }

    @Override
    public void commit() {
        invalidate();
    }

    @Override
    public void refresh() {
        invalidate();
    }

    @Override
    public void restoreState(Bundle bundle) {
        // The list is replaced only when the key is present; the selection is cleared because
        // restored items carry no selected flag through the parcel.
        ArrayList<Selectable> saved = bundle.getParcelableArrayList("DRAW_ITEMS");
        if (saved != null) {
            items = saved;
        }
        selected = null;
        attachItems();
        undoManager.restoreState(bundle);
        invalidate();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Written under the key that restoreState reads, with the undo history beside it.
        bundle.putParcelableArrayList("DRAW_ITEMS", items);
        undoManager.saveState(bundle);
    }
}
