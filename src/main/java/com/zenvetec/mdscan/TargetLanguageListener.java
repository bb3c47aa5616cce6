/*
 * On OK in the target-language dialog, saves the target choice and translates the source
 * listener's text between the language codes at the two chosen positions.
 */
package com.zenvetec.mdscan;

import android.content.DialogInterface;

class TargetLanguageListener implements DialogInterface.OnClickListener {
    final SourceLanguageListener outer;
    TargetLanguageListener (SourceLanguageListener outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Preferences.setTranslateTo(outer.activity, TextActions.targetLanguageIndex);
        TextActions.translateText(outer.activity,
                (String) outer.languages.get(TextActions.sourceLanguageIndex),
                (String) outer.languages.get(TextActions.targetLanguageIndex),
                outer.text);
    }
};
