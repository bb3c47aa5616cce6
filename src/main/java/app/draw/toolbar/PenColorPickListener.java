/*
 * Receives a color from the picker opened by the pen popup. It stores the color for the current
 * brush type, applies it to the canvas and preview, and passes it to a selected pen item.
 */
package app.draw.toolbar;

class PenColorPickListener implements ColorPickerPopup.ColorPickListener {
    final PenSettingsClickListener parent;

    PenColorPickListener(PenSettingsClickListener penSettingsClickListener) {
        this.parent = penSettingsClickListener;
    }

    @Override
    public void onColorPicked(int pickedColor) {
        this.parent.plugin.canvas.setColor(new ColorValue(pickedColor));
        // applyPenToItem reads the color from PenPreferences, so it has to be stored here before
        // that call.
        PenPreferences.setColor(this.parent.plugin.activity, PenPreferences.getBrushType(this.parent.plugin.activity), pickedColor);
        this.parent.plugin.updateColorButtons(pickedColor, this.parent.popupView);
        this.parent.penView.setSize(PenPreferences.getSize(this.parent.plugin.activity, PenPreferences.getBrushType(this.parent.plugin.activity)));
        this.parent.penView.setColor(PenPreferences.getColor(this.parent.plugin.activity, PenPreferences.getBrushType(this.parent.plugin.activity)));
        this.parent.plugin.applyPenToItem();
    }
}
