/*
 * Prints one given page, which printCurrent uses for PageGroup pages, through the platform print
 * framework. onLayout computes the printable area in inches from the media size minus the minimum
 * margins, stores it in pageWidth and pageHeight, and always reports a one-page document. onWrite
 * starts a PrintPageWriteTask, which reads the page and the area from here.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

class PrintPageAdapter extends PrintDocumentAdapter {

    private PrintDocumentInfo layoutInfo;
    final Activity activity;
    /**
     * The page to print; the write task draws it for each page index a range yields.
     */
    final ScanPage page;
    float pageWidth;
    float pageHeight;

    PrintPageAdapter(Activity _activity, ScanPage _page) {
        activity = _activity;
        page = _page;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal,
                         LayoutResultCallback callback, Bundle metadata) {

        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }

        int page_size_changed = 0;
        int page_dpi = Math.max(newAttributes.getResolution().getHorizontalDpi(),
                newAttributes.getResolution().getVerticalDpi());

        // Mils are thousandths of an inch: Letter is 8500 x 11000 mils, so with 500 mil side
        // margins and 250 at top and bottom the area is 7.5 x 10.5 inches.
        float left_margin = newAttributes.getMinMargins().getLeftMils() / 1000f;
        float right_margin = newAttributes.getMinMargins().getRightMils() / 1000f;
        float new_width = newAttributes.getMediaSize().getWidthMils() / 1000f - left_margin - right_margin;
        if (pageWidth != new_width) {
            pageWidth = new_width;
            page_size_changed = 1;
        }

        float top_margin = newAttributes.getMinMargins().getTopMils() / 1000f;
        float bottom_margin = newAttributes.getMinMargins().getBottomMils() / 1000f;
        float new_height = newAttributes.getMediaSize().getHeightMils() / 1000f - top_margin - bottom_margin;
        if (pageHeight != new_height) {
            pageHeight = new_height;
            page_size_changed = 1;
        }

        // Both sizes start at 0, so the first call with a non-zero area always builds the info,
        // and later calls with the same area reuse layoutInfo.
        if (page_size_changed == 0) {
            // page sizes haven't changed
            callback.onLayoutFinished(layoutInfo, false);
            return;
        }

        try {
            PrintDocumentInfo layoutInfo = new PrintDocumentInfo
                    .Builder(Document.getInstance().getSafeTitle())
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(1)
                    .build();
            callback.onLayoutFinished(layoutInfo, true);
            this.layoutInfo = layoutInfo;
        } catch (Exception e) {
            // The framework is told of the failure first, then the exception is rethrown
            // unchecked.
            callback.onLayoutFailed(null);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal, WriteResultCallback callback) {
        if (cancellationSignal.isCanceled()) {
            callback.onWriteCancelled();
            return;
        }
        new PrintPageWriteTask(this, cancellationSignal,
                destination, pageRanges, callback).executeOn(BackgroundTask.EXECUTOR, null);
    }
}
