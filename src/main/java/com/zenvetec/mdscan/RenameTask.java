package com.zenvetec.mdscan;

import android.app.Activity;

/**
 * Puts the selected pages into a new document state under the entered name, then leaves select
 * mode on success.
 */
class RenameTask extends ResultCallback {

    final RenameClickListener clickListener;

    RenameTask(RenameClickListener l, Activity activity) {
        super(activity);
        clickListener = l;
    }

    @Override
    public void onSuccess() {
        clickListener.fragment.leaveSelectMode();
    }

    @Override
    public void execute() {
        try {
            String newName = clickListener.nameInput.getText().toString();
            clickListener.state.setName(clickListener.fragment.getActivity(), newName);
            // Selection flags are indexed by page position in the current document, and only pages
            // whose flag is set are added. Any exception is swallowed.
            int count = clickListener.fragment.pagesAdapter.getSelectionFlags().size();

            for (int i = 0; i < count; i++) {
                if (clickListener.fragment.pagesAdapter.getSelectionFlags().get(i)) {
                    clickListener.state.addPage(Document.getInstance().getPage(i));
                }
            }
            Document.saveState(clickListener.state);
        } catch (Exception e) {
        }
    }
}
