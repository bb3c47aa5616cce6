package com.zenvetec.mdscan;

import android.app.Activity;

/**
 * Puts the selected pages into a new document state under the entered name, then leaves select
 * mode on success.
 */
class RenameTask extends ProgressWorkTask {

    final RenameClickListener clickListener;

    private volatile boolean failed;

    RenameTask(RenameClickListener l, Activity activity) {
        super(activity);
        clickListener = l;
    }

    @Override
    public void onFinished() {
        if (failed) {
            AppConfig.showLastError(clickListener.fragment.getActivity());
            return;
        }
        clickListener.fragment.leaveSelectMode();
    }

    @Override
    public void doWork() {
        try {
            String newName = clickListener.nameInput.getText().toString();
            clickListener.state.setTitle(clickListener.fragment.getActivity(), newName);
            // Selection flags are indexed by page position in the current document, and only pages
            // whose flag is set are added. Any exception is shown and select mode is kept.
            int count = clickListener.fragment.pagesAdapter.getSelection().size();

            for (int i = 0; i < count; i++) {
                if (clickListener.fragment.pagesAdapter.getSelection().get(i)) {
                    clickListener.state.appendPage(Document.getInstance().getPage(i));
                }
            }
            clickListener.state.save();
        } catch (Exception e) {
            failed = true;
            AppConfig.lastError = AppConfig.ErrorCode.ERROR_FILE;
        }
    }
}
