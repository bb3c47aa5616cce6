/*
 * Handles every button in the pen settings popup: three brush types, seven preset colors, the
 * picker button and close. It keeps the popup's preview, view and size bar so each change updates
 * the canvas, PenPreferences, the popup and any selected pen item together.
 */
package app.draw.toolbar;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.SeekBar;

import com.calroren.superpainter.PenSizeView;
import com.zenvetec.mdscan.R;

class PenSettingsClickListener implements View.OnClickListener {
    final DrawToolPlugin plugin;
    final PenSizeView penView;
    final View popupView;
    final SeekBar sizeBar;

    PenSettingsClickListener(DrawToolPlugin drawToolPlugin, PenSizeView penSizeView, View view, SeekBar seekBar) {
        this.plugin = drawToolPlugin;
        this.penView = penSizeView;
        this.popupView = view;
        this.sizeBar = seekBar;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.airbrush:
                // The type is stored first. Every later read goes through getBrushType, so the
                // canvas, buttons, preview and bar all pick up the color and size stored for
                // airbrush.
                PenPreferences.setBrushType(this.plugin.activity, "airbrush");
                this.plugin.canvas.setType("airbrush");
                this.plugin.canvas.setColor(new ColorValue(PenPreferences.getColor(this.plugin.activity, PenPreferences.getBrushType(this.plugin.activity))));
                this.plugin.canvas.setSize(PenPreferences.getSize(this.plugin.activity, PenPreferences.getBrushType(this.plugin.activity)));
                this.plugin.updateBrushButtons(this.plugin.activity, this.popupView);
                this.plugin.updateColorButtons(PenPreferences.getColor(this.plugin.activity, PenPreferences.getBrushType(this.plugin.activity)), this.popupView);
                this.penView.setColor(PenPreferences.getColor(this.plugin.activity, PenPreferences.getBrushType(this.plugin.activity)));
                this.penView.setSize(PenPreferences.getSize(this.plugin.activity, PenPreferences.getBrushType(this.plugin.activity)));
                // Progress is the size minus one; a stored size of 12 gives 11. This is a
                // setProgress call from code, so the bar's listener does not store the size again.
                this.sizeBar.setProgress(PenPreferences.getSize(this.plugin.activity, PenPreferences.getBrushType(this.plugin.activity)) - 1);
                this.plugin.applyPenToItem();
                return;
            case R.id.brush:
                // Same sequence as airbrush, with the stored settings of brush.
                PenPreferences.setBrushType(this.plugin.activity, "brush");
                this.plugin.canvas.setType("brush");
                this.plugin.canvas.setColor(new ColorValue(PenPreferences.getColor(this.plugin.activity, PenPreferences.getBrushType(this.plugin.activity))));
                this.plugin.canvas.setSize(PenPreferences.getSize(this.plugin.activity, PenPreferences.getBrushType(this.plugin.activity)));
                this.plugin.updateBrushButtons(this.plugin.activity, this.popupView);
                this.plugin.updateColorButtons(PenPreferences.getColor(this.plugin.activity, PenPreferences.getBrushType(this.plugin.activity)), this.popupView);
                this.penView.setColor(PenPreferences.getColor(this.plugin.activity, PenPreferences.getBrushType(this.plugin.activity)));
                this.penView.setSize(PenPreferences.getSize(this.plugin.activity, PenPreferences.getBrushType(this.plugin.activity)));
                this.sizeBar.setProgress(PenPreferences.getSize(this.plugin.activity, PenPreferences.getBrushType(this.plugin.activity)) - 1);
                this.plugin.applyPenToItem();
                return;
            case R.id.close:
                // Closes the pen popup and clears the field so the next tap builds a new one; a
                // color picker it opened is closed too.
                this.plugin.penPopup.dismiss();
                this.plugin.penPopup = null;
                if (this.plugin.colorPopup != null && this.plugin.colorPopup.isShowing()) {
                    this.plugin.colorPopup.dismiss();
                    this.plugin.colorPopup = null;
                    return;
                }
                return;
            case R.id.marker:
                // Same sequence as airbrush, with the stored settings of marker.
                PenPreferences.setBrushType(this.plugin.activity, "marker");
                this.plugin.canvas.setType("marker");
                this.plugin.canvas.setColor(new ColorValue(PenPreferences.getColor(this.plugin.activity, PenPreferences.getBrushType(this.plugin.activity))));
                this.plugin.canvas.setSize(PenPreferences.getSize(this.plugin.activity, PenPreferences.getBrushType(this.plugin.activity)));
                this.plugin.updateBrushButtons(this.plugin.activity, this.popupView);
                this.plugin.updateColorButtons(PenPreferences.getColor(this.plugin.activity, PenPreferences.getBrushType(this.plugin.activity)), this.popupView);
                this.penView.setColor(PenPreferences.getColor(this.plugin.activity, PenPreferences.getBrushType(this.plugin.activity)));
                this.penView.setSize(PenPreferences.getSize(this.plugin.activity, PenPreferences.getBrushType(this.plugin.activity)));
                this.sizeBar.setProgress(PenPreferences.getSize(this.plugin.activity, PenPreferences.getBrushType(this.plugin.activity)) - 1);
                this.plugin.applyPenToItem();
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
                        // A preset's color is read from the button's background. A background that
                        // is not a ColorDrawable does nothing.
                        Drawable drawable = view.getBackground();
                        if (drawable instanceof ColorDrawable) {
                            int pickedColor = ((ColorDrawable) drawable).getColor();
                            this.penView.setColor(pickedColor);
                            this.plugin.canvas.setColor(new ColorValue(pickedColor));
                            // The color is stored only for the current brush type; applyPenToItem
                            // reads it back from there.
                            PenPreferences.setColor(this.plugin.activity, PenPreferences.getBrushType(this.plugin.activity), pickedColor);
                            this.plugin.updateColorButtons(pickedColor, this.popupView);
                            this.penView.setSize(PenPreferences.getSize(this.plugin.activity, PenPreferences.getBrushType(this.plugin.activity)));
                            this.penView.setColor(PenPreferences.getColor(this.plugin.activity, PenPreferences.getBrushType(this.plugin.activity)));
                            this.plugin.applyPenToItem();
                            return;
                        }
                        return;
                    case R.id.btn8:
                        // Opens the picker over drawView, starting from the current brush color.
                        // The dismiss listener clears colorPopup when the picker closes.
                        this.plugin.colorPopup = new ColorPickerPopup(this.plugin.drawView, new PenColorPickListener(this), PenPreferences.getColor(this.plugin.activity, PenPreferences.getBrushType(this.plugin.activity)));
                        this.plugin.colorPopup.setOnDismissListener(new PenColorDismissListener(this));
                        return;
                    default:
                        return;
                }
        }
    }
}
