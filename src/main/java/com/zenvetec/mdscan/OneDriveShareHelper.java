/*
 * Uploads a local file into a named OneDrive folder with a chunked upload session on a worker
 * thread, under a progress dialog. The caller picks what happens on a name clash and what to do
 * with the uploaded item. uploadAndShare passes the item's web link to FileUtils.shareLink, and
 * OneDriveBackupHelper reuses upload for backups. Every outcome ends on the UI thread: success
 * dismisses the dialog and runs done, and either failure path goes through showError.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import com.onedrive.sdk.concurrency.IProgressCallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.Item;
import com.onedrive.sdk.options.QueryOption;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;

/**
 * Uploads a PDF to the "MDScan PDFs (shared)" OneDrive folder and offers its link for sending.
 */
public class OneDriveShareHelper {

    public void uploadAndShare(final String path, final Activity activity, final String title) {
        // With "rename", a clash keeps both files under different names, so the link sent is
        // always that of this upload.
        upload(activity, path, "MDScan PDFs (shared)/", "rename", item -> FileUtils.shareLink(activity, title, item.webUrl));
    }

    /**
     * Signs in and uploads the file into the OneDrive folder on a worker thread, under a progress
     * dialog; done gets the uploaded item on the UI thread. conflict is OneDrive's
     * "@name.conflictBehavior" for a file of the same name.
     */
    static void upload(final Activity activity, final String path, final String folder, final String conflict,
                       final java.util.function.Consumer<Item> done) {
        // signIn only builds a client when none exists; the worker thread below reads the shared
        // static client.
        new OneDriveSession().signIn(activity);
        // The dialog is indeterminate because the progress callback below reports nothing; it is
        // dismissed in success or showError.
        final ProgressDialog progress = ProgressDialog.show(activity, "", activity.getString(R.string.uploading), true);
        new Thread() {
            @Override
            public void run() {
                File file = new File(path);
                try (InputStream input = new FileInputStream(file)) {
                    // Target path is folder plus the bare file name, such as "MDScan PDFs
                    // (shared)/" + "scan.pdf". The length is cast to int for the provider. 5 * 128
                    // * 1024 gives chunks of 655360 bytes, and 5 is the SDK's retry setting.
                    OneDriveSession.oneDriveClient.getDrive().getRoot().getItemWithPath(folder + file.getName())
                            .getCreateSession(new com.onedrive.sdk.extensions.ChunkedUploadSessionDescriptor()).buildRequest().post()
                            .createUploadProvider(OneDriveSession.oneDriveClient, input, (int) file.length(), Item.class)
                            .upload(Collections.singletonList(new QueryOption("@name.conflictBehavior", conflict)),
                                    new IProgressCallback<Item>() {
                                        @Override
                                        public void success(Item item) {
                                            // SDK callbacks do not run on the UI thread, so
                                            // dismissing the dialog and running done is posted to
                                            // it.
                                            activity.runOnUiThread(() -> {
                                                progress.dismiss();
                                                done.accept(item);
                                            });
                                        }

                                        @Override
                                        public void failure(ClientException ex) {
                                            // Upload failures reported by the SDK share the error
                                            // path with exceptions thrown while opening or
                                            // starting the upload.
                                            showError(activity, progress, ex);
                                        }

                                        // Left empty because the dialog shows no amount.
                                        @Override
                                        public void progress(long current, long max) {
                                        }
                                    }, 5 * 128 * 1024, 5);
                } catch (Exception e) {
                    showError(activity, progress, e);
                }
            }
        }.start();
    }

    /**
     * Called from worker threads, so both the dismissal and the toast are posted to the UI thread;
     * the toast shows the exception's message after "ERROR: ".
     */
    static void showError(final Activity activity, final ProgressDialog progress, final Exception e) {
        activity.runOnUiThread(() -> {
            progress.dismiss();
            Toast.makeText(activity, "ERROR: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        });
    }
}
