/*
 * Backs a folder list view. Row 0 is a synthetic "all" entry placed in front of the directory
 * names from Folder.allFolders. Every other row shows a folder's display name, document count and
 * icon. Rows are recycled through ViewHolder tags, and counts and icons are read from disk each
 * time a row is bound.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class FoldersAdapter extends BaseAdapter {

	/**
	 * Static, so every adapter instance shares one list, and constructing another adapter replaces
	 * it.
	 */
	private static ArrayList<String> mList = new ArrayList<>();
	public LayoutInflater inflater;
	Activity parent;

	public FoldersAdapter(Activity context) {
		super();
		parent = context;
		inflater = (LayoutInflater) context.getSystemService("layout_inflater");
		loadFolders(context);
	}

	void loadFolders(Activity activity) {
		mList = Folder.allFolders(activity);
		// Shifts every directory name up one index, so positions 1..n map to allFolders entries
		// 0..n-1.
		mList.add(0, activity.getString(R.string.all)); // first one is always "all"
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		// Position 0, the "all" row, gives an empty string as its folder. A position past the end
		// is clamped: 7 in a 5-entry list returns entry 4.
		if (position == 0 || mList == null || mList.size() == 0) {
			return new String("");
		}
		if (position < 0)
			return new String("");
		if (position >= mList.size())
			return mList.get(mList.size() - 1);

		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup group) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.folders_adaptor_content, null);
			// black and white themes use their own item background
			switch (Preferences.getUiTheme(parent)) {
			default:
				break;
			case 3:
			case 4:
				convertView.setBackgroundResource(R.drawable.folders_item_grad_std);
				break;
			}
			holder.txtViewTitle = (TextView) convertView.findViewById(R.id.title);
			holder.txtViewDescription = (TextView) convertView.findViewById(R.id.description);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		int pos = position;

		String folderName = mList.get(pos);
		// Only real folders go through folder.dat; row 0 already holds the localized "all" label.
		if (pos != 0)
			folderName = Folder.getFolderName(parent, folderName);
		holder.txtViewTitle.setText(folderName);
		
		int count;
		if (position == 0) {
			count = Folder.allDocs(parent).size();			
		} else {
			// A folder's count is its subdirectories only, while the "all" row above sums the
			// documents of every folder.
			count = Folder.docs(parent, mList.get(pos)).size();
		}
		holder.txtViewDescription.setText(Integer.toString(count) + " " + parent.getString(R.string.scans));

		Bitmap bm;
		// getFolderIcon expects a full path, so the documents root is prefixed here.
		if (pos != 0)
			bm = Folder.getFolderIcon(parent, Globals.docsFolder(parent) + "/" + mList.get(pos));
		else
			bm = Folder.getAllFolderIcon(parent);
		
		if (bm != null) {
			holder.icon.setImageBitmap(bm);			
		} else {
			holder.icon.setImageResource(R.drawable.folder);	
		}

		return convertView;
	}

	/**
	 * Holds a row's child views in the row tag, so recycled rows skip findViewById.
	 */
	public static class ViewHolder {
		ImageView icon;
		TextView txtViewTitle;
		TextView txtViewDescription;
	}
}
