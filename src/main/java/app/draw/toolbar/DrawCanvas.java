package app.draw.toolbar;

import android.graphics.Paint;
import android.os.Bundle;

import java.util.List;

/**
 * The drawing surface as the tools see it: the current tool and style for new items, the item
 * list in paint order, and undo history.
 */
public interface DrawCanvas {
    PenType getPen();

    void setPen(PenType pen);

    void setShape(ShapeType shape);

    /** Brush type: "brush", "marker" or "airbrush". */
    String getType();

    void setType(String type);

    int getSize();

    void setSize(int size);

    ColorValue getColor();

    void setColor(ColorValue color);

    String getFontFamily();

    void setFontFamily(String family);

    int getFontStyle();

    void setFontStyle(int style);

    boolean getUnderlined();

    void setUnderlined(boolean underlined);

    Paint.Align getAlign();

    void setAlign(Paint.Align align);

    void setZoomerScale(float scale);

    List<Selectable> getAllItem();

    void addItem(Selectable item);

    void removeItem(Selectable item, boolean refresh);

    void moveUp(Selectable item);

    void moveDown(Selectable item);

    /** Returns the index to select afterwards, or -1 when there was nothing to undo. */
    int undo(Selectable selected);

    int redo(Selectable selected);

    void commit();

    void refresh();

    void restoreState(Bundle bundle);

    void onSaveInstanceState(Bundle bundle);
}
