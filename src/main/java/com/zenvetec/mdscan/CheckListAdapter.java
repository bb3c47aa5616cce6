/*
 * Shows an array of strings as checkbox rows in a RecyclerView and records the checked strings in
 * the list the caller passed in, which the adapter changes in place and getSelected returns.
 * onCreateViewHolder inflates a row and builds a CheckHolder, whose listener edits that list on
 * user clicks. onBindViewHolder then sets each row's label and check state from the list. A static
 * updating flag is raised around each setChecked the code makes itself, so the listener ignores
 * those changes.
 */
package com.zenvetec.mdscan;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class CheckListAdapter extends RecyclerView.Adapter {
    private View.OnClickListener clickListener;
    private boolean singleSelect;
    private String[] items;
    /**
     * Holds the checked item texts, matched with equals against items; it is the caller's list
     * object, not a copy.
     */
    private ArrayList selected;
    /**
     * Static, so one flag is shared by every adapter and holder in the process.
     */
    static boolean updating = false;

    public CheckListAdapter(String[] items, ArrayList selected, View.OnClickListener clickListener, boolean singleSelect) {
        this.items = items;
        this.selected = selected;
        this.singleSelect = singleSelect;
        this.clickListener = clickListener;
    }

    public ArrayList getSelected()
    {
    	return selected;
    }
    
    public void bindItem(CheckHolder holder, int pos) {
        holder.getCheckBox().setText(items[pos]);
        // Without the flag, rebinding a recycled row would fire its listener and add or remove
        // that row's text in selected.
        CheckListAdapter.updating = true;
        holder.getCheckBox().setChecked(selected.contains(items[pos]));
        CheckListAdapter.updating = false;
    }


    @Override
    public CheckHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    	int layout2 = R.layout.text_row_item_mc;
    	
        View view = LayoutInflater.from(parent.getContext()).
                inflate(layout2, parent, false);
        return new CheckHolder(view, parent);
    }


    @Override
    public int getItemCount() {
        return items.length;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((CheckHolder) holder, position);
    }


    public class CheckHolder extends RecyclerView.ViewHolder {
        private final CheckBox checkBox;
        private final ViewGroup parent;

        public CheckHolder(final View itemView, final ViewGroup parent) {
            super(itemView);
            this.parent = parent;
            checkBox = (CheckBox) itemView.findViewById(R.id.textView);
            // This is the text the inflated layout holds, read before bindItem sets the item
            // label.
            String text = (String) checkBox.getText();
            CheckListAdapter.updating = true;
            checkBox.setChecked(selected.contains(text));
            CheckListAdapter.updating = false;

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (updating)
                        return;

                    String text = (String) checkBox.getText();

                    // With singleSelect false, checking a box empties selected and unchecks the
                    // other rows, so only this text remains; with it true, the text is appended.
                    // Unchecking removes one occurrence of the text.
                    if (isChecked) {
                        if (!singleSelect) {
                            if (selected.size() > 0) {
                                selected.clear();
                                uncheckOthers(text);
                            }
                            selected.add(text);
                        } else
                            selected.add(text);
                    } else {
                        selected.remove(text);
                    }
                }
            });
        }

        /**
         * Reaches only rows currently attached to the parent; rows scrolled away get their state
         * back from selected in bindItem. The flag keeps these setChecked(false) calls from
         * editing selected through the listener.
         */
        private void uncheckOthers(String text) {
            updating = true;
            int count = parent.getChildCount();
            for (int i = 0; i < count; ++i) {
                View childView = parent.getChildAt(i).findViewById(R.id.textView);
                if (childView != null && childView instanceof CheckBox) {
                    CheckBox cb = (CheckBox) childView;
                    if (!((String) cb.getText()).equals(text))
                        cb.setChecked(false);
                }
            }
            updating = false;
        }


        public CheckBox getCheckBox() {
            return checkBox;
        }
    }
}
