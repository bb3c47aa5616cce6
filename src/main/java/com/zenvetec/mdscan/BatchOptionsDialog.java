/*
 * Builds and shows the batch options dialog at once: saved autocrop, preset and batchspy settings
 * fill two checkboxes and a spinner, listeners keep the batchspy box and a note in step with the
 * choices, and Start saves all three to Preferences before calling BatchController.startBatch.
 * Outside document mode the screen orientation is locked while the dialog is up.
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

public class BatchOptionsDialog {
    public BatchOptionsDialog(Activity activity, String name, boolean documentMode, boolean gray, View.OnClickListener start) {

        if (!documentMode) {
            Utils.lockScreenOrientation(activity);
        }

        // Single-element arrays let the anonymous listeners below write these values, since
        // captured locals must be effectively final.
        final boolean[] autocrop = new boolean[1];
        autocrop[0] = Preferences.isBatchAutocrop(activity);

        int batchPreset = Preferences.getBatchPreset(activity);

        final boolean[] batchSpyMode = new boolean[1];
        batchSpyMode[0] = Preferences.isBatchSpyMode(activity);

        // onStop runs however the dialog closes, by Start or by cancel, so the orientation lock
        // taken above is released on every exit.
        Dialog dialog = new Dialog(activity) {
            public void onStop() {
                if (!documentMode) {
                    Utils.unLockScreenOrientation(activity);
                }
                super.onStop();
            }
        };

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.batchoptions);

        final Spinner processas_spinner = dialog.findViewById(R.id.processas_spinner);
        final CheckBox autocrop_check = dialog.findViewById(R.id.autocrop);
        final CheckBox batchspy_check = dialog.findViewById(R.id.batchdelay);

        // Gray mode removes autocrop from the layout but only hides batchspy, so it keeps its
        // space; no listener reveals it again while gray.
        if (gray) {
            autocrop_check.setVisibility(View.GONE);
            batchspy_check.setVisibility(View.INVISIBLE);
        }
        autocrop_check.setChecked(autocrop[0]);
        batchspy_check.setChecked(batchSpyMode[0]);

        ArrayAdapter adapter = ArrayAdapter.createFromResource(activity,
                R.array.presets, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        processas_spinner.setAdapter(adapter);
        processas_spinner.setSelection(batchPreset);

        TextView noteText = dialog.findViewById(R.id.batchnote_text);
        // With fewer than two processors, any saved preset above 0 swaps in the slow warning in
        // place of the layout's note.
        if (batchPreset > 0) {
            if (AppConfig.getProcessorCount() < 2) {
                noteText.setText(R.string.slow_note);
            }
        }


        processas_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int apos, long id) {
                // batchspy shows when autocrop is checked or a preset above 0 is picked: position
                // 2 with autocrop off shows it, and position 0 with autocrop off hides it.
                if (autocrop_check.isChecked() || (apos > 0)) {
                    if (!gray) {
                        batchspy_check.setVisibility(View.VISIBLE);
                    }
                } else {
                    batchspy_check.setVisibility(View.INVISIBLE);
                }
                // Only on devices with fewer than two processors does the note follow the preset,
                // switching back to the normal note at position 0.
                if (AppConfig.getProcessorCount() < 2) {
                    if (apos > 0) {
                        noteText.setText(R.string.slow_note);
                    } else {
                        noteText.setText(R.string.batchnote_text);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // The same visibility rule is applied once to the starting values, before any user change.
        if (!autocrop[0] && (batchPreset == 0)) {
            batchspy_check.setVisibility(View.INVISIBLE);
        }

        // No gray check is needed here because this box is GONE in gray mode.
        autocrop_check.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (autocrop_check.isChecked() || (processas_spinner.getSelectedItemPosition() > 0)) {
                    batchspy_check.setVisibility(View.VISIBLE);
                } else {
                    batchspy_check.setVisibility(View.INVISIBLE);
                }
            }
        });

        Button batch_start = dialog.findViewById(R.id.batch_start);
        if (documentMode) {
            batch_start.setText(android.R.string.ok);
        }

        batch_start.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Choices are saved before the dialog closes and the batch starts; the optional
                // start listener runs last.
                autocrop[0] = autocrop_check.isChecked();
                Preferences.setBatchAutocrop(activity, autocrop[0]);

                batchSpyMode[0] = batchspy_check.isChecked();
                Preferences.setBatchSpyMode(activity, batchSpyMode[0]);

                Preferences.setBatchPreset(activity, processas_spinner.getSelectedItemPosition());

                dialog.dismiss();

                BatchController.startBatch(activity, false, name, documentMode);

                if (start != null) {
                    start.onClick(v);
                }

            }
        });
        dialog.show();
    }
}
