/*
 * Backs up a local file to a fixed OneDrive folder and reads a named backup back, both through the
 * static client in OneDriveSession. Backup goes through OneDriveShareHelper.upload with the
 * "replace" conflict behavior. Restore fetches the file's content on a worker thread and hands the
 * stream to the callback on the UI thread.
 */
package com.zenvetec.mdscan;

import android.app.Activity;
import android.widget.Toast;

import java.io.InputStream;

/**
 * Backup to and restore from the "MDScan Backup" OneDrive folder; a new backup replaces the old
 * one of the same name.
 */
public class OneDriveBackupHelper {

    /**
     * The trailing slash is needed because both methods append the file name directly, as in
     * BACKUP_FOLDER + name.
     */
    private static final String BACKUP_FOLDER = "MDScan Backup/";

    public static void backupToOneDrive(final Activity activity, final String path) {
        OneDriveShareHelper.upload(activity, path, BACKUP_FOLDER, "replace",
                item -> Toast.makeText(activity, R.string.upload_success, Toast.LENGTH_LONG).show());
    }

    public static void restoreBackup(final Activity activity, final String name, final DownloadCallback callback) {
        new OneDriveSession().signIn(activity);
        new Thread() {
            @Override
            public void run() {
                try {
                    // The path is resolved from the drive root, so name must be the file name as
                    // it was uploaded.
                    final InputStream data = OneDriveSession.oneDriveClient.getDrive().getRoot()
                            .getItemWithPath(BACKUP_FOLDER + name).getContent().buildRequest().get();
                    // The open stream goes to the callback unread and unclosed.
                    activity.runOnUiThread(() -> callback.accept(data));
                } catch (Exception e) {
                    activity.runOnUiThread(() ->
                            Toast.makeText(activity, "Cannot restore backup!", Toast.LENGTH_LONG).show());
                }
            }
        }.start();
    }
}
