/*
 * Handles OK on the source-language dialog: it saves the source choice and opens a second dialog
 * for the target language, whose OK goes to TargetLanguageListener. Both choices live in
 * TextActions' static index fields between the dialogs.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.List;

class SourceLanguageListener implements DialogInterface.OnClickListener {
    final Activity activity;
    final CharSequence[] sequences;
    final List languages;
    final String text;

    SourceLanguageListener(Activity activity, CharSequence[] sequences, List languages, String description) {
        this.activity = activity;
        this.sequences = sequences;
        this.languages = languages;
        this.text = description;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Preferences.setTranslateFrom(activity, TextActions.sourceLanguageIndex);

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle(R.string.sel_taget_language);

        TextActions.targetLanguageIndex = Preferences.getTranslateTo(activity);
        // The saved target index is clamped to the list; with 5 entries, a saved 7 or -1 both
        // become 0.
        if (TextActions.targetLanguageIndex >= sequences.length) TextActions.targetLanguageIndex = 0;
        if (TextActions.targetLanguageIndex < 0) TextActions.targetLanguageIndex = 0;
        // Each tap only updates the shared index; it is saved when OK is pressed.
        alert.setSingleChoiceItems(sequences, TextActions.targetLanguageIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TextActions.targetLanguageIndex = which;
            }
        });

        alert.setPositiveButton(android.R.string.ok, new TargetLanguageListener(this));

        alert.show();
    }
};
