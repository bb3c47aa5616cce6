/*
 * Writes the adapter's single page into the print framework's file descriptor in the background,
 * using pdfwriter.PdfBuilder on the printable area the adapter computed. Each range adds at most
 * one copy of the page: a group page is drawn child by child at its placements, and a plain page
 * is fitted and centered. The framework callback hears of the result from doInBackground.
 * Cancellation arrives through PrintPageCancelListener, registered in onPreExecute.
 */
package com.zenvetec.mdscan;

import android.graphics.BitmapFactory;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

class PrintPageWriteTask extends BackgroundTask<Void,
        Void, Void> {

    final PrintPageAdapter adapter;
    final CancellationSignal signal;
    final ParcelFileDescriptor descriptor;
    final PageRange[] ranges;
    final PrintDocumentAdapter.WriteResultCallback callback;

    PrintPageWriteTask(PrintPageAdapter _adapter,
                       CancellationSignal _signal,
                       ParcelFileDescriptor _descriptor,
                       PageRange[] _ranges,
                       PrintDocumentAdapter.WriteResultCallback _callback) {
        super();
        adapter = _adapter;
        signal = _signal;
        descriptor = _descriptor;
        ranges = _ranges;
        callback = _callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // The builder gets no page text or OCR settings, and encodes without the on-the-fly
            // option.
            pdfwriter.PdfBuilder builder = new pdfwriter.PdfBuilder(adapter.activity, adapter.pageWidth, adapter.pageHeight, false, null, null);
            int pageNo;
            FileOutputStream stream =
                    new FileOutputStream(descriptor.getFileDescriptor());

            int rangeCount = ranges.length;
            // With ALL_PAGES or a 0-0 range the page is written once; two ranges that both start
            // at 0 write it twice, and a range starting above 0 writes nothing.
            for (int i = 0, size = rangeCount; i < size; i++) {
                // The layout reports one page, so a range ends at page 0 (PageRange.ALL_PAGES
                // ends at Integer.MAX_VALUE).
                for (pageNo = ranges[i].getStart(); pageNo <= Math.min(ranges[i].getEnd(), 0); pageNo++) {

                    builder.startPage(adapter.activity, adapter.pageWidth, adapter.pageHeight, false, true);
                    // A PageGroup draws each child at its computePlacement bounds on the full
                    // printable area, rotated when the placement says so.
                    if (adapter.page instanceof PageLayout.PageGroup) {
                        PageLayout.PageGroup group = (PageLayout.PageGroup) adapter.page;
                        for (int gi = 0; gi < group.pages.size(); gi++) {
                            String child_path = ((ScanPage) group.pages.get(gi)).getPageImagePath();
                            PageLayout.Placement zb = group.computePlacement(gi, null);
                            if (zb.rotated) {
                                builder.drawRotatedImage(zb.bounds.left, zb.bounds.top,
                                        zb.bounds.width(), zb.bounds.height(), child_path);
                            } else {
                                builder.drawImage(zb.bounds.left, zb.bounds.top,
                                        zb.bounds.width(), zb.bounds.height(), child_path);
                            }
                        }
                    } else {
                        String imagePath = adapter.page.getPageImagePath();
                        BitmapFactory.Options imageDimensions = new BitmapFactory.Options();
                        imageDimensions.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(imagePath, imageDimensions);

                        float imageDrawWidth = adapter.pageWidth;
                        float imageDrawHeight = adapter.pageHeight;

                        // Aspect-preserving fit: a 3000 x 2000 image on a 7.5 x 10.5 area gives
                        // 31500 against 15000, so the width fills 7.5, the height is 2000 * 7.5 /
                        // 3000 = 5.0 and dy is (10.5 - 5.0) / 2 = 2.75.
                        if (imageDimensions.outWidth * adapter.pageHeight > imageDimensions.outHeight * adapter.pageWidth) {
                            imageDrawWidth = adapter.pageWidth;
                            imageDrawHeight = imageDimensions.outHeight * adapter.pageWidth / imageDimensions.outWidth;
                        } else {
                            imageDrawHeight = adapter.pageHeight;
                            imageDrawWidth = imageDimensions.outWidth * adapter.pageHeight / imageDimensions.outHeight;
                        }
                        float dx = (adapter.pageWidth - imageDrawWidth) / 2f;
                        float dy = (adapter.pageHeight - imageDrawHeight) / 2f;
                        builder.drawImage(dx, dy, imageDrawWidth, imageDrawHeight, imagePath);
                    }
                    builder.endPage();
                }
            }
            // Written once after the loop; the framework hears of success before the stream is
            // closed.
            builder.writeTo(stream, false);
            callback.onWriteFinished(ranges);
            stream.close();
        } catch (UnsupportedEncodingException e) {
            AppConfig.lastError = AppConfig.ErrorCode.ERROR_LANG;
            AppConfig.errorDetail = e.getMessage();
            // Any failure is reported to the framework as a failed write, with the error kept
            // in lastError.
            callback.onWriteFailed(e.getMessage());
        } catch (IOException e) {
            AppConfig.lastError = AppConfig.ErrorCode.ERROR_FILE;
            AppConfig.errorDetail = e.getMessage();
            callback.onWriteFailed(e.getMessage());
        } catch (Throwable e) {
            AppConfig.lastError = AppConfig.ErrorCode.ERROR_MEMORY;
            AppConfig.errorDetail = e.getMessage();
            callback.onWriteFailed(e.getMessage());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void values) {
    }

    /**
     * Reports the cancellation to the framework once the task has been cancelled.
     */
    @Override
    public void onCancelled() {
        callback.onWriteCancelled();
    }

    /**
     * Runs before the background work, so a cancel during writing reaches this task.
     */
    @Override
    protected void onPreExecute() {
        signal.setOnCancelListener(new PrintPageCancelListener(this));
    }
}
