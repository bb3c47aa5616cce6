package com.zenvetec.mdscan;

import android.app.Activity;

import java.io.File;

/**
 * Batch state lives in static fields, so only one batch exists per process. startBatch sets it up
 * before any page arrives.
 */
public abstract class BatchController {

    static boolean batchDocumentMode;
    static String batchName;
    static int batchCount;
    static boolean batchAutoCrop;
    static boolean batchPending;

    public static void addPage(Activity activity, String path_jpg) {

        boolean firstImage;

        // In document mode pages join the open document, so the first image is the one added to an
        // empty document. Otherwise the batch's first page starts a new document.
        if (batchDocumentMode) {
            firstImage = (Document.getInstance().getPageCount() == 0);
        } else {
            firstImage = (batchCount == 0);
        }
        if (firstImage) {
            Document.createDocument(activity, path_jpg, true, batchName, null);
        } else {
            Document.getInstance().savePage(activity, path_jpg, true);
        }

        ScanPage page;
        if (batchPending) {
            // The page just added is the last one, at index count - 1.
            page = Document.getInstance().getPage(Document.getInstance().getPageCount() - 1);
            page.setSize(Preferences.getBatchPreset(activity), Preferences.isBatchAutocrop(activity) ? 1 : 0);
            page.savePageData();
            // The import task starts only once, on the first page, and never in spy mode.
            if (batchCount == 0 && !Preferences.isBatchSpyMode(activity)) {
                AppConfig.startImportTask(activity, batchAutoCrop, -1, ImageProcessor.ProcessMode.INDIVIDUAL);
            }
        }
        batchCount++;
    }

    public static int getBatchCount() {
        return batchCount;
    }


    public static void reset() {
    }

    public static void startBatch(Activity activity, boolean onCameraStart, String name, boolean documentMode) {
        // This removes a stale batch.dat. If the file is absent, delete just returns false.
        File batchFile = new File(Preferences.getMdscanDir(activity) + "/" + "batch" + ".dat");
        batchFile.delete();

        batchName = name;
        batchCount = 0;

        if (!documentMode) {
            CameraUtils.startCamera(activity, true);
        }

        batchAutoCrop = onCameraStart;
        // A batch is pending only when a preset or autocrop is configured.
        batchPending = Preferences.getBatchPreset(activity) != 0 || Preferences.isBatchAutocrop(activity);

        batchDocumentMode = documentMode;
    }
}
