/*
 * Receives the PDF picked in the built-in file chooser, stores its parent folder as the next
 * starting directory and imports the file in a SavePdfTask.
 */
package com.zenvetec.mdscan;

import android.app.Activity;

import filepicker.FileCallback;

import java.io.File;

class FolderSelectCallback implements FileCallback {
    final Activity activity;
    final boolean newDocument;
    final String description;

    FolderSelectCallback(Activity _activity,
                         boolean _newDocument, String _description) {
        activity = _activity;
        newDocument = _newDocument;
        description = _description;
    }

    @Override
    public void onFileSelected(String fileName, boolean isOpen) {
        File file = new File(fileName);

        Preferences.setPdfInitialDir(activity, file.getParent());
        // SavePdfTask reads activity, newDocument and description back from this object when it
        // converts.
        new SavePdfTask(this, activity, fileName);
    }
}
