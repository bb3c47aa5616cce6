/*
 * Clears the plugin's colorPopup when the picker opened from the text popup closes, so the next
 * picker starts from null.
 */
package app.draw.toolbar;

import android.widget.PopupWindow;

class TextColorDismissListener implements PopupWindow.OnDismissListener {
    final TextSettingsClickListener parent;

    TextColorDismissListener(TextSettingsClickListener textSettingsClickListener) {
        this.parent = textSettingsClickListener;
    }

    @Override
    public void onDismiss() {
        this.parent.plugin.colorPopup = null;
    }
}
