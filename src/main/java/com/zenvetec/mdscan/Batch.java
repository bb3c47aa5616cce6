/*
 * Runs a multi-shot camera session that builds one document. The first shot creates a new document
 * in the chosen folder and later shots add pages to it. When a batch preset or autocrop applies,
 * each new page is marked for processing with those settings and saved. On the first shot, batch
 * processing also starts unless spy mode is on.
 */
package com.zenvetec.mdscan;

import android.app.Activity;

public class Batch {
    static String docsFolder;
    /**
     * Shots added since startBatch. Zero means the next image starts a new document.
     */
    static int numShots = 0;
    static boolean needProcess = false;
    static boolean noMoreToAdd = false;

    public static void startBatch(Activity activity, boolean noMore, String folder) {
        docsFolder = folder;
        // The counter is reset before the camera opens.
        numShots = 0;
        CameraUtils.camera(activity, Prefs.useSystemCamera(activity), true);
        noMoreToAdd = noMore;
        // startBatch sets needProcess from the batch preset and autocrop settings.
        needProcess = Preferences.getBatchPreset(activity) != 0 || Prefs.getBatchAutoCrop(activity);
    }

    public static void addBatchImage(Activity activity, String path) {
        // The first image creates the document, and later images are added to the document
        // returned by Document.getDoc().
        if (numShots == 0) Document.newDoc(activity, path, true, docsFolder);
        else Document.getDoc().addPage(path, true);

        if (needProcess) {
            // The page just added is the last one, at index numPages() - 1.
            Page page = Document.getDoc().getPage(Document.getDoc().numPages() - 1);
            page.needProcessing(Preferences.getBatchPreset(activity), Prefs.getBatchAutoCrop(activity));
            page.save();

            if (numShots == 0 && !Prefs.getBatchSpyMode(activity))
                Globals.startBatchProcess(activity, noMoreToAdd, -1);
        }
        numShots++;
    }

    public static int getShotNumber() {
        return numShots;
    }

    public static void stopBatch() {
        if (numShots > 0) {
        }
    }
}
