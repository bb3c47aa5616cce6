/*
 * Hands a PDF from a content URI to the system print framework and closes when printing ends. The
 * adapter reports an unpaginated document at layout and, at write, copies the whole file into the
 * descriptor the framework supplies. onFinish then finishes this activity, which never sets a
 * content view.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Prints the PDF given as the intent's data, titled by the "title" extra, and closes when the
 * print job is done.
 */
public class PrintDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Uri uri = getIntent().getData();
        String extra = getIntent().getStringExtra("title");
        // Without a "title" extra, the job and document are named after the app.
        final String title = extra != null ? extra : getString(R.string.app_name);
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        // Null print attributes leave paper and other settings to the print dialog's defaults.
        printManager.print(title, new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                 CancellationSignal cancellationSignal,
                                 LayoutResultCallback callback, Bundle metadata) {
                // The page count is not set, so the framework works it out from the PDF; true
                // marks the layout as changed.
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(title)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                                CancellationSignal cancellationSignal, WriteResultCallback callback) {
                // The pages asked for are ignored: the whole file is copied each time, which is
                // why ALL_PAGES is reported.
                try (InputStream in = getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                    FileUtils.copyStreamChecked(in, out);
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (Exception e) {
                    // Failing to open the URI or the destination ends up here and reports the
                    // exception's message.
                    callback.onWriteFailed(e.getMessage());
                }
            }

            @Override
            public void onFinish() {
                // Called when the print job is done or cancelled.
                finish();
            }
        }, null);
    }
}
