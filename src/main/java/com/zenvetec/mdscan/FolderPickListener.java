package com.zenvetec.mdscan;

import android.content.DialogInterface;

// Called when a folder is picked in the "move to folder" dialog.

class FolderPickListener implements DialogInterface.OnClickListener {

    final FoldersFragment fragment;
    /**
     * Index of the current folder in the full folder list, or -1 when it was not in the list.
     */
    final int excludedIndex;

    FolderPickListener(FoldersFragment fragment, int excludedIndex) {
        this.fragment = fragment;
        this.excludedIndex = excludedIndex;
    }

    @Override
    public void onClick(DialogInterface dialog, int selectedIndex) {
        // selectedIndex counts positions in the shortened list, and MoveFolderTask maps it back.
        new MoveFolderTask(this, fragment.getActivity(), selectedIndex);
    }
}
