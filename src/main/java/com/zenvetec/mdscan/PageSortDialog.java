package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Processes the selected pages again: the user picks a preset, and the pages flagged in
 * selection are queued with it (cropped when autocrop is on) and processed at once.
 */
public class PageSortDialog {

    public PageSortDialog(final Activity activity, final ArrayList<Boolean> selection) {
        final int[] preset = new int[]{Preferences.getMlPreset(activity)};

        new AlertDialog.Builder(activity)
                .setTitle(R.string.processing)
                .setSingleChoiceItems(R.array.presets, preset[0], new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preset[0] = which;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Document.getInstance().applyToSelected(activity, preset[0],
                                Preferences.isMlAutocrop(activity) ? 1 : 0, selection,
                                ImageProcessor.ProcessMode.INDIVIDUAL);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
