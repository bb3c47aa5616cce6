/*
 * Moves one document to the folder picked in the dialog. onFinished clears the selection, reloads
 * the list and the host's folders and shows the last error, and if the move did not throw it
 * offers to open the destination.
 */
package com.zenvetec.mdscan;

import android.app.Activity;

class MoveDocTask extends ProgressWorkTask {

    int index;
    final int position;
    final MoveDocListener listener;
    String folderName;
    private boolean moved;

    MoveDocTask(MoveDocListener listener2, Activity activity, int position2) {
        super(activity);
        listener = listener2;
        position = position2;
    }


    @Override
    public void onFinished() {
        listener.fragment.docsAdapter.clearSelection();
        listener.fragment.docsAdapter.refresh();
        listener.fragment.refreshFolderHost();
        AppConfig.showLastError(listener.fragment.getActivity());
        if (moved)
            listener.fragment.askOpenDestination(folderName, index);
    }

    @Override
    public void doWork() {

        try {
            index = position;
            // Maps the dialog position back to the full folder list by skipping the removed entry.
            // Example: with excludeIndex 1, dialog positions 0, 1 and 2 become folder indexes 0, 2
            // and 3.
            if (listener.excludeIndex != -1 && position >= listener.excludeIndex)
                index++;

            folderName = FolderUtils.getFolderNameAt(listener.fragment.getActivity(), index);

            Document.moveDocument(listener.fragment.getActivity(), listener.fragment.folderId, listener.docName, folderName, true);
            moved = true;
        } catch (Exception excs) {
            AppConfig.lastError = AppConfig.ErrorCode.ERROR_FILE;
        }
    }
}
