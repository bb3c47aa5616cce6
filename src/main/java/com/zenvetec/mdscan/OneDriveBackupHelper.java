package com.zenvetec.mdscan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import com.onedrive.sdk.concurrency.IProgressCallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.ChunkedUploadSessionDescriptor;
import com.onedrive.sdk.extensions.Item;
import com.onedrive.sdk.options.QueryOption;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;

/**
 * Backup to and restore from the "MDScan Backup" OneDrive folder; a new backup replaces the old
 * one of the same name.
 */
public class OneDriveBackupHelper {

    private static final String BACKUP_FOLDER = "MDScan Backup/";

    public static void backupToOneDrive(final Activity activity, final String path) {
        new OneDriveSession().signIn(activity);
        final ProgressDialog progress = ProgressDialog.show(activity, "", activity.getString(R.string.uploading), true);
        new Thread() {
            @Override
            public void run() {
                File file = new File(path);
                try (InputStream input = new FileInputStream(file)) {
                    OneDriveSession.oneDriveClient.getDrive().getRoot().getItemWithPath(BACKUP_FOLDER + file.getName())
                            .getCreateSession(new ChunkedUploadSessionDescriptor()).buildRequest().post()
                            .createUploadProvider(OneDriveSession.oneDriveClient, input, (int) file.length(), Item.class)
                            .upload(Collections.singletonList(new QueryOption("@name.conflictBehavior", "replace")),
                                    new IProgressCallback<Item>() {
                                        @Override
                                        public void success(Item item) {
                                            activity.runOnUiThread(() -> {
                                                progress.dismiss();
                                                Toast.makeText(activity, R.string.upload_success, Toast.LENGTH_LONG).show();
                                            });
                                        }

                                        @Override
                                        public void failure(ClientException ex) {
                                            OneDriveShareHelper.showError(activity, progress, ex);
                                        }

                                        @Override
                                        public void progress(long current, long max) {
                                        }
                                    }, 5 * 128 * 1024, 5);
                } catch (Exception e) {
                    OneDriveShareHelper.showError(activity, progress, e);
                }
            }
        }.start();
    }

    public static void restoreBackup(final Activity activity, final String name, final DownloadCallback callback) {
        new OneDriveSession().signIn(activity);
        new Thread() {
            @Override
            public void run() {
                try {
                    final InputStream data = OneDriveSession.oneDriveClient.getDrive().getRoot()
                            .getItemWithPath(BACKUP_FOLDER + name).getContent().buildRequest().get();
                    activity.runOnUiThread(() -> callback.accept(data));
                } catch (Exception e) {
                    activity.runOnUiThread(() ->
                            Toast.makeText(activity, "Cannot restore backup!", Toast.LENGTH_LONG).show());
                }
            }
        }.start();
    }
}
