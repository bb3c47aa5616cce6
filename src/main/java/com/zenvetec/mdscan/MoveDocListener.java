/*
 * Carries the long-pressed document's id, the fragment and the index of the folder removed from
 * the picker. Each click starts a MoveDocTask for the clicked dialog position.
 */
package com.zenvetec.mdscan;

import android.content.DialogInterface;

class MoveDocListener implements DialogInterface.OnClickListener {

    final int excludeIndex;
    final String docName;
    final DocsFragment fragment;

    MoveDocListener(DocsFragment docsFragment, int selfIndex, final String name) {
        fragment = docsFragment;
        excludeIndex = selfIndex;
        docName = name;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
        new MoveDocTask(this, fragment.getActivity(), whichButton);
    }
}
