/*
 * Hosts the drawing tool of a DrawActivity. It places a DrawView in a container, sends touches on
 * it through a GestureRouter, and keeps the active tool (edit with no pen, brush, object eraser or
 * text) the same in the canvas, in PenPreferences and in the toolbar icons. checkAvailability must
 * run first, because it stores the activity that every later step reads. applyToLayout then builds
 * the canvas, and toolbar taps arrive through isSupportedMode, which either switches tool or, on a
 * second tap of the active tool, opens that tool's settings popup. The pen and text popups share
 * the penPopup, textPopup and colorPopup fields with the listener classes in this package, which
 * reach back into this object to change the canvas, the stored preferences and the selected item.
 * prepareMenu redraws icons from selectedToolId and from the undo and redo flags kept by the
 * UndoManager listener, and isValidPath and writeTo render the drawing as JPEG or PNG.
 */
package app.draw.toolbar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.widget.PopupMenu;

import com.calroren.superpainter.FontView;
import com.calroren.superpainter.PenSizeView;
import com.zenvetec.mdscan.Preferences;
import com.zenvetec.mdscan.Document;
import com.zenvetec.mdscan.DrawActivity;
import com.zenvetec.mdscan.EditTool;
import com.zenvetec.mdscan.OptionsMenuHandler;
import com.zenvetec.mdscan.R;
import com.zenvetec.mdscan.TextInputDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Fields are package-visible so that the settings click listeners and color listeners in this
 * package can read the canvas, router and activity, and can replace or clear the popup fields
 * directly.
 */
public class DrawToolPlugin extends EditTool {
    /**
     * Set only by checkAvailability; nearly every other method dereferences it, so
     * checkAvailability has to be called before applyToLayout or any menu handling.
     */
    protected DrawActivity activity;
    /**
     * Null when no pen settings popup has been built. The close button and showTextSettings reset
     * it, and showPenSettings also checks isShowing, so a popup dismissed some other way is
     * rebuilt on the next tap.
     */
    PopupWindow penPopup = null;
    PopupWindow textPopup = null;
    /**
     * The color picker opened from button eight of either settings popup. The dismiss listeners
     * clear it, and it is closed together with whichever settings popup opened it.
     */
    ColorPickerPopup colorPopup = null;
    /**
     * Created in initCanvas; canvas below points to the same object, typed by its drawing
     * interface.
     */
    DrawView drawView;
    DrawCanvas canvas;
    /**
     * Defaults are set in the constructor; its zoomerScale is passed to the canvas during
     * initialization.
     */
    private DrawSettings settings = null;
    /**
     * Holds the current selection; every style change made in the popups reads getSelected here to
     * apply the change to a selected item as well as to the canvas.
     */
    GestureRouter gestureRouter;
    /**
     * Written by the UndoManager state listener given in applyToLayout and read by prepareMenu to
     * enable or blank the undo and redo items.
     */
    boolean canUndo = false;
    boolean canRedo = false;


    /**
     * Menu id of the active tool. isSupportedMode compares a tapped id against it to decide
     * between switching tool and opening settings, and prepareMenu uses it to pick the selected
     * icon. Each set*Tool method updates it.
     */
    private int selectedToolId;

    // Triples of menu id, normal icon, selected icon
    private final int[] toolIconIds = {
            R.id.menu_edit, R.drawable.arrow, R.drawable.arrow_sel,
            R.id.menu_pen_style, R.drawable.pen_style, R.drawable.pen_style_sel,
            R.id.menu_eraser, R.drawable.eraser, R.drawable.eraser_sel,
            R.id.menu_text, R.drawable.text_d, R.drawable.text_d_sel,
    };

    /**
     * selectedToolId starts on the pen, but initCanvas replaces it with whatever tool
     * PenPreferences has saved.
     */
    public DrawToolPlugin() {
        // Initialize the settings object
        settings = new DrawSettings();
        settings.zoomEnabled = true;
        settings.fontFamily = "";
        settings.size = 6;
        settings.color = 0xffff0000;
        settings.underlined = true;
        // Start with the pen tool selected
        selectedToolId = R.id.menu_pen_style;
    }

    /**
     * Opens the text dialog. With a null item it creates a new TextItem at canvas position (x, y);
     * otherwise it replaces the item's text. Input that is empty after trimming changes nothing
     * here, unlike in editTextItem.
     */
    private void showTextEditor(final TextItem item, final float x, final float y) {
        if (this.activity.isFinishing()) {
            return; // Don't show editor in finishing activity
        }
        TextInputDialog.showAddTextDialog(this.activity, item == null ? null : item.getText(), new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog hands back the entered text as the clicked view's tag; trimming makes
                // whitespace-only input count as empty.
                String value = ("" + v.getTag()).trim();
                if (TextUtils.isEmpty(value)) {
                    return;
                }

                if (item == null) {
                    // The new item takes its size, family, style, underline, alignment and color
                    // from the canvas's current text state, which setTextTool and the text
                    // settings popup keep filled.
                    TextItem textItem = new TextItem(canvas, value, canvas.getSize(), canvas.getFontFamily(), canvas.getFontStyle(), canvas.getUnderlined(), canvas.getAlign(), canvas.getColor().getValue(), x, y);
                    canvas.addItem(textItem);
                    // Selecting the new item means later changes in the text popup (font, size,
                    // color, alignment) go straight to it.
                    gestureRouter.select(textItem, false);
                } else {
                    item.setText(value);
                }
                canvas.refresh();
            }
        }, null);
    }

    /**
     * Edits an existing item's text. Clearing the text removes the item from the canvas instead of
     * leaving an empty item.
     */
    private void editTextItem(final TextItem item) {
        if (activity.isFinishing() || item == null) {
            return; // Don't show editor in finishing activity or with null item
        }
        TextInputDialog.showAddTextDialog(this.activity, item.getText(), new View.OnClickListener() {
            public void onClick(View v) {
                String value = ("" + v.getTag()).trim();
                if (TextUtils.isEmpty(value)) {
                    canvas.removeItem(item, false);
                } else {
                    item.setText(value);
                }
                canvas.refresh();
            }
        }, null);
    }

    /**
     * Reached by a double press on the already selected item. With the text tool active it skips
     * the menu and opens the text editor; otherwise it builds a popup menu of ordering, style,
     * delete and edit actions.
     */
    private void showItemMenu(final Selectable selected) {
        if (canvas.getPen() == PenType.TEXT) {
            editItem(selected);
            return;
        }
        // The item's position in the canvas list decides which move entries remain. With three
        // items, index 0 loses "down" and index 2 loses "up"; a single item is both first and
        // last, so both entries are removed.
        int index = canvas.getAllItem().indexOf(selected);
        // Temporary anchor view for the popup menu
        LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // PopupMenu needs an anchor view, so a throwaway view is added to drawView and positioned
        // at half the view's width. The dismiss listener removes it again, so anchors do not pile
        // up.
        final View vv = inflater.inflate(R.layout.dummy, null);
        drawView.addView(vv, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        vv.setRight(drawView.getWidth() / 2);
        vv.setTop(drawView.getWidth() / 2);
        PopupMenu popup = new PopupMenu(this.activity, vv);
        popup.setGravity(Gravity.TOP);
        popup.getMenuInflater().inflate(R.menu.edit_item, popup.getMenu());
        boolean bLast = index == canvas.getAllItem().size() - 1;
        boolean bFirst = index == 0;
        boolean isText = selected instanceof TextItem;
        if (bFirst) popup.getMenu().removeItem(R.id.menu_down);
        if (bLast) popup.getMenu().removeItem(R.id.menu_up);
        // Only text items can be edited, so the edit entry is dropped for every other item.
        if (!isText) popup.getMenu().removeItem(R.id.menu_edit);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.menu_up:
                        moveItemUp(selected);
                        break;
                    case R.id.menu_style_color:
                        showStyleSettings(selected);
                        break;
                    case R.id.menu_delete:
                        canvas.removeItem(selected, false);
                        break;
                    case R.id.menu_edit:
                        editItem(selected);
                        break;
                    case R.id.menu_down:
                        moveItemDown(selected);
                        break;
                }
                return true;
            }
        });
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            public void onDismiss(PopupMenu menu) {
                drawView.removeView(vv);
            }
        });
        popup.show();
    }

    /**
     * Only TextItem has an editor; any other selection is ignored.
     */
    private void editItem(Selectable selected) {
        if (selected instanceof TextItem) {
            editTextItem((TextItem) selected);
        }
    }

    /**
     * The stored preference is the source of truth: it is flipped, saved, then applied to the
     * view, so the setting survives a restart.
     */
    private void toggleMagnifier() {
        boolean magnifierState = !PenPreferences.isZoomEnabled(this.activity);
        PenPreferences.setZoomEnabled(this.activity, magnifierState);
        this.drawView.setMagnifier(magnifierState);
    }

    private void moveItemDown(Selectable selected) {
        canvas.moveDown(selected);
    }

    private void moveItemUp(Selectable selected) {
        canvas.moveUp(selected);
    }

    /**
     * canvas.redo returns the index of the item to select, or -1. On -1 the selection is cleared
     * only if the previously selected item has left the list, so the router never keeps a removed
     * item. An index equal to the list size selects nothing: for example, an index of 3 with 3
     * items gives a null selection. The change is then committed.
     */
    private void redo() {
        Selectable selected = gestureRouter.getSelected();
        int selIndex = canvas.redo(selected);
        if (selIndex == -1 && selected != null && canvas.getAllItem().indexOf(selected) == -1) {
            gestureRouter.select(null, true);
        }
        if (selIndex != -1) {
            List<Selectable> allItems = canvas.getAllItem();
            Selectable nextItem = null;
            if (selIndex < allItems.size()) {
                nextItem = allItems.get(selIndex);
            }
            gestureRouter.select(nextItem, true);
        }
        canvas.commit();
    }

    /**
     * Edit mode keeps the current selection, because setEditingMode clears it only when leaving
     * edit mode. The pen becomes NO, so touches select items rather than draw.
     */
    private void setNoneTool() {
        this.setEditingMode(true);
        this.canvas.setPen(PenType.NO);
        this.canvas.setShape(ShapeType.HAND_WRITE);
        // Always use menu_edit when setting to NO tool
        selectedToolId = R.id.menu_edit;
    }

    /**
     * Switching to any drawing tool clears the selection, so a popup change made afterwards
     * applies only to the canvas and not to a stale item.
     */
    private void setEditingMode(boolean state) {
        this.drawView.setEditMode(state);
        if (!state) {
            this.gestureRouter.select(null, false);
        }
    }

    /**
     * With OBJ_ERASER set, the gesture handler in initCanvas deletes each item that a touch hits.
     */
    private void setEraserTool() {
        this.setEditingMode(false);
        this.canvas.setPen(PenType.OBJ_ERASER);
        selectedToolId = R.id.menu_eraser;
    }

    /**
     * Size and color are read per brush type, so brush, marker and airbrush each keep their own
     * size and color.
     */
    private void setBrushTool() {
        this.setEditingMode(false);
        this.canvas.setSize(PenPreferences.getSize(this.activity, PenPreferences.getBrushType(this.activity)));
        this.canvas.setType(PenPreferences.getBrushType(this.activity));
        this.canvas.setPen(PenType.BRUSH);
        this.canvas.setShape(ShapeType.HAND_WRITE);
        this.canvas.setColor(new ColorValue(PenPreferences.getColor(this.activity, PenPreferences.getBrushType(this.activity))));
        selectedToolId = R.id.menu_pen_style;
    }

    private void setTextTool() {
        this.setEditingMode(false);
        this.canvas.setPen(PenType.TEXT);
        this.canvas.setSize(PenPreferences.getTextSize(this.activity));
        this.canvas.setColor(new ColorValue(PenPreferences.getTextColor(this.activity)));
        this.canvas.setFontFamily(PenPreferences.getFontFamily(this.activity));
        this.canvas.setUnderlined(PenPreferences.isTextUnderlined(this.activity));
        boolean bold = PenPreferences.isTextBold(this.activity);
        boolean italic = PenPreferences.isTextItalic(this.activity);
        // Style code from the two flags: bold only gives 1, italic only 2, both 3, neither 0.
        // TextSettingsClickListener computes the same encoding when bold or italic is toggled.
        int fontStyle = 0;
        if (italic) {
            fontStyle = bold ? 3 : 2;
        } else if (bold) {
            fontStyle = 1;
        }
        this.canvas.setFontStyle(fontStyle);
        selectedToolId = R.id.menu_text;
    }

    private void showEraserSettings() {
    }

    /**
     * A toggle: if the pen popup is showing, this call closes it and returns. Otherwise it closes
     * the text popup and the color picker, then builds a new pen popup whose controls write to the
     * canvas, PenPreferences and any selected pen item.
     */
    private void showPenSettings() {
        View dpv;
        if (this.penPopup != null && this.penPopup.isShowing()) {
            this.penPopup.dismiss();
            this.penPopup = null;
            return;
        }
        if (this.textPopup != null && this.textPopup.isShowing()) {
            this.textPopup.dismiss();
            this.textPopup = null;
        }
        if (this.colorPopup != null && this.colorPopup.isShowing()) {
            this.colorPopup.dismiss();
            this.colorPopup = null;
        }
        LayoutInflater layoutInflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dpv = layoutInflater.inflate(R.layout.sp_pen_settings, null);
        this.penPopup = new PopupWindow(this.activity);
        this.penPopup.setContentView(dpv);
        // -2 is WRAP_CONTENT for both dimensions, which PopupWindow uses in place of the absolute
        // 1x1 size set next, so the popup wraps its content.
        this.penPopup.setWindowLayoutMode(-2, -2);
        this.penPopup.setHeight(1);
        this.penPopup.setWidth(1);
        final SeekBar penSizeBar = dpv.findViewById(R.id.brush_size);
        PenSizeView penview = dpv.findViewById(R.id.brush_size_view);
        penview.setSize(PenPreferences.getSize(this.activity, PenPreferences.getBrushType(this.activity)));
        penview.setColor(PenPreferences.getColor(this.activity, PenPreferences.getBrushType(this.activity)));
        // One listener serves every button in the popup. It keeps the preview, the popup view and
        // the seek bar so that switching brush type can refresh all three.
        PenSettingsClickListener closeListener = new PenSettingsClickListener(this, penview, dpv, penSizeBar);
        dpv.findViewById(R.id.close).setOnClickListener(closeListener);
        dpv.findViewById(R.id.btn1).setOnClickListener(closeListener);
        dpv.findViewById(R.id.btn2).setOnClickListener(closeListener);
        dpv.findViewById(R.id.btn3).setOnClickListener(closeListener);
        dpv.findViewById(R.id.btn4).setOnClickListener(closeListener);
        dpv.findViewById(R.id.btn5).setOnClickListener(closeListener);
        dpv.findViewById(R.id.btn6).setOnClickListener(closeListener);
        dpv.findViewById(R.id.btn7).setOnClickListener(closeListener);
        dpv.findViewById(R.id.btn8).setOnClickListener(closeListener);
        dpv.findViewById(R.id.brush).setOnClickListener(closeListener);
        dpv.findViewById(R.id.marker).setOnClickListener(closeListener);
        dpv.findViewById(R.id.airbrush).setOnClickListener(closeListener);
        // The bar runs 0 to 60 and maps to pen sizes 1 to 61 by adding one; a stored size of 6
        // shows as progress 5.
        penSizeBar.setMax(60);
        penSizeBar.setProgress(PenPreferences.getSize(this.activity, PenPreferences.getBrushType(this.activity)) - 1);
        penSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser2) {
                // Only user drags are handled. setProgress calls from the brush-type buttons are
                // ignored here, so they do not write the size back to the preferences.
                if (fromUser2) {
                    int size = progress + 1;
                    penview.setSize(size);
                    canvas.setSize(size);
                    PenPreferences.setSize(DrawToolPlugin.this.activity, PenPreferences.getBrushType(DrawToolPlugin.this.activity), size);
                    // applyPenToItem reads the size just stored, so the preference must be written
                    // before this call.
                    applyPenToItem();
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        updateBrushButtons(this.activity, dpv);
        updateColorButtons(PenPreferences.getColor(this.activity, PenPreferences.getBrushType(this.activity)), dpv);
        // Closing the pen popup also closes a color picker it opened.
        this.penPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                if (colorPopup != null && colorPopup.isShowing()) {
                    colorPopup.dismiss();
                    colorPopup = null;
                }
            }
        });
        // showAsDropDown puts the popup below the anchor, so a y offset of minus the height plus
        // 50 lifts it to 50 px below drawView's top. With a height of 1000 the offset is -950.
        this.penPopup.showAsDropDown(drawView, 50, -this.drawView.getHeight() + 50);
        // Drag the popup with the finger
        dpv.setOnTouchListener(new View.OnTouchListener() {
            int downX;
            int downY;
            int offsetX;
            int offsetY;

            // A down event (action 0) records the touch point inside the popup. A move event
            // (action 2) places the popup's corner at the raw screen point minus that offset, so
            // the same spot stays under the finger. A down at (20, 30) and a move to raw (300,
            // 400) puts the popup at (280, 370). Sizes of -1 keep the current size, and every
            // event is consumed.
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == 0) {
                    this.downX = (int) event.getX();
                    this.downY = (int) event.getY();
                    return true;
                } else if (action != 2) {
                    return true;
                } else {
                    this.offsetX = ((int) event.getRawX()) - this.downX;
                    this.offsetY = ((int) event.getRawY()) - this.downY;
                    penPopup.update(this.offsetX, this.offsetY, -1, -1, true);
                    return true;
                }
            }
        });
    }

    /**
     * Opens the popup that matches the item type; any other type opens nothing.
     */
    private void showStyleSettings(Selectable selected) {
        if (selected instanceof TextItem) {
            showTextSettings();
        }
        else if (selected instanceof PenItem) {
            showPenSettings();
        }
    }

    /**
     * Unlike showPenSettings, this closes the pen popup and the color picker before testing its
     * own popup, then toggles: a showing text popup is closed and the call returns.
     */
    private void showTextSettings() {
        View dpv;
        if (this.penPopup != null && this.penPopup.isShowing()) {
            this.penPopup.dismiss();
            this.penPopup = null;
        }
        if (this.colorPopup != null && this.colorPopup.isShowing()) {
            this.colorPopup.dismiss();
            this.colorPopup = null;
        }
        if (this.textPopup != null && this.textPopup.isShowing()) {
            this.textPopup.dismiss();
            this.textPopup = null;
            return;
        }
        LayoutInflater layoutInflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dpv = layoutInflater.inflate(R.layout.sp_text_settings, null);
        this.textPopup = new PopupWindow(this.activity);
        this.textPopup.setContentView(dpv);
        this.textPopup.setWindowLayoutMode(-2, -2);
        this.textPopup.setHeight(1);
        this.textPopup.setWidth(1);

        // Get font families from FontRepository
        final Spinner fontSpinner = dpv.findViewById(R.id.fonts);
        // The spinner names are built from this list in the same order, so a spinner position
        // indexes both fontNames and fonts.
        final List<FontRepository.FontEntry> fonts = FontRepository.getFonts();

        TextSettingsClickListener closeListener = new TextSettingsClickListener(this, dpv, fontSpinner, fonts);
        dpv.findViewById(R.id.close).setOnClickListener(closeListener);
        dpv.findViewById(R.id.btn1).setOnClickListener(closeListener);
        dpv.findViewById(R.id.btn2).setOnClickListener(closeListener);
        dpv.findViewById(R.id.btn3).setOnClickListener(closeListener);
        dpv.findViewById(R.id.btn4).setOnClickListener(closeListener);
        dpv.findViewById(R.id.btn5).setOnClickListener(closeListener);
        dpv.findViewById(R.id.btn6).setOnClickListener(closeListener);
        dpv.findViewById(R.id.btn7).setOnClickListener(closeListener);
        dpv.findViewById(R.id.btn8).setOnClickListener(closeListener);
        dpv.findViewById(R.id.bold).setOnClickListener(closeListener);
        dpv.findViewById(R.id.italic).setOnClickListener(closeListener);
        dpv.findViewById(R.id.underlined).setOnClickListener(closeListener);
        dpv.findViewById(R.id.align_left).setOnClickListener(closeListener);
        dpv.findViewById(R.id.align_center).setOnClickListener(closeListener);
        dpv.findViewById(R.id.align_right).setOnClickListener(closeListener);

        final List<String> fontNames = new ArrayList<>();
        for (int i = 0; i < fonts.size(); i++) {
            FontRepository.FontEntry entry = fonts.get(i);
            String typeface = entry.family;
            fontNames.add(typeface);
        }
        ArrayAdapter<String> adapter = new FontSpinnerAdapter(this.activity, android.R.layout.simple_spinner_item, fontNames);
        fontSpinner.setAdapter(adapter);
        // -1 when the saved family is not among the repository fonts. In that case no initial
        // selection or style-button update is made here.
        int index = fontNames.indexOf(PenPreferences.getFontFamily(this.activity));
        if (index != -1) {
            fontSpinner.setSelection(index);
            updateStyleButtons(dpv, index, fonts);
        }
        updateColorButtons(PenPreferences.getTextColor(this.activity), dpv);
        updateAlignButtons(dpv);
        refreshFontView(dpv);
        fontSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            private boolean initialSelection = true;

            // The chosen family is stored, applied to the canvas and given to a selected text item
            // together with the current style. The spinner's initial callback is ignored when the
            // saved family is not in the list, so the saved family is kept.
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (initialSelection) {
                    initialSelection = false;
                    // When the saved family was found, the first callback falls through and
                    // applies that same family again, including to a selected text item.
                    if (index == -1) {
                        return;
                    }
                }
                canvas.setFontFamily(fontNames.get(position));
                PenPreferences.setFontFamily(activity, fontNames.get(position));
                updateStyleButtons(dpv, position, fonts);
                Selectable selected = gestureRouter.getSelected();
                // The item gets the new family together with the canvas's current style code, so
                // bold and italic are kept.
                if (selected != null && selected instanceof TextItem) {
                    ((TextItem) selected).setFont(fontNames.get(position), canvas.getFontStyle());
                }                
                refreshFontView(dpv);
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        SeekBar textSizeBar = dpv.findViewById(R.id.brush_size);
        // The bar runs 0 to 68 and maps to text sizes 2 to 70 by adding two; a stored size of 12
        // shows as progress 10.
        textSizeBar.setMax(68);
        textSizeBar.setProgress(PenPreferences.getTextSize(this.activity) - 2);
        textSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser2) {
                if (fromUser2) {
                    int size = progress + 2;
                    canvas.setSize(size);
                    PenPreferences.setTextSize(DrawToolPlugin.this.activity, size);
                    Selectable selected = gestureRouter.getSelected();
                    // A selected text item is resized as the user drags, using the size just set
                    // on the canvas.
                    if (selected != null && selected instanceof TextItem) {
                        ((TextItem) selected).setSize(canvas.getSize());
                    }                
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Closing the text popup also closes a color picker it opened.
        textPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                if (colorPopup != null && colorPopup.isShowing()) {
                    colorPopup.dismiss();
                    colorPopup = null;
                }
            }
        });
        this.textPopup.showAsDropDown(this.drawView, 50, -this.drawView.getHeight() + 50);
        // Drag the popup with the finger
        dpv.setOnTouchListener(new View.OnTouchListener() {
            int downX;
            int downY;
            int offsetX;
            int offsetY;

            // Same drag logic as the pen popup: a down event (0) records the touch offset and a
            // move event (2) repositions the popup. Here every event returns true from one place.
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == 0) {
                    this.downX = (int) event.getX();
                    this.downY = (int) event.getY();
                } else if (action == 2) {
                    this.offsetX = ((int) event.getRawX()) - this.downX;
                    this.offsetY = ((int) event.getRawY()) - this.downY;
                    textPopup.update(this.offsetX, this.offsetY, -1, -1, true);
                }
                return true;
            }
        });
    }

    /**
     * Mirrors redo: canvas.undo returns the index to select or -1, a removed selection is cleared,
     * an index past the end selects nothing, and the change is committed.
     */
    private void undo() {
        Selectable selected = gestureRouter.getSelected();
        int selIndex = canvas.undo(selected);
        if (selIndex == -1 && selected != null && canvas.getAllItem().indexOf(selected) == -1) {
            gestureRouter.select(null, true);
        }
        if (selIndex != -1) {
            List<Selectable> allItems = canvas.getAllItem();
            Selectable nextItem = null;
            if (selIndex < allItems.size()) {
                nextItem = allItems.get(selIndex);
            }
            gestureRouter.select(nextItem, true);
        }
        canvas.commit();
    }

    /**
     * Marks the stored alignment's button with its selected icon and the other two with normal
     * icons; any other alignment value leaves all three icons unchanged.
     */
    final void updateAlignButtons(View popupView) {
        ImageView imageView = (ImageButton) popupView.findViewById(R.id.align_left);
        ImageView imageView2 = (ImageButton) popupView.findViewById(R.id.align_center);
        ImageView imageView3 = (ImageButton) popupView.findViewById(R.id.align_right);
        switch (PenPreferences.getTextAlign(this.activity)) {
            case LEFT:
                imageView.setImageResource(R.drawable.align_left_sel);
                imageView2.setImageResource(R.drawable.align_center);
                imageView3.setImageResource(R.drawable.align_right);
                return;
            case CENTER:
                imageView.setImageResource(R.drawable.align_left);
                imageView2.setImageResource(R.drawable.align_center_sel);
                imageView3.setImageResource(R.drawable.align_right);
                return;
            case RIGHT:
                imageView.setImageResource(R.drawable.align_left);
                imageView2.setImageResource(R.drawable.align_center);
                imageView3.setImageResource(R.drawable.align_right_sel);
                return;
            default:
                return;
        }
    }

    /**
     * Puts a check mark on the preset button whose background color equals color. When none
     * matches, the mark goes on the eighth button, which opens the picker, so a custom color shows
     * as selected there. Buttons whose background is not a ColorDrawable are left as they are.
     */
    final void updateColorButtons(int color, View popupView) {
        int[] colors = {
                R.id.btn1, R.id.btn2, R.id.btn3,
                R.id.btn4, R.id.btn5, R.id.btn6,
                R.id.btn7, R.id.btn8
        };
        boolean isHandled = false;
        // The first seven buttons are preset colors, the last one opens the color picker
        for (int i = 0; i < 7; i++) {
            ImageButton btn = popupView.findViewById(colors[i]);
            Drawable tagDrawable = btn.getBackground();
            if (tagDrawable instanceof ColorDrawable) {
                int tagColor = ((ColorDrawable) tagDrawable).getColor();
                if (color == tagColor) {
                    btn.setImageResource(R.drawable.done);
                    isHandled = true;
                } else {
                    btn.setImageDrawable(null);
                }
            }
        }
        ImageButton btn8 = popupView.findViewById(colors[7]);
        if (isHandled) {
            btn8.setImageDrawable(null);
        } else {
            btn8.setImageResource(R.drawable.done);
        }
    }

    final void refreshFontView(View aV) {
        FontView fontView = aV.findViewById(R.id.font_view);
        fontView.refresh();
    }

    /**
     * Pushes the stored size, color and brush type of the current type onto a selected pen item.
     * Values come from PenPreferences rather than the canvas, so callers store them first. Any
     * other selection is left untouched.
     */
    final void applyPenToItem() {
        Selectable selected = this.gestureRouter.getSelected();
        if (selected != null && selected instanceof PenItem) {
            String brushType = PenPreferences.getBrushType(activity);
            int newSize = PenPreferences.getSize(activity, brushType);
            int newColor = PenPreferences.getColor(activity, brushType);
            PenItem pen = (PenItem) selected;
            pen.setColor(new ColorValue(newColor));
            pen.setBrushType(brushType);
            pen.setSize(newSize);
            canvas.refresh();
        }
    }

    /**
     * The underline icon is always updated. Bold and italic are updated only for a real spinner
     * position; getSelectedItemPosition gives -1 when nothing is selected.
     */
    final void updateStyleButtons(View popupView, int fontIndex, List<FontRepository.FontEntry> fonts) {
        ImageButton boldButton = (ImageButton) popupView.findViewById(R.id.bold);
        ImageButton italicButton = (ImageButton) popupView.findViewById(R.id.italic);
        ImageButton underlinedButton = (ImageButton) popupView.findViewById(R.id.underlined);

        if (PenPreferences.isTextUnderlined(activity)) {
            underlinedButton.setImageResource(R.drawable.underlined_sel);
        } else {
            underlinedButton.setImageResource(R.drawable.underlined);
        }

        // For bold button
        if (fontIndex != -1) {
            boldButton.setVisibility(View.VISIBLE);
            if (PenPreferences.isTextBold(activity))
                boldButton.setImageResource(R.drawable.bold_sel);
            else
                boldButton.setImageResource(R.drawable.bold);
        }

        // For italic button
        if (fontIndex != -1) {
            italicButton.setVisibility(View.VISIBLE);
            if (PenPreferences.isTextItalic(activity))
                italicButton.setImageResource(R.drawable.italic_sel);
            else
                italicButton.setImageResource(R.drawable.italic);
        }
    }

    /**
     * Matches the stored type string; any other value leaves all three icons unchanged.
     */
    final void updateBrushButtons(Activity activity, View popupView) {
        ImageView imageView = (ImageButton) popupView.findViewById(R.id.brush);
        ImageView imageView2 = (ImageButton) popupView.findViewById(R.id.marker);
        ImageView imageView3 = (ImageButton) popupView.findViewById(R.id.airbrush);
        String brushType = PenPreferences.getBrushType(activity);
        switch (brushType) {
            case "brush":
                imageView.setImageResource(R.drawable.brush_sel);
                imageView2.setImageResource(R.drawable.marker);
                imageView3.setImageResource(R.drawable.airbrush);
                return;
            case "marker":
                imageView.setImageResource(R.drawable.brush);
                imageView2.setImageResource(R.drawable.marker_sel);
                imageView3.setImageResource(R.drawable.airbrush);
                return;
            case "airbrush":
                imageView.setImageResource(R.drawable.brush);
                imageView2.setImageResource(R.drawable.marker);
                imageView3.setImageResource(R.drawable.airbrush_sel);
                return;
            default:
                return;
        }
    }

    /**
     * Builds the DrawView on the given ground bitmap, with an initializer that loads brush
     * settings and the saved tool into the canvas. It then wires gesture handling, adds the view
     * to the container, and restores the saved tool and the magnifier state.
     */
    public void initCanvas(RelativeLayout container, Bitmap ground,
                           UndoManager.StateListener changedListener) {
        DrawInitializer initializer = new DrawInitializer() {
            @Override
            public void initialize(DrawCanvas canvas) {
                canvas.setSize(PenPreferences.getSize(activity, PenPreferences.getBrushType(activity)));
                canvas.setType(PenPreferences.getBrushType(activity));
                canvas.setPen(PenType.BRUSH);
                canvas.setShape(ShapeType.HAND_WRITE);
                canvas.setColor(new ColorValue(PenPreferences.getColor(activity, PenPreferences.getBrushType(activity))));
                canvas.setZoomerScale(settings.zoomerScale);

                // Restore the tool saved in preferences
                switch (PenPreferences.getPen(activity)) {
                    case NO:
                        setNoneTool();
                        break;
                    case TEXT:
                        setTextTool();
                        break;
                    case BRUSH:
                        setBrushTool();
                        break;
                    case OBJ_ERASER:
                        setEraserTool();
                        break;
                    default:
                        setNoneTool();
                        break;
                }
            }
        };
        this.drawView = new DrawView(this.activity, ground, true, initializer, null, changedListener);
        // canvas and drawView refer to the same object from here on.
        this.canvas = this.drawView;
        GestureRouter.GestureListener handler = new GestureRouter.GestureListener() {
            // With the eraser, any hit item is deleted. Otherwise a double press on the item that
            // is already selected opens the item menu.
            public void onItemTouched(DrawCanvas canvas, Selectable item, boolean isHit, boolean isDoublePress) {
                if (canvas.getPen() == PenType.OBJ_ERASER && isHit) {
                    canvas.removeItem(item, false);
                    canvas.refresh();
                } else if (isHit && item == gestureRouter.getSelected() && isDoublePress) {
                    showItemMenu(item);
                }
            }

            // With the text tool, a tap on empty canvas opens the editor for a new text item at
            // the tap point.
            public void onCanvasTouched(DrawCanvas canvas, float x, float y) {
                if (DrawToolPlugin.this.canvas.getPen() == PenType.TEXT) {
                    showTextEditor(null, x, y);
                } else {
                    DrawToolPlugin.this.canvas.getPen();
                }
            }
        };
        this.gestureRouter = new GestureRouter(this.drawView, handler);
        TouchDetector touchDetector = new TouchDetector(this.activity.getApplicationContext(), this.gestureRouter);
        this.drawView.setDefaultTouchDetector(touchDetector);
        // -1 for width and height is MATCH_PARENT, so the drawing fills the container.
        container.addView(this.drawView, -1, -1);
        // Restore the tool saved in preferences
        switch (PenPreferences.getPen(activity)) {
            case NO:
                setNoneTool();
                break;
            case TEXT:
                setTextTool();
                break;
            case BRUSH:
                setBrushTool();
                break;
            case OBJ_ERASER:
                setEraserTool();
                break;
            default:
                setNoneTool();
                break;
        }
        this.drawView.setMagnifier(PenPreferences.isZoomEnabled(this.activity));
    }

    /**
     * When b is true, the current page's bitmap is loaded and passed to initCanvas; otherwise null
     * is passed. The state listener stores the undo and redo flags and refreshes the menus so
     * prepareMenu can show them.
     */
    @Override
    public boolean applyToLayout(FrameLayout fl, RelativeLayout rl, boolean b, boolean b1, float v) {
        Bitmap bb = null;

        if (b) {
            bb = Document.getInstance().getPage(Document.getCurrentPage()).getBitmap(rl.getContext(), false, false);
        }
        // Initialize the canvas with callback for state changes
        initCanvas(rl, bb, new UndoManager.StateListener() {
            @Override
            public void onStateChanged(boolean canUndoState, boolean canRedoState) {
                DrawToolPlugin.this.canUndo = canUndoState;
                DrawToolPlugin.this.canRedo = canRedoState;
                activity.refreshMenus(); // Trigger menu update
            }
        });

        activity.refreshMenus();

        return false;
    }

    @Override
    public void release() {
    }

    @Override
    public int getLabelRes() {
        return R.menu.sp_draw_abar;
    }

    @Override
    public    int getIconRes() {
        // Supplies a menu resource rather than a drawable.
        return R.menu.sp_draw;
    }

    @Override
    public int getMode() {
        // Supplies the toolbar menu resource.
        return R.menu.sp_draw_tbar;
    }

    @Override
    public ResultCode checkAvailability(DrawActivity act) {
        // Stores the activity for all later calls. A saved eraser or no-tool choice is replaced by
        // brush, so a session never starts in either of those two.
        activity = act;
        if (PenPreferences.getPen(activity) == PenType.OBJ_ERASER ||
                PenPreferences.getPen(activity) == PenType.NO) {
            PenPreferences.setPen(activity, PenType.BRUSH);
        }

        // The activity is kept in the inherited filter field only when it handles options menus.
        if (activity instanceof OptionsMenuHandler)
            filter = (OptionsMenuHandler) act;

        return ResultCode.RET_OK;
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        // Delegates to the canvas, which exists only after applyToLayout.
        canvas.restoreState(savedInstanceState);
    }

    @Override
    public void saveState(Bundle state) {
        canvas.onSaveInstanceState(state);
    }

    @Override
    public boolean isSupportedMode(int modeId) {
        // Handles toolbar taps. Tool ids return true; undo, redo, the magnifier and unknown ids
        // return false. Choosing a tool saves it as the pen in PenPreferences and refreshes the
        // menus so the icons follow selectedToolId.
        switch (modeId) {
            case R.id.menu_edit:
                // Always set to NO tool if edit selected
                setNoneTool();
                PenPreferences.setPen(activity, PenType.NO);
                activity.refreshMenus();
                return true;

            case R.id.menu_undo:
                undo();
                activity.refreshMenus();
                return false;

            case R.id.menu_redo:
                redo();
                activity.refreshMenus();
                return false;

            case R.id.menu_text:
                // Only show properties if already selected, otherwise set tool
                if (selectedToolId == modeId) {
                    showTextSettings();
                } else {
                    setTextTool();
                    PenPreferences.setPen(activity, PenType.TEXT);
                    activity.refreshMenus();
                }
                return true;

            case R.id.menu_pen_style:
                if (selectedToolId == modeId) {
                    showPenSettings();
                } else {
                    setBrushTool();
                    PenPreferences.setPen(activity, PenType.BRUSH);
                    activity.refreshMenus();
                }
                return true;

            case R.id.menu_eraser:
                if (selectedToolId == modeId) {
                    showEraserSettings();
                } else {
                    setEraserTool();
                    PenPreferences.setPen(activity, PenType.OBJ_ERASER);
                    activity.refreshMenus();
                }
                return true;
            case R.id.magnifier:
                toggleMagnifier();
                activity.refreshMenus();
                return false;
        }
        return false;
    }

    @Override
    public boolean isValidPath(String aPath) {
        // Renders the drawing and writes it as a JPEG to the given path, at the quality from
        // Preferences. Any Throwable makes the method return false.
        Bitmap bb = drawView.renderBitmap(true);
        try {
            FileOutputStream out = new FileOutputStream(new File(aPath));
            bb.compress(Bitmap.CompressFormat.JPEG, Preferences.getQuality(activity), out);
            out.close();
        } catch (Throwable t) {
            return false;
        }
        return true;
    }

    @Override
    public boolean writeTo(FileOutputStream file) {
        // Renders the drawing and writes it as a PNG to the caller's stream, which this method
        // leaves open. Android ignores the quality argument for PNG.
        Bitmap bb = drawView.renderBitmap(false);
        try {
            bb.compress(Bitmap.CompressFormat.PNG, Preferences.getQuality(activity), file);
        } catch (Throwable t) {
            return false;
        }
        return true;
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void prepareMenu(Menu menu) {
        if (menu == null) return;

        // Update normal and selected icons for the tool menu items
        for (int i = 0; i < toolIconIds.length / 3; i++) {
            int id = toolIconIds[i * 3];
            MenuItem item = menu.findItem(id);
            if (item != null) {
                if (id == selectedToolId) {
                    item.setIcon(toolIconIds[i * 3 + 2]); // selected
                } else {
                    item.setIcon(toolIconIds[i * 3 + 1]); // normal
                }
            }
        }

        // Enable/disable undo/redo and set their icons
        MenuItem undoItem = menu.findItem(R.id.menu_undo);
        MenuItem redoItem = menu.findItem(R.id.menu_redo);
        if (undoItem != null) {
            undoItem.setEnabled(canUndo);
            if (canUndo) {
                undoItem.setIcon(R.drawable.undo);
            } else {
                // A disabled undo or redo item gets a transparent icon, so it looks absent while
                // keeping its slot.
                undoItem.setIcon(new ColorDrawable(Color.TRANSPARENT));
            }
        }
        if (redoItem != null) {
            redoItem.setEnabled(canRedo);
            if (canRedo) {
                redoItem.setIcon(R.drawable.redo);
            } else {
                redoItem.setIcon(new ColorDrawable(Color.TRANSPARENT));
            }
        }

        MenuItem magnifierItem = menu.findItem(R.id.magnifier);
        if (magnifierItem != null) {
            // The check state comes from the view, which toggleMagnifier and initCanvas keep in
            // line with the preference.
            magnifierItem.setChecked(drawView.isMagnifier());
        }
    }
}
