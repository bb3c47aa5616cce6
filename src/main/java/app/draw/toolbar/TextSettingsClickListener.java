/*
 * Handles every button in the text settings popup: three alignments, bold, italic, underline,
 * seven preset colors, the picker button and close. Each change is stored in PenPreferences, set
 * on the canvas so new text uses it, applied to a selected text item, and shown in the popup's
 * buttons and font preview.
 */
package app.draw.toolbar;

import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Spinner;

import com.zenvetec.mdscan.R;

import java.util.List;

/**
 * fonts and fontSpinner are kept so that style changes can pass the spinner's position and font
 * list to updateStyleButtons.
 */
class TextSettingsClickListener implements View.OnClickListener {
    final List fonts;
    final Spinner fontSpinner;
    final DrawToolPlugin plugin;
    final View popupView;

    TextSettingsClickListener(DrawToolPlugin drawToolPlugin, View view, Spinner spinner, List list) {
        this.plugin = drawToolPlugin;
        this.popupView = view;
        this.fontSpinner = spinner;
        this.fonts = list;
    }

    @Override
    public void onClick(View view) {
        int style;
        switch (view.getId()) {
            case R.id.align_left:
                // Each alignment case stores the choice, sets it on the canvas, marks its button,
                // and applies it to a selected text item.
                PenPreferences.setTextAlign(this.plugin.activity, Paint.Align.LEFT);
                this.plugin.canvas.setAlign(Paint.Align.LEFT);
                this.plugin.updateAlignButtons(this.popupView);
                Selectable selected = this.plugin.gestureRouter.getSelected();
                if (selected != null && (selected instanceof TextItem)) {
                    ((TextItem) selected).setAlign(Paint.Align.LEFT);
                    return;
                }
                return;
            case R.id.align_center:
                PenPreferences.setTextAlign(this.plugin.activity, Paint.Align.CENTER);
                this.plugin.canvas.setAlign(Paint.Align.CENTER);
                this.plugin.updateAlignButtons(this.popupView);
                Selectable selected2 = this.plugin.gestureRouter.getSelected();
                if (selected2 != null && (selected2 instanceof TextItem)) {
                    ((TextItem) selected2).setAlign(Paint.Align.CENTER);
                    return;
                }
                return;
            case R.id.align_right:
                PenPreferences.setTextAlign(this.plugin.activity, Paint.Align.RIGHT);
                this.plugin.canvas.setAlign(Paint.Align.RIGHT);
                this.plugin.updateAlignButtons(this.popupView);
                Selectable selected3 = this.plugin.gestureRouter.getSelected();
                if (selected3 != null && (selected3 instanceof TextItem)) {
                    ((TextItem) selected3).setAlign(Paint.Align.RIGHT);
                    return;
                }
                return;
            default:
                switch (view.getId()) {
                    case R.id.bold:
                        // The style code is built from the new bold state and the current italic
                        // flag. Turning bold on gives 3 with italic or 1 without; turning it off
                        // gives 2 or 0. This matches the encoding in setTextTool.
                        boolean wasBold = PenPreferences.isTextBold(this.plugin.activity);
                        PenPreferences.setTextBold(this.plugin.activity, !wasBold);
                        DrawCanvas drawCanvas = this.plugin.canvas;
                        if (!wasBold) {
                            style = PenPreferences.isTextItalic(this.plugin.activity) ? 3 : 1;
                        } else {
                            style = PenPreferences.isTextItalic(this.plugin.activity) ? 2 : 0;
                        }
                        drawCanvas.setFontStyle(style);
                        // getSelectedItemPosition is -1 when the spinner has no selection;
                        // updateStyleButtons then leaves the bold and italic icons alone.
                        this.plugin.updateStyleButtons(this.popupView, this.fontSpinner.getSelectedItemPosition(), this.fonts);
                        Selectable selected4 = this.plugin.gestureRouter.getSelected();
                        // The item is given the canvas's family and new style together, so its
                        // font is rebuilt with both.
                        if (selected4 != null && (selected4 instanceof TextItem)) {
                            ((TextItem) selected4).setFont(this.plugin.canvas.getFontFamily(), this.plugin.canvas.getFontStyle());
                        }
                        this.plugin.refreshFontView(this.popupView);
                        return;
                    case R.id.close:
                        // Closes the text popup and clears the field so the next tap builds a new
                        // one; a color picker it opened is closed too.
                        this.plugin.textPopup.dismiss();
                        this.plugin.textPopup = null;
                        if (this.plugin.colorPopup != null && this.plugin.colorPopup.isShowing()) {
                            this.plugin.colorPopup.dismiss();
                            this.plugin.colorPopup = null;
                            return;
                        }
                        return;
                    case R.id.italic:
                        // Mirrors bold with the roles swapped: turning italic on gives 3 with bold
                        // or 2 without; turning it off gives 1 or 0.
                        boolean wasItalic = PenPreferences.isTextItalic(this.plugin.activity);
                        PenPreferences.setTextItalic(this.plugin.activity, !wasItalic);
                        DrawCanvas drawCanvas2 = this.plugin.canvas;
                        if (!wasItalic) {
                            style = PenPreferences.isTextBold(this.plugin.activity) ? 3 : 2;
                        } else {
                            style = PenPreferences.isTextBold(this.plugin.activity) ? 1 : 0;
                        }
                        drawCanvas2.setFontStyle(style);
                        this.plugin.updateStyleButtons(this.popupView, this.fontSpinner.getSelectedItemPosition(), this.fonts);
                        Selectable selected5 = this.plugin.gestureRouter.getSelected();
                        if (selected5 != null && (selected5 instanceof TextItem)) {
                            ((TextItem) selected5).setFont(this.plugin.canvas.getFontFamily(), this.plugin.canvas.getFontStyle());
                        }
                        this.plugin.refreshFontView(this.popupView);
                        return;
                    case R.id.underlined:
                        // Flips the stored underline flag and applies the new value to the canvas
                        // and a selected text item; the item's font is also reapplied from the
                        // canvas's family and style.
                        boolean newUnderlined = !PenPreferences.isTextUnderlined(this.plugin.activity);
                        PenPreferences.setTextUnderlined(this.plugin.activity, newUnderlined);
                        this.plugin.canvas.setUnderlined(newUnderlined);
                        this.plugin.updateStyleButtons(this.popupView, this.fontSpinner.getSelectedItemPosition(), this.fonts);
                        Selectable selected6 = this.plugin.gestureRouter.getSelected();
                        if (selected6 != null && (selected6 instanceof TextItem)) {
                            ((TextItem) selected6).setFont(this.plugin.canvas.getFontFamily(), this.plugin.canvas.getFontStyle());
                            ((TextItem) selected6).setUnderlined(newUnderlined);
                        }
                        this.plugin.refreshFontView(this.popupView);
                        return;
                    default:
                        switch (view.getId()) {
                            case R.id.btn1:
                            case R.id.btn2:
                            case R.id.btn3:
                            case R.id.btn4:
                            case R.id.btn5:
                            case R.id.btn6:
                            case R.id.btn7:
                                // A preset's color is read from the button's background and
                                // applied to the canvas, the stored text color and a selected text
                                // item. A background that is not a ColorDrawable does nothing.
                                Drawable drawable = view.getBackground();
                                if (drawable instanceof ColorDrawable) {
                                    int pickedColor = ((ColorDrawable) drawable).getColor();
                                    this.plugin.canvas.setColor(new ColorValue(pickedColor));
                                    PenPreferences.setTextColor(this.plugin.activity, pickedColor);
                                    this.plugin.updateColorButtons(pickedColor, this.popupView);
                                    this.plugin.refreshFontView(this.popupView);
                                    Selectable selectedColor = this.plugin.gestureRouter.getSelected();
                                    if (selectedColor != null && (selectedColor instanceof TextItem)) {
                                        ((TextItem) selectedColor).setColor(this.plugin.canvas.getColor());
                                        return;
                                    }
                                    return;
                                }
                                return;
                            case R.id.btn8:
                                // Opens the picker over drawView, starting from the stored text
                                // color. The dismiss listener clears colorPopup when the picker
                                // closes.
                                this.plugin.colorPopup = new ColorPickerPopup(this.plugin.drawView, new FontColorPickListener(this), PenPreferences.getTextColor(this.plugin.activity));
                                this.plugin.colorPopup.setOnDismissListener(new TextColorDismissListener(this));
                                return;
                            default:
                                return;
                        }
                }
        }
    }
}
