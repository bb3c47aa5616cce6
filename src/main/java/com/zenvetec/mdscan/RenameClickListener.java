/*
 * Carries the fragment, the name field and the new Document from the rename dialog; OK starts a
 * RenameTask that reads them to title the new document and copy the flagged pages into it.
 */
package com.zenvetec.mdscan;

import android.content.DialogInterface;
import android.widget.EditText;

class RenameClickListener implements DialogInterface.OnClickListener {

    final PagesListFragment fragment;
    final EditText nameInput;
    final Document state;

    RenameClickListener(PagesListFragment f, EditText i, Document s) {
        fragment = f;
        nameInput = i;
        state = s;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        new RenameTask(this, fragment.getActivity());
    }

}
