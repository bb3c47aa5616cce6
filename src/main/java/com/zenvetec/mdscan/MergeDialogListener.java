/*
 * Click handler for the merge dialog's OK button. It holds the target document, the title field
 * and the fragment; a click sets the host's backAsUp flag and starts a MergeTask that reads these
 * fields.
 */
package com.zenvetec.mdscan;

import android.content.DialogInterface;
import android.widget.EditText;

class MergeDialogListener implements DialogInterface.OnClickListener {

    final EditText nameInput;
    final Document doc;
    final DocsFragment fragment;

    MergeDialogListener(DocsFragment docsFragment, final Document d, EditText input) {
        fragment = docsFragment;
        doc = d;
        nameInput = input;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
        ((ToolbarActivity) fragment.getActivity()).backAsUp = true;
        new MergeTask(this, fragment.getActivity());
    }
}
