/*
 * Carries out the batch import chosen in the dialog. It saves the four dialog choices back to
 * preferences, dismisses the dialog, optionally sorts the URI list, then opens each non-null URI
 * through UriUtils.openUri. When autocrop or a non-zero preset is chosen, each open is followed by
 * resizing and saving the last page of the shared Document instance. onFinished tells the picker
 * callback, if one was given, so the caller can refresh.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.net.Uri;

class BatchRunTask extends ProgressWorkTask {
    final BatchStartListener listener;

    BatchRunTask(BatchStartListener listener, Activity acivity) {
        super(acivity);
        this.listener = listener;
    }

    @Override
    public void onFinished() {
        if (listener.refreshable != null) {
            listener.refreshable.onPickerOpened();
        }
    }

    @Override
    public void doWork() {

        // Widget values are read here, when the task does its work, not when the dialog was built.
        final boolean new_is_autocrop = listener.autocrop.isChecked();
        Preferences.setMlAutocrop(listener.activity, new_is_autocrop);

        final int new_processasFlag = listener.processas_spinner.getSelectedItemPosition();
        Preferences.setMlPreset(listener.activity, new_processasFlag);

        listener.superAlert.dismiss();

        final boolean is_revers = listener.revers.isChecked();
        Preferences.setMultLoadSortReverse(listener.activity, is_revers);

        final int mult_load_sort = listener.sort_spinner.getSelectedItemPosition();
        Preferences.setMultLoadSort(listener.activity, mult_load_sort);

        // Position 0, or any value other than 1 or 2, leaves the list in its given order.
        if (mult_load_sort == 1) {
            UriResolver.sortByName(listener.activity, listener.uris, is_revers);
        } else if (mult_load_sort == 2) {
            UriResolver.sortByDateTaken(listener.activity, listener.uris, is_revers);
        }

        // Reflow happens when any post-processing is selected. With autocrop off and preset 0, the
        // URIs are only opened.
        boolean need_reflow = new_is_autocrop || (new_processasFlag > 0);
        boolean f = listener.replace_current;
        int cnt = 0;
        for (int i = 0; i < listener.uris.size(); ++i) {
            Uri urii = (Uri) listener.uris.get(i);
            if (urii != null) {
                // Only the first non-null URI may replace the current content, because cnt counts
                // opened URIs only. For example, with replace_current true and the list [null, a,
                // b], a replaces the content and b is added.
                boolean f1 = f && (cnt == 0);
                UriUtils.openUri(urii, listener.activity, f1, listener.drawer);
                ++cnt;
                if (!need_reflow) continue;
                ScanPage page;
                // The last page of the shared document is taken as the page just opened. An empty
                // document skips the reflow for this URI.
                Document doc = Document.getInstance();
                int np = doc.getPageCount();
                if (np > 0) page = doc.getPage(np - 1);
                else continue;
                // The autocrop flag is passed as an int, 1 for on and 0 for off, together with the
                // preset index.
                page.setSize(new_processasFlag, new_is_autocrop ? 1 : 0);
                page.savePageData();
            }
        }
    }
}
