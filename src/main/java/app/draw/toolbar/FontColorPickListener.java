/*
 * Receives a color from the picker opened by the text popup's eighth button. It stores the color
 * as the text color, applies it to the canvas and to a selected text item, and refreshes the
 * popup's check marks and font preview.
 */
package app.draw.toolbar;

class FontColorPickListener implements ColorPickerPopup.ColorPickListener {
    final TextSettingsClickListener parent;

    FontColorPickListener(TextSettingsClickListener textSettingsClickListener) {
        this.parent = textSettingsClickListener;
    }

    @Override
    public void onColorPicked(int pickedColor) {
        // The canvas color is set first, because the selected item is then given
        // canvas.getColor().
        this.parent.plugin.canvas.setColor(new ColorValue(pickedColor));
        PenPreferences.setTextColor(this.parent.plugin.activity, pickedColor);
        this.parent.plugin.updateColorButtons(pickedColor, this.parent.popupView);
        this.parent.plugin.refreshFontView(this.parent.popupView);
        Selectable selected = this.parent.plugin.gestureRouter.getSelected();
        if (selected != null && (selected instanceof TextItem)) {
            ((TextItem) selected).setColor(this.parent.plugin.canvas.getColor());
        }
    }
}
