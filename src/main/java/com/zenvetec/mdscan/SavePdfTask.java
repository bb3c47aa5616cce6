/*
 * Imports a PDF picked in the built-in chooser in the background. It takes the activity, the
 * new-document flag and the description from the owning FolderSelectCallback, and uses the file's
 * name as the document title.
 */
package com.zenvetec.mdscan;

import android.app.Activity;

import java.io.File;

class SavePdfTask extends ProgressWorkTask {
    final FolderSelectCallback owner;
    final String path;

    SavePdfTask(FolderSelectCallback _owner, Activity activity, String _path) {
        super(activity);
        owner = _owner;
        path = _path;
    }

    @Override
    public void onFinished() {
        // Runs whether or not the import worked; a failure is shown first.
        AppConfig.showLastError(owner.activity);
        if (owner.activity instanceof UriUtils.PickerCallback) {
            ((UriUtils.PickerCallback) owner.activity).onPickerOpened();
        }
    }

    @Override
    public void doWork() {
        try {
            // The title keeps the extension, so scan.pdf is titled scan.pdf; exceptions thrown out
            // of convertPdf become ERROR_LANG.
            PdfExporter.convertPdf(owner.activity, owner.newDocument, path, owner.description,
                    new File(path).getName());
        } catch (Exception ex) {
            AppConfig.lastError = AppConfig.ErrorCode.ERROR_LANG;
            AppConfig.errorDetail = ex.getLocalizedMessage();
        }
    }

}
