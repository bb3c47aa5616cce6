/*
 * Click handler for moving the whole selection. It keeps the fragment and the excluded folder
 * index, and starts a MoveSelectedTask for the clicked position.
 */
package com.zenvetec.mdscan;

import android.content.DialogInterface;

class MoveSelectedListener implements DialogInterface.OnClickListener {

    final int excludeIndex;
    final DocsFragment fragment;

    MoveSelectedListener(DocsFragment docsFragment, int selfIndex) {
        fragment = docsFragment;
        excludeIndex = selfIndex;

    }

    public void onClick(DialogInterface dialog, int whichButton) {
        new MoveSelectedTask(this, fragment.getActivity(), whichButton);
    }
}
