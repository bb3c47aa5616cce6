/*
 * Uploads a local backup file to a fixed Yandex Disk folder, and downloads one by name, each on a
 * new plain thread. Both first build a RestClient from the stored token and sign in through
 * YandexDriveUtils2 when none is saved. Results return to the UI thread through runOnUiThread: a
 * toast after an upload, or an open stream given to the callback after a download.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import com.yandex.disk.rest.RestClient;

import java.io.File;
import java.io.FileInputStream;

/**
 * Backup to and restore from the "MDScan Backup" folder on Yandex Disk; a new backup replaces the
 * old one of the same name.
 */
public class YandexDiskBackup {

    private static final String BACKUP_FOLDER = "disk:/MDScan Backup";

    private static RestClient getClient(Activity activity) {
        if (YandexDriveUtils2.getToken(activity) == null) {
            // Signing in stores the token in preferences, so the second getToken call below reads
            // the fresh value.
            new YandexDriveUtils2().connect(activity);
        }
        return new RestClient(activity, YandexDriveUtils2.getToken(activity));
    }

    public static void beginUpload(final Activity activity, final String path) {
        final RestClient client = getClient(activity);
        final ProgressDialog progress = ProgressDialog.show(activity, "", activity.getString(R.string.uploading), true);
        new Thread() {
            @Override
            public void run() {
                String message;
                try {
                    // The folder is created only when getResource returns null, so only the first
                    // backup makes it.
                    if (client.getResource(BACKUP_FOLDER) == null) {
                        client.makeFolder(BACKUP_FOLDER);
                    }
                    // The remote name is the local file name, so a local path ending in backup.zip
                    // is stored as disk:/MDScan Backup/backup.zip.
                    client.uploadFile(BACKUP_FOLDER + "/" + new File(path).getName(), true, new File(path));
                    message = activity.getString(R.string.upload_success);
                } catch (Exception e) {
                    message = activity.getString(R.string.error_backup) + "\n" + e.getLocalizedMessage();
                }
                final String text = message;
                // Dismissing the dialog and showing the toast must happen on the UI thread, since
                // this code runs on the worker thread.
                activity.runOnUiThread(() -> {
                    progress.dismiss();
                    Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
                });
            }
        }.start();
    }

    /**
     * The backup is first copied to the cache folder, and the callback reads it from there.
     */
    public static void beginDownload(final Activity activity, final String name, final DownloadCallback callback) {
        final RestClient client = getClient(activity);
        new Thread() {
            @Override
            public void run() {
                // The local copy keeps the remote name, in the app's external cache folder.
                final File local = new File(activity.getExternalCacheDir(), name);
                try {
                    client.downloadFile(BACKUP_FOLDER + "/" + name, local);
                    final FileInputStream data = new FileInputStream(local);
                    // The callback receives the stream already open, and closing it is left to the
                    // callback.
                    activity.runOnUiThread(() -> callback.accept(data));
                } catch (Exception e) {
                    // Any failure, in the download or in opening the file, ends in this toast, and
                    // the callback is then not called.
                    activity.runOnUiThread(() ->
                            Toast.makeText(activity, "Cannot restore backup!", Toast.LENGTH_LONG).show());
                }
            }
        }.start();
    }
}
