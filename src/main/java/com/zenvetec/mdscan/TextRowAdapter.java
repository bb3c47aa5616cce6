/*
 * Shows a string array as a list of padded text rows built in code, without a layout file. Each
 * holder's row gets the view id R.id.textView and the shared click listener once, when it is
 * created; binding only swaps the text, so a recycled row keeps its id and listener.
 */
package com.zenvetec.mdscan;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One plain text row per item. A tap hands the row to the listener, which reads the text from its
 * R.id.textView.
 */
public class TextRowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final String[] items;
    private final View.OnClickListener clickListener;

    public TextRowAdapter(String[] items, View.OnClickListener clickListener) {
        this.items = items;
        this.clickListener = clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView row = new TextView(parent.getContext());
        row.setId(R.id.textView);
        // Converts 12 density-independent pixels to pixels, so a screen with density 2.0 gets 24
        // px of padding on every side.
        int padding = (int) (12 * parent.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The same listener serves every row, so it must tell rows apart by the clicked view, not
        // by position.
        row.setOnClickListener(clickListener);
        return new RecyclerView.ViewHolder(row) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(items[position]);
    }

    @Override
    public int getItemCount() {
        // A null array counts as an empty list instead of failing.
        return items == null ? 0 : items.length;
    }
}
