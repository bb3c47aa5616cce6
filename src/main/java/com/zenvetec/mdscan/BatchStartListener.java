/*
 * Click handler for the batch dialog's start button. It carries everything the import needs: the
 * dialog, its live widgets, the URI list, the replace flag, the drawer string and the optional
 * refresh callback. BatchRunTask receives the listener itself and reads these fields directly
 * rather than receiving copies.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.ArrayList;

class BatchStartListener implements android.view.View.OnClickListener {
    final BatchDialog owner;
    final Activity activity;
    final CheckBox autocrop;
    final Spinner processas_spinner;
    final Dialog superAlert;
    final CheckBox revers;
    final Spinner sort_spinner;

    final ArrayList uris;
    final boolean replace_current;
    final String drawer;
    /**
     * May be null; the task checks for null before calling onPickerOpened.
     */
    final UriUtils.PickerCallback refreshable;

    BatchStartListener(BatchDialog owner, Activity activity, CheckBox autocrop,
                       Spinner processas_spinner, Dialog superAlert, CheckBox revers, Spinner sort_spinner,
                       ArrayList uris,
                       boolean replace_current, String drawer, UriUtils.PickerCallback refreshable) {
        this.owner = owner;
        this.activity = activity;
        this.autocrop = autocrop;
        this.processas_spinner = processas_spinner;
        this.superAlert = superAlert;
        this.revers = revers;
        this.sort_spinner = sort_spinner;

        this.uris = uris;
        this.replace_current = replace_current;
        this.drawer = drawer;
        this.refreshable = refreshable;
    }

    @Override
    public void onClick(View arg0) {
        // Each click builds a fresh task bound to this listener. The listener keeps no reference
        // to the task.
        new BatchRunTask(this, activity);
    }
}
