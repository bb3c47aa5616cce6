/*
 * refresh() reads the text settings from PenPreferences and applies them to this TextView, so the
 * family name appears in that family. It has to be called again after the settings change.
 */
package com.calroren.superpainter;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import app.draw.toolbar.PenPreferences;

/**
 * Preview of the text settings panel: the font family name drawn with the stored text font,
 * style, size, color, underline and alignment.
 */
public class FontView extends TextView {

    public FontView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void refresh() {
        Context context = getContext();
        String family = PenPreferences.getFontFamily(context);
        // The bold and italic bits are ORed, so both together give Typeface.BOLD_ITALIC and
        // neither gives NORMAL.
        int style = (PenPreferences.isTextBold(context) ? Typeface.BOLD : 0)
                | (PenPreferences.isTextItalic(context) ? Typeface.ITALIC : 0);
        setText(family);
        setTypeface(Typeface.create(family, style));
        // The stored size is applied in pixels, not as scaled sp.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, PenPreferences.getTextSize(context));
        setTextColor(PenPreferences.getTextColor(context));
        if (PenPreferences.isTextUnderlined(context)) {
            // Only the underline bit is set or cleared; the other paint flags are kept.
            setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        } else {
            setPaintFlags(getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        }
        switch (PenPreferences.getTextAlign(context)) {
            case CENTER:
                setGravity(Gravity.CENTER);
                break;
            case RIGHT:
                setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                break;
            // Any alignment other than CENTER or RIGHT falls back to left, centred vertically.
            default:
                setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                break;
        }
    }
}
