/*
 * Clears the plugin's colorPopup when the picker opened from the pen popup closes, so later
 * isShowing checks and the next picker start from null.
 */
package app.draw.toolbar;

import android.widget.PopupWindow;

class PenColorDismissListener implements PopupWindow.OnDismissListener {
    final PenSettingsClickListener parent;

    PenColorDismissListener(PenSettingsClickListener penSettingsClickListener) {
        this.parent = penSettingsClickListener;
    }

    @Override
    public void onDismiss() {
        this.parent.plugin.colorPopup = null;
    }
}
