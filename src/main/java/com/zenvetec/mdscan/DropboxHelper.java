/*
 * getClient looks for a Dropbox token in preferences, then in DropboxAuth's stored credential. If
 * neither exists, it starts the link and returns null, and the caller simply returns. Upload and
 * download each show a progress dialog, do the network work on a new thread and report back on the
 * UI thread.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Backup to and restore from the "MDScan Backup" folder of the linked Dropbox account. Without a
 * stored credential the Dropbox link is started instead, and the command is given again after it.
 */
public class DropboxHelper {

    /**
     * Remote paths are this folder plus a file name: a local path ending in backup.db uploads to
     * "/MDScan Backup/backup.db".
     */
    private static final String BACKUP_FOLDER = "/MDScan Backup/";

    private static DbxClientV2 getClient(Activity activity) {
        String oauth = activity.getSharedPreferences("dropbox_send_link", Context.MODE_PRIVATE)
                .getString("access-token-cr", null);
        if (oauth == null) {
            oauth = DropboxAuth.getStoredCredential();
            if (oauth != null) {
                // Copying the credential into preferences lets later calls, and DropboxDeleteTask,
                // which reads only preferences, find it.
                activity.getSharedPreferences("dropbox_send_link", Context.MODE_PRIVATE).edit()
                        .putString("access-token-cr", oauth).apply();
            }
        }
        if (oauth == null) {
            DropboxAuth.startOAuth(activity);
            return null;
        }
        DropboxClientHolder2.initClient(activity, oauth);
        try {
            return DropboxClientHolder2.getClient();
        } catch (IllegalStateException e) {
            return null;
        }
    }

    public static void uploadBackup(final Activity activity, final String path) {
        final DbxClientV2 client = getClient(activity);
        if (client == null) return;
        final ProgressDialog progress = ProgressDialog.show(activity, "", activity.getString(R.string.uploading), true);
        new Thread() {
            @Override
            public void run() {
                String message;
                try (InputStream in = new FileInputStream(path)) {
                    // OVERWRITE replaces an earlier backup of the same name.
                    client.files().uploadBuilder(BACKUP_FOLDER + new File(path).getName())
                            .withMode(WriteMode.OVERWRITE)
                            .uploadAndFinish(in);
                    message = activity.getString(R.string.upload_success);
                } catch (Exception e) {
                    message = activity.getString(R.string.error_backup) + "\n" + e.getLocalizedMessage();
                }
                // Runs on both success and failure, so the dialog is always dismissed.
                finish(activity, progress, message);
            }
        }.start();
    }

    /**
     * The backup is first copied to the cache folder, and the callback reads it from there.
     */
    public static void downloadBackup(final Activity activity, final String name, final DownloadCallback callback) {
        final DbxClientV2 client = getClient(activity);
        if (client == null) return;
        final ProgressDialog progress = ProgressDialog.show(activity, "", activity.getString(R.string.processing), true);
        new Thread() {
            @Override
            public void run() {
                // The download goes into the external cache folder under the same name, truncating
                // any earlier file there.
                final File local = new File(activity.getExternalCacheDir(), name);
                try (OutputStream out = new FileOutputStream(local)) {
                    client.files().download(BACKUP_FOLDER + name).download(out);
                } catch (Exception e) {
                    finish(activity, progress, activity.getString(R.string.error_backup) + "\n" + e.getLocalizedMessage());
                    // Returning here keeps the callback from receiving a file that failed to
                    // download.
                    return;
                }
                // The callback runs on the UI thread after the dialog is gone. It owns the stream
                // it is given; a failure to open the file, or an exception from the callback,
                // shows as a toast.
                activity.runOnUiThread(() -> {
                    progress.dismiss();
                    try {
                        callback.accept(new FileInputStream(local));
                    } catch (Exception e) {
                        Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }.start();
    }

    /**
     * Both the dismissal and the toast touch the UI, so they are posted to the UI thread from the
     * worker thread.
     */
    private static void finish(final Activity activity, final ProgressDialog progress, final String message) {
        activity.runOnUiThread(() -> {
            progress.dismiss();
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        });
    }
}
