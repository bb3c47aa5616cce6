/*
 * Spinner adapter over font family names that shows the closed spinner and each dropdown row in
 * the family it names. Both view methods let ArrayAdapter inflate or reuse the row, then styled
 * applies that family's NORMAL typeface; a row that is not a TextView is returned unchanged.
 */
package app.draw.toolbar;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Font family spinner: each name is shown in its own typeface.
 */
public class FontSpinnerAdapter extends ArrayAdapter<String> {

    public FontSpinnerAdapter(Context context, int resource, List<String> families) {
        super(context, resource, families);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    private View styled(View view, int position) {
        // Set on every call, so a recycled row never keeps the previous family.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(Typeface.create(getItem(position), Typeface.NORMAL));
        }
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return styled(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return styled(super.getDropDownView(position, convertView, parent), position);
    }
}
