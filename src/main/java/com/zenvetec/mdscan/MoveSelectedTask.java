/*
 * Moves every selected document of the fragment to the folder picked in the dialog. onFinished
 * then clears the selection, reloads the list and the host's folders, shows the last error and,
 * unless the move threw, offers to open the destination folder.
 */
package com.zenvetec.mdscan;

import android.app.Activity;

class MoveSelectedTask extends ProgressWorkTask {

    int index;
    final MoveSelectedListener listener;
    final int position;
    String folderName;
    private boolean failed;

    MoveSelectedTask(MoveSelectedListener listener2, Activity activity, int position2) {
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
        if (!failed)
            listener.fragment.askOpenDestination(folderName, index);
    }

    @Override
    public void doWork() {

        try {

            index = position;
            // Same index mapping as MoveDocTask: positions at or after the excluded folder shift
            // up by one.
            if (listener.excludeIndex != -1 && position >= listener.excludeIndex)
                index++;

            folderName = FolderUtils.getFolderNameAt(listener.fragment.getActivity(), index);

            Document.moveDocuments(listener.fragment.getActivity(), listener.fragment.folderId, listener.fragment.docsAdapter.getSelectedPaths(), folderName, true);
        } catch (Exception excs) {
            // failed starts false, so only a thrown exception suppresses the open-destination
            // prompt.
            failed = true;
            AppConfig.lastError = AppConfig.ErrorCode.ERROR_FILE;
        }
    }
}
