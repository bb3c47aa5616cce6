/*
 * Imports each selected document of the fragment into the dialog's target document, applies the
 * title typed in the dialog, saves the target and then deletes the source documents. Any exception
 * sets the file error code. onFinished reloads the list and the host's folders and shows the last
 * error.
 */
package com.zenvetec.mdscan;

import android.app.Activity;

import java.util.ArrayList;

class MergeTask extends ProgressWorkTask {

    final MergeDialogListener listener;

    MergeTask(MergeDialogListener dialogListener, Activity activity) {
        super(activity);
        listener = dialogListener;
    }

    @Override
    public void onFinished() {
        listener.fragment.docsAdapter.refresh();
        listener.fragment.refreshFolderHost();
        AppConfig.showLastError(listener.fragment.getActivity());
    }

    @Override
    public void doWork() {

        try {
            ArrayList paths = listener.fragment.docsAdapter.getSelectedPaths();

            final int count = paths.size();
            for (int i = 0; i < count; i++)
                listener.doc.importDocument(listener.fragment.getActivity(), listener.fragment.folderId, (String)paths.get(i), false);
            listener.doc.setTitle(listener.fragment.getActivity(), listener.nameInput.getText().toString());
            listener.doc.save();

            // The selection is read again here, after the imports, to choose which documents to
            // delete.
            Document.deleteDocuments(listener.fragment.getActivity(), listener.fragment.folderId, listener.fragment.docsAdapter.getSelectedPaths());
        } catch (Exception excs) {
            AppConfig.lastError = AppConfig.ErrorCode.ERROR_FILE;
        }
    }

}
