/*
 * Builds and shows a modal batch-import dialog for a list of URIs. The dialog's preset spinner,
 * autocrop checkbox, sort spinner and reverse checkbox start from saved preferences. Screen
 * orientation is locked while the dialog is built and unlocked in the dialog's onStop, so each
 * shown dialog keeps the two calls paired. A slow-processing note appears when a non-zero preset
 * meets a device reporting fewer than two processors. The start button hands every widget and the
 * import arguments to a BatchStartListener, which reads the final choices only when pressed.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class BatchDialog {

    /**
     * All the work happens in this constructor. The instance keeps no fields and serves only as
     * the owner handed to the start listener. The batch task treats each non-null element of the
     * untyped uris list as a Uri.
     */
    public BatchDialog(Activity activity, UriUtils.PickerCallback refreshable,
                       ArrayList uris, boolean replace_current, String drawer) {

        // Must be balanced by the unlock in the dialog's onStop override below.
        Utils.lockScreenOrientation(activity);

        // These are snapshots of the saved choices. They set only the initial widget states and
        // the initial note; the listeners never change these locals.
        final boolean is_autocrop = Preferences.isMlAutocrop(activity);
        final int processasFlag = Preferences.getMlPreset(activity);

        // The anonymous subclass releases the orientation lock whenever the dialog stops, before
        // the default stop handling runs.
        final Dialog superAlert = new Dialog(activity) {
            @Override
            public void onStop() {
                Utils.unLockScreenOrientation(activity);
                super.onStop();
            }
        };

        // Must come before setContentView, because Android requires window features to be
        // requested before any content is added.
        superAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        superAlert.setContentView(R.layout.mult_load);

        final Spinner processas_spinner = (Spinner) superAlert.findViewById(R.id.processas_spinner);

        final CheckBox autocrop = (CheckBox) superAlert.findViewById(R.id.autocrop);
        autocrop.setChecked(is_autocrop);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity,
                R.array.presets, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        processas_spinner.setAdapter(adapter);
        // The saved preset is used directly as a position in the presets array, so a stored 0
        // selects the first entry.
        processas_spinner.setSelection(processasFlag);

        final Spinner sort_spinner = (Spinner) superAlert.findViewById(R.id.sort);
        final CheckBox revers = (CheckBox) superAlert.findViewById(R.id.revers);

        revers.setChecked(Preferences.isMultLoadSortReverse(activity));

        ArrayAdapter sort_adapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item);
        sort_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Each entry's position is the sort code that gets stored in preferences and read by the
        // batch task: 0 means no sorting, 1 sorts by name, 2 sorts by date.
        sort_adapter.add(activity.getString(R.string.no));
        sort_adapter.add(activity.getString(R.string.sort_name));
        sort_adapter.add(activity.getString(R.string.sort_date_modif));

        sort_spinner.setAdapter(sort_adapter);
        sort_spinner.setSelection(processasFlag);

        // The saved sort position is clamped to the last entry, so a stored 5 with three entries
        // becomes 2. This later selection decides which item is shown.
        int n = Preferences.getMultLoadSort(activity);
        if (n >= sort_adapter.getCount())
            n = sort_adapter.getCount() - 1;
        sort_spinner.setSelection(n);

        final TextView note = (TextView) superAlert.findViewById(R.id.batchnote_text);
        // With a non-zero preset on a device with fewer than two processors, the slow warning is
        // shown; otherwise the note is removed from the layout.
        if (processasFlag > 0 && AppConfig.getProcessorCount() < 2) {
            note.setText(R.string.slow_note);
        } else {
            note.setVisibility(View.GONE);
        }

        processas_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Only devices with fewer than two processors react here. Choosing preset 0
                // restores the general note text but leaves the view's visibility as it was.
                if (AppConfig.getProcessorCount() < 2) {
                    if (arg2 > 0) {
                        note.setText(R.string.slow_note);
                        note.setVisibility(View.VISIBLE);
                    } else
                        note.setText(R.string.batchnote_text);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        autocrop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        sort_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        revers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // The listener receives the live widgets rather than their current values, so the choices
        // are read at click time.
        Button filePickerBtn = (Button) superAlert.findViewById(R.id.batch_start);
        filePickerBtn.setOnClickListener(new BatchStartListener(this, activity, autocrop,
                processas_spinner, superAlert, revers, sort_spinner,
                uris, replace_current, drawer, refreshable));

        superAlert.show();
    }
}
