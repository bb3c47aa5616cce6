/*
 * Shows a list of top-level folders with an "all" entry first. The constructor loads the names
 * into a static list that every instance shares, so position 0 is the "all" row and later
 * positions are folder names in the order listTopFolders returns them. getView reuses row views
 * through a holder stored in the view tag, then fills in the title, scan count and icon for each
 * position.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class FolderListAdapter extends BaseAdapter {

    Activity activity;
    /**
     * Static, so each new adapter replaces the list that every instance reads.
     */
    private static ArrayList folderNames = new ArrayList();

    public LayoutInflater inflater;

    public FolderListAdapter(Activity activity) {
        super();
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        loadFolders(activity);
    }

    void loadFolders(Activity activity) {
        // The "all" label is inserted at index 0 next; for example, folders [a, b] become [all, a,
        // b] and getCount returns 3.
        folderNames = FolderUtils.listTopFolders(activity);
        folderNames.add(0, activity.getString(R.string.all));
    }

    @Override
    public int getCount() {
        return folderNames.size();
    }

    @Override
    public Object getItem(int i) {
        // The "all" row returns an empty string, not its label.
        if (i == 0)
            return new String("");
        if ((folderNames == null) || (folderNames.size() == 0))
            return new String("");
        if (i < 0)
            return new String("");
        if (i >= folderNames.size()) {
            folderNames.get(folderNames.size() - 1);
        }
        return folderNames.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    static public class FolderViewHolder {
        TextView titleView;
        ImageView iconView;
        TextView descriptionView;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View rowView;
        FolderViewHolder viewHolder;
        String filename;
        String folderTitle;
        long count;

        // Only a new row is inflated and bound to a holder; a recycled row gets its holder back
        // from its tag.
        if (view == null) {
            viewHolder = new FolderViewHolder();

            rowView = inflater.inflate(R.layout.folders_adaptor_content, null);

            // Theme index 3 or 4 gets the gradient background. It is set only when the row is
            // inflated, so a recycled row keeps the background it was created with.
            int themeIdx = Preferences.getUiTheme(activity);
            if ((themeIdx == 3) || (themeIdx == 4))
                rowView.setBackgroundResource(R.drawable.folders_item_grad_std);

            viewHolder.titleView = (TextView) rowView.findViewById(R.id.title);
            viewHolder.descriptionView = (TextView) rowView.findViewById(R.id.description);
            viewHolder.iconView = (ImageView) rowView.findViewById(R.id.icon);

            rowView.setTag(viewHolder);
        } else {
            rowView = view;
            viewHolder = (FolderViewHolder) rowView.getTag();
        }

        filename = (String) folderNames.get(i);
        // Only real folders have a stored display name; the "all" row shows its label text as it
        // is.
        if (i != 0) {
            folderTitle = FolderUtils.readFolderName(activity, filename);
        } else {
            folderTitle = filename;
        }
        viewHolder.titleView.setText(folderTitle);


        // The "all" row counts every folder path, and other rows count the subfolders of their
        // folder. For example, 3 subfolders shows "3 " followed by the scans text.
        if (i == 0)
            count = FolderUtils.listAllFolderPaths(activity).size();
        else
            count = FolderUtils.listSubfolders(activity, (String) folderNames.get(i)).size();
        String s = Integer.toString((int) count);
        s += " " + activity.getString(R.string.scans);
        viewHolder.descriptionView.setText(s);

        //
        // load the folder icon
        //
        {
            Drawable iconDrawable;
            if (i != 0) {
                String path = AppConfig.getProjectsPath(activity) + "/" + (String) folderNames.get(i);
                iconDrawable = FolderUtils.loadFolderIcon(activity, path);
            } else {
                iconDrawable = FolderUtils.getDefaultIcon(activity);
            }
            // Uses the folder drawable when no icon could be loaded.
            if (iconDrawable != null)
                viewHolder.iconView.setImageDrawable(iconDrawable);
            else
                viewHolder.iconView.setImageResource(R.drawable.folder);
        }

        return rowView;
    }
}
